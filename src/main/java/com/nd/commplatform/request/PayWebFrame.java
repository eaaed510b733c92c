/*
 * Hosts a payment web page in a WebView inside a platform frame and turns special in-page
 * navigation URLs into native actions. When the frame gains focus, updateContent builds the
 * request URL from the storage path plus version and pay-type parameters, then either loads it or
 * posts an encrypted JSON description of the purchase. PayWebViewClient intercepts URLs containing
 * ConfigConstants.blankUrl plus a command name and dispatches them to navigation, SMS sending,
 * dialing, external browsing or pay-result recording. Before each SMS send, smsReceiver is
 * registered; it unregisters itself on the result broadcast and reports back by loading a return
 * URL or calling a page JavaScript function.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayWebFrame extends NdFrameInnerContent {
	public static final String SMS_SENT_ACTION = "com.android.sms.ndsns.MESSAGE_SENT";
	public static final String SMS_SEND_BACK_ACTION = "com.android.sms.ndsns.MESSAGE_SEND_BACK";
	/**
	 * Marker looked for in intercepted URLs; once seen, it switches Back and BackToClient from
	 * clearing history to resuming the host.
	 */
	private static final String ORDER_SN_USED_PARAM = "OrderSnUsed=";

	/**
	 * Set to the storage path in bindView, then extended with "&Ver=" and, for pay types 1 and 2,
	 * "&payType=" in updateContent; also the prefix that SmsSend's ReturnUrl is resolved against.
	 */
	private String baseUrl;
	/**
	 * Name of a page JavaScript function given by CallToSendSms; it is called once with 1 or 0
	 * when the send-back broadcast arrives, then cleared.
	 */
	private String callbackJs;
	/**
	 * Text, SPNo and ReturnUrl from the latest SmsSend URL; cleared before each parse and read
	 * again when the send result arrives.
	 */
	private HashMap<String, String> extraParams = new HashMap<String, String>();
	/**
	 * True when payAfterRecharge is 1 or 2; selects Ver=2 and makes a successful SmsSend record
	 * pending value -6004.
	 */
	private boolean useVer2 = false;
	/**
	 * 页面URL中出现过OrderSnUsed=时为true, 此时返回会恢复宿主页面
	 */
	private boolean orderSnUsed = false;
	private ProgressBar progressBar;
	/**
	 * Read from the router intent in updateContent, -1 when the extra is absent.
	 */
	private int payAfterRecharge;
	/**
	 * Purchase described to the page; taken from pending pay state or the "productInfo" extra, and
	 * cached by serial so pay-result commands can delete it.
	 */
	private NdBuyInfo buyInfo;
	private boolean userAccessEnabled = false;

	private WebView webView;
	/**
	 * Transparent, non-cancelable dialog that blocks touches on the page; built lazily and dropped
	 * when hidden.
	 */
	private Dialog loadingDialog;

	public PayWebFrame(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = false;
		focused = false;
		secondaryTitle = null;
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater layoutInflater) {
		return layoutInflater.inflate(AppResources.Layout.pay_web_frame, null);
	}

	@Override
	protected void bindView(View view) {
		progressBar = (ProgressBar) view.findViewById(AppResources.Id.progress_bar);
		LinearLayout rootLayout = (LinearLayout) findViewById(AppResources.Id.web_container);
		// The WebView is built in code and added to web_container so it fills the container below
		// the progress bar.
		webView = new WebView(getContext());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(true);
		baseUrl = ServiceClient.getInstance().getStoragePath(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		rootLayout.addView(webView,
				new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	protected void updateContent(boolean hasFocus, int x) {
		// Focus is requested and the SMS extra removed on every call, even without focus;
		// everything below runs only when focused.
		if (webView != null)
			webView.requestFocus();
		ActivityRouter.getIntent2().removeExtra("ND2Bean91ManageView_smsValueParam");

		if (!hasFocus) {
			return;
		}
		// Downloads are not handled in the page; the URL goes to whatever activity views it.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				webView.getContext().startActivity(intent);
			}
		});
		webViewClient = new PayWebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new PayChromeClient());

		// Example: extra 2 sets useVer2 and appends "&Ver=2&payType=2"; -1 (absent) appends only
		// "&Ver=1".
		payAfterRecharge = ActivityRouter.getIntent2().getIntExtra("SNSBalanceNoEnoughView_payAfterRecharge", -1);
		if (payAfterRecharge == 2 || payAfterRecharge == 1) {
			useVer2 = true;
		}
		// The extra is removed so a later frame does not inherit this pay type.
		ActivityRouter.getIntent2().removeExtra("SNSBalanceNoEnoughView_payAfterRecharge");
		if (useVer2) {
			baseUrl += "&Ver=2";
		} else {
			baseUrl += "&Ver=1";
		}
		if (payAfterRecharge == 2 || payAfterRecharge == 1) {
			baseUrl += "&payType=" + payAfterRecharge;
		}
		Intent intent = ActivityRouter.getIntent2();
		// A pending pay-after-recharge purchase takes precedence over the intent's productInfo.
		if (PayAfterRechargeState.hasPendingPay()) {
			buyInfo = PayAfterRechargeState.getBuyInfo();
		} else {
			buyInfo = intent.getParcelableExtra("productInfo");
		}
		if (buyInfo == null) {
			webView.loadUrl(baseUrl);
		} else {
			// Saved before posting so the cache holds a record that PayResultNotice or
			// CallToSendSms can later delete or re-key by serial.
			PlatformCacheManager.getInstance(getContext()).saveBuyInfo(buyInfo);
			try {
				JSONObject json = new JSONObject();
				json.put("CooOrderSerial", buyInfo.getSerial());
				json.put("ProductId", buyInfo.getProductId());
				json.put("ProductName", buyInfo.getProductName());
				json.put("ProductPrice", buyInfo.getProductPrice());
				json.put("ProductOrginalPrice", buyInfo.getProductOrginalPrice());
				json.put("ProductCount", buyInfo.getCount());
				json.put("PayDescription", buyInfo.getPayDescription());
				String extString = json.toString();
				// The JSON is UTF-8 encoded and encrypted by RequestPacketBuilder, then sent as
				// the POST body; on any exception the trace is printed and no page loads.
				byte[] _out = extString.getBytes("utf-8");

				byte[] data = new RequestPacketBuilder((byte) 2, (short) -1, getContext())
						.encryptPayload(_out);
				webView.postUrl(baseUrl, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			boolean backTrace = true;
			if (orderSnUsed) {
				ActivityRouter.resumeHost();
			} else {
				ActivityRouter.clearHistory(null);
			}
			return backTrace;
		default:
			return super.onKeyDown(keyCode, keyEvent);
		}
	}

	class PayWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (payAfterRecharge == 2 && useVer2) {
				if (VirtualPayState.hasPending(2) && VirtualPayState.getPendingValue(2) != -6004) {
					VirtualPayState.addPending(2, -4004);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View contentView = inflater.inflate(AppResources.Layout.load_error, null);
			addView(contentView, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));

			TextView errorTv = (TextView) findViewById(AppResources.Id.error_text);
			errorTv.setText(description);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();// 拒绝无效证书
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log2.logDebug("单机支付url捕获: " + url);
			// Sticky: once a URL contains the marker, the flag stays true for this frame.
			orderSnUsed = url.indexOf(ORDER_SN_USED_PARAM) != -1 ? true : orderSnUsed;
			if (url.indexOf(ConfigConstants.blankUrl + "QueryConsumeRecord") != -1) {
				ActivityRouter.popCategory(1107, null);
				return true;
			}
			if (url.indexOf(ConfigConstants.blankUrl + "QueryCreditRecord") != -1) {
				ActivityRouter.popCategory(1112, null);
				return true;
			}
			if (url.indexOf(ConfigConstants.blankUrl + "BackToClient") != -1) {
				if (orderSnUsed) {
					ActivityRouter.resumeHost();
				} else {
					ActivityRouter.clearHistory(null);
				}
				return true;
			}
			// SMS发送 相关
			if (url.indexOf(ConfigConstants.blankUrl + "SmsSend") != -1) {
				// Pieces are split on "&" only, so the first piece still holds the path;
				// "…SmsSend?Text=abc" yields Text "abc". The -1 limit keeps a trailing empty
				// value, so "SPNo=" gives "" instead of a missing index. A piece holding both keys
				// is read as Text.
				String[] paramsArr = url.split("&");

				extraParams.clear();
				for (String p : paramsArr) {
					if (p.indexOf("Text=") != -1) {
						String[] valArr = p.split("Text=", -1);
						extraParams.put("Text", URLDecoder.decode(valArr[1]));
					} else if (p.indexOf("SPNo=") != -1) {
						String[] valArr = p.split("SPNo=", -1);
						extraParams.put("SPNo", URLDecoder.decode(valArr[1]));
					} else if (p.indexOf("ReturnUrl=") != -1) {
						String[] valArr = p.split("ReturnUrl=", -1);
						extraParams.put("ReturnUrl", URLDecoder.decode(valArr[1]));
					}
				}
				// A send happens when at least one key was found; a missing SPNo or Text reaches
				// sendSms as null.
				if (!extraParams.isEmpty()) {
					IntentFilter filter = new IntentFilter();
					filter.addAction(SMS_SENT_ACTION);
					getContext().registerReceiver(smsReceiver, new IntentFilter(SMS_SENT_ACTION));
					sendSms(getContext(), extraParams.get("SPNo"), extraParams.get("Text"), SMS_SENT_ACTION);
				}
				return true;
			}
			if (url.indexOf(ConfigConstants.blankUrl + "DownApp") != -1) {
				// The download dialog's return value decides whether the WebView also loads the
				// URL.
				return new DownloadDialog().show(PayWebFrame.this, getContext(), url);
			}
			if (url.indexOf(ConfigConstants.blankUrl + "CallPhone") != -1) {
				// Only the first PhoneNo= piece is used; a failure to start the dial activity is
				// ignored and the URL is still consumed.
				String phoneNo = null;
				String[] urlSplits = url.split("&");
				for (String split : urlSplits) {
					if (split.indexOf("PhoneNo=") != -1) {
						String[] tmps = split.split("PhoneNo=", -1);
						phoneNo = URLDecoder.decode(tmps[1]);
						break;
					}
				}
				if (phoneNo != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel://" + phoneNo));
					try {
						ActivityRouter.getActivity().startActivity(intent);
					} catch (Exception e) {
						// ignore
					}
				}
				return true;
			}
			if (url.indexOf(ConfigConstants.blankUrl + "CallAlipayOfExpressWay") != -1) {
				AlipayHelper.getInstance(getContext()).handleCallback(webView, url);
				return true;
			}
			// result=1 deletes the cached purchase and records 0 for key 2; result=0 deletes it
			// and records -18003; any other or empty value changes nothing. Splitting without a
			// limit makes "result=" a one-element array, which the length check skips.
			if (url.indexOf(ConfigConstants.blankUrl + "PayResultNotice") != -1) {
				String[] urlSplits = url.split("&");
				for (String split : urlSplits) {
					if (split.indexOf("result=") != -1) {
						String[] tmps = split.split("result=");
						if (tmps != null && tmps.length > 1 && !TextUtils.isEmpty(tmps[1])) {
							if (tmps[1].equals("1")) {

								if (buyInfo != null) {
									PlatformCacheManager.getInstance(getContext()).deleteBuyRecord(buyInfo.getSerial());
								}

								VirtualPayState.addPending(2, 0);
							} else if (tmps[1].equals("0")) {

								if (buyInfo != null) {
									PlatformCacheManager.getInstance(getContext()).deleteBuyRecord(buyInfo.getSerial());
								}

								VirtualPayState.addPending(2, -18003);
							}
						}
						break;
					}
				}
				return true;
			}

			// The decoded ToUrl opens in an external viewer; an empty or absent value is ignored.
			if (url.indexOf(ConfigConstants.blankUrl + "OpenInNewWindow") != -1) {
				String toUrl = null;
				String[] urlSplits = url.split("&");
				for (String split : urlSplits) {
					if (split.indexOf("ToUrl=") != -1) {
						String[] tmps = split.split("ToUrl=", -1);
						toUrl = URLDecoder.decode(tmps[1]);
						break;
					}
				}
				if (!TextUtils.isEmpty(toUrl)) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri uri = Uri.parse(toUrl);
					intent.setData(uri);
					getContext().startActivity(intent);
				}
				return true;
			}

			// If the page's OrderNo differs from the cached serial, the cached record is re-keyed:
			// deleted under the old serial, renamed, saved again.
			if (url.indexOf(ConfigConstants.blankUrl + "CallToSendSms") != -1) {
				Map<String, String> argumentMap = parseQuery(url);
				callbackJs = argumentMap.get("CallbackJs");
				String orderNo = argumentMap.get("OrderNo");
				if (buyInfo != null && !TextUtils.isEmpty(orderNo) && !orderNo.equals(buyInfo.getSerial())) {
					PlatformCacheManager.getInstance(getContext()).deleteBuyRecord(buyInfo.getSerial());
					// 将订单号同步为给出来的号码
					buyInfo.setSerial(orderNo);
					PlatformCacheManager.getInstance(getContext()).saveBuyInfo(buyInfo);
				}
				getContext().registerReceiver(smsReceiver, new IntentFilter(SMS_SEND_BACK_ACTION));
				sendSms(getContext(), argumentMap.get("SPNo"), argumentMap.get("Text"), SMS_SEND_BACK_ACTION);
				return true;
			}

			// enable=1 hides the blocking dialog; any other or missing value shows it.
			if (url.indexOf(ConfigConstants.blankUrl + "EnableUserAccess") != -1) {
				Map<String, String> argumentMap = parseQuery(url);
				userAccessEnabled = "1".equals(argumentMap.get("enable"));
				if (userAccessEnabled) {
					hideLoading();
				} else {
					showLoading();
				}
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Each handler unregisters the receiver, so one registration serves exactly one result
	 * broadcast.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SMS_SENT_ACTION)) {
				handleSmsSent(intent, context);
			} else if (intent.getAction().equals(SMS_SEND_BACK_ACTION)) {
				handleSmsSendBack(intent, context);
			}
		}

		private void handleSmsSent(Intent intent, Context context) {
			String currentAction = intent.getAction();
			if (SMS_SENT_ACTION.equals(currentAction)) {
				handleSmsResult(intent, context);
			}
		}

		private void handleSmsResult(Intent _intent, Context _context) {
			// The result code is the one the SMS service sets on the PendingIntent built in
			// sendSms.
			int resultCode = this.getResultCode();
			_context.unregisterReceiver(smsReceiver);
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The return URL is resolved against baseUrl; webViewClient is non-null only after
				// a focused updateContent.
				if (extraParams.get("ReturnUrl") != null && webViewClient != null) {
					webView.loadUrl(resolveUrl(baseUrl, extraParams.get("ReturnUrl")));
				}
				if (useVer2) {
					VirtualPayState.addPending(2, -6004);
				}
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
			// Every non-OK result, not only the two listed, shows the failure toast.
			default:
				Toast.makeText(_context, _context.getString(AppResources.StringIds.sms_send_failed), Toast.LENGTH_LONG).show();
				break;
			}
		}

		private void handleSmsSendBack(Intent _intent, Context _context) {
			int resultCode = this.getResultCode();
			_context.unregisterReceiver(smsReceiver);
			String resstr = null;
			if (resultCode != Activity.RESULT_OK) {
				resstr = "0";
			} else {
				resstr = "1";
			}
			if (!TextUtils.isEmpty(callbackJs)) {
				// Example: callbackJs "onSent" with an OK result loads "javascript:{onSent(1)};".
				webView.loadUrl("javascript:{" + "" + callbackJs + "(" + resstr + ")};");
				callbackJs = null;
			}
			Log2.logDebug("MM短信发送! Result: " + resstr);
		}
	};
	private WebViewClient webViewClient;

	class PayChromeClient extends WebChromeClient {
		public void onCloseWindow(WebView window) {
			ActivityRouter.clearHistory(null);
		}

		/**
		 * The page waits on the native dialog; it cannot be dismissed without OK, so the JsResult
		 * is always confirmed.
		 */
		public boolean onJsAlert(WebView webView, String url, String message, final JsResult jsResult) {
			new AlertDialog.Builder(getContext()).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							jsResult.confirm();
						}
					}).setCancelable(false).create().show();

			return true;
		}

		/**
		 * OK confirms and the neutral Cancel button cancels; neither back nor outside taps can
		 * dismiss it.
		 */
		public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					jsResult.confirm();
				}
			});
			builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					jsResult.cancel();
				}
			});
			builder.setCancelable(false);
			final AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar shows for progress 0 to 99 and hides at 100.
			if (newProgress >= 0 && newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The text is split into parts; one broadcast PendingIntent for actionStr is passed as the
	 * sent-intent list and the empty list as delivery intents, so the result broadcast comes from
	 * sending, not delivery.
	 */
	public void sendSms(Context appContext, String phoneNo, String sms, String actionStr) {
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> messages = smsManager.divideMessage(sms);
		ArrayList<PendingIntent> sendOk = new ArrayList<PendingIntent>(1);
		ArrayList<PendingIntent> sendError = new ArrayList<PendingIntent>(1);
		PendingIntent sentNotify = PendingIntent.getBroadcast(appContext, 0, new Intent(actionStr), 0);
		sendError.add(sentNotify);
		smsManager.sendMultipartTextMessage(phoneNo, null, messages, sendError, sendOk);
	}

	private String resolveUrl(String prefix, String suffix) {
		if (suffix == null || suffix.length() == 0) {
			return suffix;
		}
		if (suffix.startsWith("http://") || suffix.startsWith("https://")) {
			return suffix;
		} else if (suffix.charAt(0) == '/') {
			if (prefix.startsWith("http://") || prefix.startsWith("https://")) {
				String[] splits = prefix.split("//");
				String[] splits2 = splits[1].split("/");
				return splits[0] + "//" + splits2[0] + "/" + suffix;
			} else {
				return suffix;
			}
		} else {
			int lastSlashIdx = prefix.lastIndexOf('/');
			if (lastSlashIdx >= 1 && prefix.charAt(lastSlashIdx - 1) == '/') {
				return prefix + '/' + suffix;
			} else {
				return prefix.substring(0, lastSlashIdx + 1) + suffix;
			}
		}
	}

	/**
	 * Sends the order serial as an OrderSerial extra on ContentParams 5001 while popping category
	 * 1114.
	 */
	public static void notifyOrderSerial(String orderSerial) {
		ContentParams param = new ContentParams(5001);
		param.putExtra("OrderSerial", orderSerial);
		ActivityRouter.popCategory(1114, param);
	}

	public static void launchAccountView(Context context) {
		ActivityRouter.startViewWithCallback(context, -1, 1123, null);
	}

	private void showLoading() {
		if (loadingDialog == null) {
			View loadingView = new View(getContext());
			loadingView.setBackgroundColor(Color.TRANSPARENT);
			loadingDialog = new Dialog(getContext(), AppResources.StyleIds.transparent_dialog);
			loadingDialog.setContentView(loadingView);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
	}

	private void hideLoading() {
		// Nulling the dialog means the next showLoading builds a fresh one.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Text after the first "?" is parsed, or the whole string when there is none (indexOf -1 plus
	 * 1 is 0). Pairs that do not split into exactly two parts, such as "a=" or "a=b=c", are
	 * skipped; keys and values are URL-decoded and a later duplicate key overwrites an earlier
	 * one.
	 */
	private Map<String, String> parseQuery(String queryString) {
		Map<String, String> result = new HashMap<String, String>();
		queryString = queryString.substring(queryString.indexOf("?") + 1);
		String[] splits = queryString.split("&");
		for (int i = 0; i < splits.length; i++) {
			String[] pair = splits[i].split("=");
			if (pair.length != 2) {
				continue;
			}
			result.put(URLDecoder.decode(pair[0]), URLDecoder.decode(pair[1]));
		}
		return result;
	}
}
