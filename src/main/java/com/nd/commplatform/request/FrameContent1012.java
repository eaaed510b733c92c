/*
 * Shows a third-party platform's login page in a WebView inside a frame and turns its OAuth
 * redirect into an account login. When the frame appears, updateContent reads the platform from
 * the router and fetches its config. Only inside that callback does it load the config URL with
 * the stored token, so platformConfig is set before any page starts. WebViewHandler checks each
 * page start, stops at the redirect and sends the URL query to loginByThirdAuth. WebChromeHandler
 * drives the progress bar and the script dialogs.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.entry.NdThirdPlatformConfig;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class FrameContent1012 extends NdFrameInnerContent {

	private ProgressBar progressBar;
	private WebView webView;
	private WebViewClient webViewClient;
	private NdThirdPartyPlatform thirdPartyPlatform;
    /**
     * Set only in the config callback; handleRedirect reads its redirect URL on every page start.
     */
    private NdThirdPlatformConfig platformConfig;

	public FrameContent1012(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = null;
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.third_login_web, null);
	}

	@Override
	protected void bindView(View view) {
		progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
		LinearLayout referencedView = (LinearLayout) findViewById(R.id.web_container);

		webView = new WebView(getContext());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(0xFFFFFFFF);

		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);

		referencedView.addView(webView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

		// Going invisible clears the WebView cache, disk files included since the argument is
		// true.
		setInvisibleListener(new OnInvisibleListener() {

			@Override
			public void onInvisible(int lastRequest) {
				webView.clearCache(true);
			}
		});
	}

	@Override
	protected void updateContent(boolean appear, int lastRequest) {
		webView.clearFormData();
		if (null != webView) {
			webView.requestFocus();
		}

		// Focus and form data are reset on every update, but everything below runs only when the
		// frame appears.
		if (!appear) {
			return;
		}

		webViewClient = new WebViewHandler();
		webView.setWebViewClient(webViewClient);

		// The WebView does not download anything itself; the URL goes to an ACTION_VIEW intent for
		// another app to open.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				webView.getContext().startActivity(intent);
			}
		});
		webView.setWebChromeClient(new WebChromeHandler());

		// The platform must be set as the platform extra of the router callback registered under
		// 4002, or getType below fails.
		thirdPartyPlatform = (NdThirdPartyPlatform) ActivityRouter.getCallback(4002).getExtra("platform");
		String platformType = thirdPartyPlatform.getType();
		secondaryTitle = getContext().getString(R.string.third_login_title,
                thirdPartyPlatform.getName());
		notifyFinished();

		NdCallbackListener o = new NdCallbackListener<NdThirdPlatformConfig>() {
			@Override
			public void callback(int result,
					NdThirdPlatformConfig returnObj) {
				setLoading(false);

				if (result != 0) {
					ToastHelper.showErrorToast(this, getContext(), result);
					return;
				}

				// Saved before loadUrl, so platformConfig is non-null when the first onPageStarted
				// reaches handleRedirect.
				platformConfig = returnObj;
                String token = ServiceClient.getInstance().getPlatformToken(getContext(), thirdPartyPlatform.getType());
                String url = returnObj.getUrl(thirdPartyPlatform.getType(), token);
                webView.loadUrl(url);
			}
		};
		// The listener is registered before the request goes out; the loading indicator is turned
		// on after the call and off again in the callback.
		addListener(o);
		setLoading(false);
		ServiceClient.getInstance().getThirdPlatformConfig(
				getContext(), platformType, o);
		setLoading(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs in through loginThirdAccount without a web page. Failure clears the router history and
	 * shows the error. Success calls addPending with 1 and 3, records the platform use by account
	 * type, stores the type in the session and resumes the host.
	 */
	private void requestAccountLogin() 
    {
		NdCallbackListener o = new NdCallbackListener<NdThirdAccountTypeInfo>() 
        {
            @Override
			public void callback(int result,
					NdThirdAccountTypeInfo returnObj) 
            {
				setLoading(false);

				if(result != 0)
				{
					ActivityRouter.clearHistory(null);
					ToastHelper.showErrorToast(this, getContext(), result);
					return;
				}

				VirtualPayState.addPending(1, result);
				VirtualPayState.addPending(3, result);

				ThirdPlatformStore store = new ThirdPlatformStore(getContext());
                store.recordPlatformUse(getContext(), String.valueOf(returnObj.getAccountType()));

				SessionState2.getInstance().setThirdAccountType(returnObj);				
				ActivityRouter.resumeHost();					
			}			
		};
		addListener(o);
		
		setLoading(false);
		ServiceClient.getInstance().loginThirdAccount(getContext(), o);
		setLoading(true);

	}
	

    /**
     * Splits the input on & and then each piece on =, storing the whole input under url and each
     * decoded value under its key. For a=1&b=x%20y&c the bundle holds url, a=1 and b=x y; c has no
     * = and is skipped. An a= piece is skipped too, because split drops trailing empty strings,
     * and for k=v=w only v is kept. Text before ? is not removed, so it becomes part of the first
     * key. Null input gives an empty bundle.
     */
    public static Bundle parseUrlParams(String url) {
        Bundle bundle = new Bundle();
        if (url != null) {
            bundle.putString("url", url);
            String[] pairs = url.split("&");
            int count = pairs.length;

            for(int i = 0; i < count; ++i) {
                String pair = pairs[i];
                String[] keyValue = pair.split("=");
                if (keyValue.length > 1) {
                    bundle.putString(keyValue[0], URLDecoder.decode(keyValue[1]));
                }
            }
        }

        return bundle;
    }

	class WebViewHandler extends WebViewClient {

		private WebViewHandler() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.requestFocus();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// These calls act on the frame, so the whole content, WebView included, is replaced by
			// the error layout showing the description.
			removeAllViews();

			LayoutInflater li = LayoutInflater.from(getContext());
			View errorView = li.inflate(R.layout.web_error, null);

			addView(errorView,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));

			TextView tv = (TextView) findViewById(R.id.error_message);
			tv.setText(description);
		}

		// 证书错误时中止加载
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Checked as each page starts, so loading stops as soon as the redirect URL begins;
			// the boolean result is not used here.
			handleRedirect(view, url);
		}

		/**
		 * Matches a URL that begins with the configured redirect URL or contains oauth_verifier or
		 * access_token; every match stops loading and returns true. A denied authorisation only
		 * clears the router history; otherwise the query goes to loginByThirdAuth.
		 */
		private boolean handleRedirect(WebView view, String url) {
			if (url.startsWith(platformConfig.getRedirectUrl())
					|| url.indexOf("oauth_verifier") >= 0
					|| url.indexOf("access_token") >= 0 ) {
				webView.stopLoading();
				
				if (url.indexOf("error=") >= 0 &&  url.indexOf("denied") >= 0) { // 未取得权限
					ActivityRouter.clearHistory(null);
					return true;
				}
				
				URL localURL;
				try {
					localURL = new URL(url);

					// getQuery leaves out the fragment, so parameters after # are not sent; a URL
					// with no query sends an empty string.
					String query = localURL.getQuery();

					if (TextUtils.isEmpty(query)) {
						query = "";
					}
					NdCallbackListener callback = new NdCallbackListener<NdThirdAccountTypeInfo>() {
						@Override
						public void callback(int result,NdThirdAccountTypeInfo returnObj) {
							setLoading(false);
                            BindPhoneManager.setBindInProgress(false);
							if (0 == result) {
								String userId = ServiceClient.getInstance().getUserId();
								// A success without a user id stops here, with no session change
								// and no navigation.
								if (userId == null || userId.length() <= 0) {
									return;
								}

	                            VirtualPayState.addPending(1, 0);

	                            ThirdPlatformStore store = new ThirdPlatformStore(
	                                    getContext());
	                            store.recordPlatformUse(getContext(),
	                                    String.valueOf(returnObj.getAccountType()));

	                            SessionState2.getInstance().setThirdAccountType(
	                                    returnObj);
								ActivityRouter.resumeHost();
							}else{
								ActivityRouter.clearHistory(null);
								ToastHelper.showErrorToast(this, getContext(), result);
							}

						}

					};

					addListener(callback);
					setLoading(false);
                    ServiceClient.getInstance().loginByThirdAuth(thirdPartyPlatform.getType(), query, getContext(),callback);
					setLoading(true);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}

	}

	class WebChromeHandler extends WebChromeClient {

		private WebChromeHandler() {
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Any value from 0 to 99 shows the bar, for example 42; 100 or any value outside
			// 0..100 hides it.
			if (newProgress >= 0 && newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * The dialog ignores the back key and outside touches, so only OK resolves the script
		 * through confirm. Returning true tells the WebView the alert is handled here.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			AlertDialog.Builder b = new AlertDialog.Builder(getContext()).setMessage(
					message).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});

			b.setCancelable(false);
			AlertDialog dlg = b.show();
			dlg.setCanceledOnTouchOutside(false);
			return true;
		}

		/**
		 * Uses the same locked dialog. Cancel sits in the neutral slot and calls cancel, so the
		 * page's confirm gets false; OK gives true.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(
					getContext());
			localBuilder.setMessage(message);
			localBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							result.confirm();
						}
					});
			localBuilder.setNeutralButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
			localBuilder.setCancelable(false);
			AlertDialog dlg = localBuilder.show();
			dlg.setCanceledOnTouchOutside(false);
			return true;
		}

		/**
		 * A page calling window.close clears the router history.
		 */
		@Override
		public void onCloseWindow(WebView view) {
			ActivityRouter.clearHistory(null);
		}
	}

}
