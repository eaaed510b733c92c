/*
 * Binds a third-party account through that platform's web login. On an internal visit, it reads
 * the platform and the already-bound accounts from router callback 4004, fetches the platform
 * config and loads the config's URL into a WebView built in bindView. PageClient checks every page
 * start for the redirect URL or token parameters, stops loading, and passes the URL's query to
 * bindThirdAccount for a platform not yet in bindedAccounts, or to bindWithToken for one already
 * there. Every outcome on those paths, success or failure, clears the router history. ChromeClient
 * shows JavaScript alerts and confirms as native dialogs and drives the progress bar.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;

public class ThirdPartyBindPage extends NdFrameInnerContent {

	private WebView webView;
	private WebViewClient webClient;
	private ProgressBar progressBar;
	private NdThirdPlatformConfig platformConfig;
	private NdThirdPartyPlatform platform;
	/**
	 * Accounts already bound, handed over through the router; bind results update this list in
	 * place.
	 */
	private List<NdThirdAccountTypeInfo> bindedAccounts;
	
	public ThirdPartyBindPage(Context context) {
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
		return inflater.inflate(R.layout.third_party_bind, null);
	}

	@Override
	protected void bindView(View view) {
		// The WebView is built in code and added to the container, with JavaScript on and form
		// data not saved; its cache is cleared whenever the page becomes invisible.
		this.progressBar = (ProgressBar) view.findViewById(R.id.third_party_bind_progress);	
		
		LinearLayout webContainer = (LinearLayout) findViewById(R.id.third_party_web_container);		
		
		webView = new WebView(getContext());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.WHITE);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		
		webContainer.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		setInvisibleListener(new OnInvisibleListener() {
			
			@Override
			public void onInvisible(int visibility) {
				// 清空缓存
				webView.clearCache(true);
			}
		});
	}

	@Override
	protected void updateContent(boolean internal, int visitId) {
		// Focus is requested on every visit; the setup below runs only for internal visits.
		if (null != webView) {
			webView.requestFocus();
		}
		
		if (!internal) {
			return;
		}
		
		webClient = new PageClient();
		webView.setWebViewClient(webClient);

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				webView.getContext().startActivity(intent);
			}
		});
		
		webView.setWebChromeClient(new ChromeClient());
		
		//解析路由参数
		ContentParams params = ActivityRouter.getCallback(4004);
		// Without router params nothing is loaded; the callback entry is unregistered after its
		// extras are read, so it is consumed only once.
		if (null == params) {
			return;
		}
		this.platform = (NdThirdPartyPlatform) params.getExtra("platform");
		this.bindedAccounts = (List<NdThirdAccountTypeInfo>) params.getExtra("binded");	
		ActivityRouter.unregisterCallbackById(4004);
		
		// The title includes the platform name, so platform must already be read from the params
		// at this point.
		secondaryTitle = getContext().getString(R.string.third_party_bind_title, platform.getName());
		notifyFinished();
		
		NdCallbackListener listener = new NdCallbackListener() {
			
			public void onConfigResult(int responseCode, NdThirdPlatformConfig platformConfig) {
				setLoading(false);
				
				// 刷新平台配置
				if (0 == responseCode) {
					ThirdPartyBindPage.this.platformConfig = platformConfig;
					// The config supplies both the start URL and the redirect prefix that
					// handleRedirect compares each page against.
					webView.loadUrl(platformConfig.getUrl(platform.getType(), ServiceClient.getInstance().getAuthParams(getContext(), platform.getType())));
				} else {
					ToastHelper.showErrorToast(this, getContext(), responseCode);
				}
			}

			@Override
			public void callback(int responseCode, Object data) {
				onConfigResult(responseCode, (NdThirdPlatformConfig) data);
			}
		};
		
		addListener(listener);
		setLoading(false);
		ServiceClient.getInstance().requestThirdPartyConfig(getContext(), platform.getType(), listener);
		setLoading(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	class PageClient extends WebViewClient {

		private PageClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// Checked when each page starts loading, so the redirect is caught before its content
			// loads; the boolean result is not used here.
			handleRedirect(view, url);			
		}

		/**
		 * Returns true when the URL ends the login flow. Example: a URL containing access_token
		 * matches; if it also contains both error= and denied, history is cleared and no request
		 * is sent. Otherwise, a URL whose query is oauth_token=a&oauth_verifier=b sends that query
		 * string, and a URL with no query part, such as one carrying the token only after '#',
		 * sends an empty string.
		 */
		private boolean handleRedirect(final WebView webView, final String url) {
			if (url.startsWith(platformConfig.getRedirectUrl()) || url.indexOf("oauth_verifier") >= 0 || url.indexOf("access_token") >= 0) {
				// 终止加载界面
				ThirdPartyBindPage.this.webView.stopLoading();
				
				// 禁止访问url
				if (url.indexOf("error=") >= 0 && url.indexOf("denied") >= 0) {
					ActivityRouter.clearHistory(null);
					
					return true;
				}
				
				try {
					// 获取token
					String query = new URL(url).getQuery();
					if (TextUtils.isEmpty(query)) {
						query = "";
					}
					
					// Platform not yet in bindedAccounts: the query is submitted as a new binding.
					// On success, addBindedAccount appends the returned entry and clears history;
					// on failure, history is cleared before the error toast.
					if (null == ThirdPartyBindPage.this.findBindedAccount(platform)) {
						// 账号未被绑定过，提交服务器
						NdCallbackListener listener = new NdCallbackListener() {
							
							public void onBindResult(int responseCode, NdThirdAccountTypeInfo accountTypeInfo) {
								setLoading(false);
								
								if (0 == responseCode) {
									ThirdPartyBindPage.this.addBindedAccount(accountTypeInfo);
								} else {
									ActivityRouter.clearHistory(null);
									ToastHelper.showErrorToast(this, getContext(), responseCode);
								}
							}

							@Override
							public void callback(int responseCode, Object data) {
								onBindResult(responseCode, (NdThirdAccountTypeInfo) data);
							}
						};
						
						addListener(listener);
						setLoading(false);
						ServiceClient.getInstance().bindThirdAccount(platform.getType(), query, ThirdPartyBindPage.this.getContext(), listener);						
						setLoading(true);
						
					} else {
						// 账号已经绑定过，提交校验
						ThirdPartyBindPage.this.bindWithToken(query);
					}
					
				} catch (MalformedURLException e) {
					// A malformed URL only logs the stack trace; the method still returns true and
					// no request is sent.
					e.printStackTrace();
				}
				
				return true;
			} else {	
														
				return false;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// 提示加载出错
			removeAllViews();
			// On a load error, the page's whole content is replaced by the load_error layout,
			// which shows the WebView's description text.
			addView(LayoutInflater.from(getContext()).inflate(R.layout.load_error, null),
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			((TextView) findViewById(R.id.load_error_message)).setText(description);
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// 证书校验失败时终止加载
			handler.cancel();
		}
	}

	class ChromeClient extends WebChromeClient {

		private ChromeClient() {
		}
		
		public void onCloseWindow(WebView window) {
			ActivityRouter.clearHistory(null);
		}

		/**
		 * Both dialogs are non-cancelable, and their buttons call confirm or cancel on the
		 * JsResult so the waiting script can continue; returning true tells the WebView the dialog
		 * is handled here.
		 */
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			final AlertDialog dialog = new AlertDialog.Builder(getContext()).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create();

			dialog.show();

			return true;
		}

		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setMessage(message);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});

			alert.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});

			alert.setCancelable(false);
			Dialog dialog = alert.show();
			dialog.setCanceledOnTouchOutside(false);
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Progress values 0 to 99 show the bar; 100 hides it.
			if (progress >= 0 && progress < 100) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Compares each account type, as a string, with the platform type, ignoring case. Returns null
	 * for a null list or when nothing matches, which sends handleRedirect down the new-binding
	 * path.
	 */
	private NdThirdAccountTypeInfo findBindedAccount(NdThirdPartyPlatform platform) {
		String type = platform.getType();
		
		if (null == bindedAccounts) {
			return null;
		}
		
		int count = bindedAccounts.size();
		for (int i = 0; i < count; ++i) {
			if (String.valueOf(bindedAccounts.get(i).getAccountType()).equalsIgnoreCase(type)) {
				return bindedAccounts.get(i);
			}
		}
		
		return null;
	}
	
	private void addBindedAccount(NdThirdAccountTypeInfo accountTypeInfo) {
		bindedAccounts.add(accountTypeInfo);
		
		// 回到原始页面
		ActivityRouter.clearHistory(null);
	}
	
	/**
	 * Sends the query for a platform that is already bound. On success, the first entry whose type
	 * equals the platform type is marked validated; this comparison is case-sensitive. History is
	 * cleared both on success and on failure, where the error toast comes first.
	 */
	private void bindWithToken(String query) {
		NdCallbackListener listener = new NdCallbackListener<Object>() {

			@Override
			public void callback(int responseCode, Object data) {
				setLoading(false);

				if (0 == responseCode) {
					// 标记绑定状态
					for (int i = 0; i < bindedAccounts.size(); ++i) {
						if (String.valueOf(bindedAccounts.get(i).getAccountType()).equals(platform.getType())) {
							bindedAccounts.get(i).setValidated(true);
							break;
						}
					}
				
					// 刷新
					ActivityRouter.clearHistory(null);
				} else {
					ToastHelper.showErrorToast(this, getContext(), responseCode);
					ActivityRouter.clearHistory(null);
				}
			}
		};

		addListener(listener);
		setLoading(false);
		ServiceClient.getInstance().bindWithToken(platform.getType(), query, getContext(), listener);
		setLoading(true);
	}
	
	/**
	 * Splits a query string into a Bundle: the whole input under url, then each key=value pair
	 * URL-decoded. Example: a=1&b=x%20y&c gives a=1 and b=x y, and c is skipped because it has no
	 * '='. For a=1=2 only 1 is kept, a repeated key keeps its last value, and a pair named url
	 * replaces the stored input. Null input gives an empty Bundle.
	 */
	public static Bundle parseUrlParams(String params) {
		Bundle ret = new Bundle();
		if (null != params) {
			ret.putString("url", params);

			String[] array = params.split("&");
			for (String item : array) {
				String[] param = item.split("=");
				if (param.length > 1) {
					ret.putString(param[0], URLDecoder.decode(param[1]));
				}
			}
		}
		return ret;
	}
}
