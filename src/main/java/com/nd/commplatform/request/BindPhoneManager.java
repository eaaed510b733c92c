/*
 * Keeps static, process-wide state about the phone binding and runs the bind-status query through
 * ServiceClient. bindPhone finishes at once when BindStateManager already reports the phone as
 * bound. Otherwise it queries the server and then either opens the phone check page or calls the
 * finish callback. bindPhoneOnce sets bindInProgress before it queries and skips the query while
 * that flag is set; only setBindInProgress clears it. The login name, current phone and verified
 * flag are copied from the returned WebViewConfig and read back through the getters.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class BindPhoneManager {
	private static String loginName = null;

	public static String getLoginName() {
		return loginName;
	}

	private static boolean autoNext = true;

	public static void setAutoNext(boolean autoNext) {
		BindPhoneManager.autoNext = autoNext;
	}

	public static void setBindInProgress(boolean bindInProgress) {
		BindPhoneManager.bindInProgress = bindInProgress;
	}

	private static boolean bindInProgress = false;

	/**
	 * Holds the content whose loading indicator is shown during a bindPhone query; it is released
	 * when the response arrives.
	 */
	private static NdFrameInnerContent pendingContent;

	public interface FinishCallback {
		public void onFinish();
	}

	public static void bindFromContent(NdFrameInnerContent context,
			final FinishCallback callback) {
		// pendingContent must be set before bindPhone runs, because bindPhone reads it to show the
		// loading indicator.
		pendingContent = context;
		bindPhone(pendingContent.getContext(), callback);
	}

	public static void bindPhone(final Context context,
			final FinishCallback callback) {
		BindStateManager.load(context);
		if (BindStateManager.isBound()) {
			callback.onFinish();
			return;
		}

		if (null != pendingContent) {
			pendingContent.setLoading(true);
		}
		ActivityRouter.hideKeyboard();

		ServiceClient.getInstance().checkBindStatus(context,
				new NdCallbackListener<WebViewConfig>() {

					public void onResult(int responseCode,
							WebViewConfig webViewConfig) {

						// Loading is cleared and the content released for every response code.
						if (null != pendingContent) {
							pendingContent.setLoading(false);
							pendingContent = null;
						}
						Log.d("bindPhone", "responseCode is "
								+ responseCode);

						switch (responseCode) {
						case 0:
							bindInProgress = true;

							if (null != webViewConfig) {
								loginName = webViewConfig.getUrl();
								boolean autoLogin = webViewConfig
										.isAutoRefresh();
								// When autoRefresh is set and a prompt is due, the pending flag is
								// cleared and the phone details are stored. The phone check page
								// then opens without onFinish being called here, unless autoNext
								// is false, which finishes straight away. Without autoRefresh the
								// bind state is saved as true.
								if (autoLogin) {
									if (BindStateManager.shouldPromptBind()) {
										clearBindingPending(context);
										phoneVerified = webViewConfig
												.isVisible();
										currentPhone = webViewConfig.getTitle();

										if (!autoNext) {
											callback.onFinish();
											return;
										}

										// The callback is left to the phone check page
										PhoneCheckContent.openPhoneCheck(
												context, null);
										return;
									}
								} else {
									BindStateManager.saveBindState(context,
											true);
								}
							}
							break;
						}
						// Reached for every non-zero code, for a null config, and for each branch
						// that does not return early.
						callback.onFinish();
					}

					@Override
					public void callback(int code, WebViewConfig result) {
						this.onResult(code, result);

					}
				});
	}

	public interface DoneCallback {
		public void onDone();
	}

	public static void bindPhoneOnce(final Context context,
			final DoneCallback callback) {
		// The bind status is queried only once
		if (bindInProgress) {
			callback.onDone();
			return;
		}

		bindInProgress = true;
		BindStateManager.load(context);
		ServiceClient.getInstance().checkBindStatus(context,
				new NdCallbackListener<WebViewConfig>() {

					public void onResult(int responseCode,
							WebViewConfig webViewConfig) {
						Log.d("bindPhone", "responseCode is "
								+ responseCode);

						switch (responseCode) {
						case 0:
							if (null != webViewConfig) {
								loginName = webViewConfig.getUrl();
								boolean autoRefresh = webViewConfig
										.isAutoRefresh();

								phoneVerified = webViewConfig.isVisible();
								currentPhone = webViewConfig.getTitle();
								// Passes the negation of autoRefresh, matching bindPhone, where
								// autoRefresh false leads to saveBindState(true).
								BindStateManager.persistBindState(context, !autoRefresh);
							}
							break;
						}
						// The callback runs for every response, success or not.
						callback.onDone();
					}

					@Override
					public void callback(int code, WebViewConfig result) {
						this.onResult(code, result);

					}
				});

	}

	private static String currentPhone = null;

	private static void clearBindingPending(Context context) {
		BindStateManager.saveBindState(context, false);
	}

	public static String getCurrentPhone() {
		return currentPhone;
	}

	public static void setCurrentPhone(String phone) {
		currentPhone = phone;
	}

	public static void markBindingPending(Context context) {
		BindStateManager.saveBindState(context, true);
	}

	public static void notifyBindingChanged(Context context) {
		BindStateManager.cancelBind(context);
	}

	public static boolean isBindingPending() {
		return BindStateManager.isBound();
	}

	private static boolean phoneVerified = false;

	public static boolean isPhoneVerified() {
		return phoneVerified;
	}
}
