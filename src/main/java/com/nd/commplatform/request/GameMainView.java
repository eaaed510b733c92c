/*
 * Frame page that shows the app-center web page for an app key. createView makes the
 * AppCenterWebView helper and inflates its layout, and bindView then inflates the WebView, hands
 * it to the helper along with the error view and progress bar, and adds it to the container, so
 * createView must run first to store the inflater. setupView reads the app key that the static
 * show methods leave under callback id 3010. updateContent loads the URL built from that key,
 * logging in first when no session exists.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class GameMainView extends NdFrameInnerContent {
	private final static String APP_KEY_PARAM	 = "APP_KEY";
	private int appKey;
	
	private WebView webView;
	private AppCenterWebView webHelper;
	private View errorView;
	
	private ProgressBar progressBar;
	private LayoutInflater inflater;

	public GameMainView(Context context) {
		super(context);
		Log.d("ND3GameMainView", "ND3GameMainView");
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		this.inflater = inflater;
		webHelper = new AppCenterWebView(this);
		return webHelper.inflateView(inflater);
	}

	@Override
	protected void bindView(View rootView) {
		LinearLayout layout = (LinearLayout) findViewById(Res.id.webview_container);
		webView = (WebView) inflater.inflate(Res.layout.app_center_webview, null);
		progressBar = (ProgressBar)findViewById(Res.id.progress_bar);
		errorView = findViewById(Res.id.error_layout);
				
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(0);
		webView.requestFocus();
		webView.setVerticalScrollBarEnabled(true);
		webHelper.setupWebView(errorView, webView, progressBar, false);

		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * A null or blank session id counts as no session.
	 */
	private boolean hasSession() {
		String sessionId = ServiceClient.getInstance().getSessionId();
		if (null == sessionId || sessionId.trim().equals("")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * retryCount lasts across calls and resets on success, so two failed logins in a row lead to
	 * the error view.
	 */
	private int retryCount = 0;
	private final static int MAX_RETRY = 2;
	/**
	 * Hides the page while logging in; each failed login increments retryCount and calls back in
	 * here, so after the second failure the load_failed text appears instead. Callback code 0
	 * means success and loads the URL.
	 */
	private void requestLoginThenShow(final int appIndex) {
		webView.setVisibility(View.INVISIBLE);
		if (retryCount >= MAX_RETRY) {
			((TextView) errorView.findViewById(Res.id.error_text))
						.setText(Res.string.load_failed);
			errorView.setVisibility(View.VISIBLE);
		} else {
			NdCallbackListener listener = new NdCallbackListener() {
				@Override
				public void callback(int markId, Object t) {
					setLoading(false);
					if (markId == 0) {
						retryCount = 0;
						loadGameUrl(appIndex);
					} else {
						++retryCount;
						requestLoginThenShow(appIndex);
					}
				}
			};
			addListener(listener);
			setLoading(true);
			ServiceClient.getInstance().requestLogin(getContext(), listener);
		}
	}
	
	@Override
	protected void updateContent(final boolean fromUser, final int appIndex) {
		if (fromUser) {
			if (!hasSession()) {
				requestLoginThenShow(appIndex);
			} else {
				loadGameUrl(appIndex);
			}
		}
	}

	private void loadGameUrl(final int appIndex) {
		webView.setVisibility(View.VISIBLE);
		// appKey is passed as buildUrl's index and appIndex as its gameType, so appIndex -1 sends
		// back=false.
		String urlStr = webHelper.buildUrl(appKey, appIndex);
		webView.loadUrl(urlStr);
	}

	@Override
	protected void setupView() {
		loadAppKey();
		refreshPending = false;
		allowBack = true;
		scrollable = false;
	}
	
	private void loadAppKey() {
		// The key is read once: the callback is unregistered whether or not params were found,
		// leaving appKey at 0 if none were.
		ContentParams params = ActivityRouter.getCallback(3010);
		if (params != null) {
			appKey = (Integer) params.getExtra(APP_KEY_PARAM);
		}
		ActivityRouter.unregisterCallbackById(3010);
	}
	
	/**
	 * Stores the key under id 3010 for loadAppKey, then asks the router to show category 4.
	 */
	public static void showGameMainView(final int appKey) {
		Log.d("showGameMainView", "showGameMainView");
		ContentParams params = new ContentParams(3010);
		params.putExtra(APP_KEY_PARAM, Integer.valueOf(appKey));
		ActivityRouter.popCategory(4, params);
	}
	
    public static void showFromSdk(Context ctx) {
    	Log.d("showGameMainViewFromSDK", "showGameMainViewFromSDK");
        // Passes no params, so loadAppKey gets no key from this call.
        ActivityRouter.startViewWithCallback(ctx, 3, 4, null);
    }
    
    public static void showFromSdkWithKey(Context ctx, final int appKey) {
    	Log.d("showGameMainViewFromSDK", "showGameMainViewFromSDK");
		ContentParams params = new ContentParams(3010);
		params.putExtra(APP_KEY_PARAM, Integer.valueOf(appKey));
        ActivityRouter.startViewWithCallback(ctx, 3, 4, params);
    }
    
	@Override
	public NdFrameInnerContent selectPage(int appIndex) {
		webHelper.refreshWebView(appIndex);
		return super.selectPage(appIndex);
	}
	
}
