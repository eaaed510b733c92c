/*
 * Shows the password-finder web page inside the platform frame. bindView builds a WebView in the
 * layout container. updateContent, only when forced, installs handlers and loads the URL, adding
 * an "usr" query parameter from the parameters registered under id 7001. The client turns load
 * errors into an inflated error page, cancels pages with SSL errors, and intercepts two marker
 * URLs that close the page or pop category 1107. The chrome client shows JS alerts and confirms as
 * non-cancellable dialogs and toggles the progress bar.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.nd.commplatform.widget.NdFrameInnerContent;

public class WebContentView extends NdFrameInnerContent {

	private WebView webView;
	
	private String url;
	
	private ProgressBar progressBar;
	
	private WebViewClient webViewClient;
	
	public WebContentView(Context context) {
		
		super(context);		
	}

	@Override
	protected void setupView() {
		
		// These fields come from NdFrameInnerContent: no title, no back, no scrolling and no click
		// listener for this page.
		refreshPending = false;
		focused = false;
		name = null;
		hasTitle = false;
		secondaryTitle = null;
		clickListener = null;
		allowBack = false;
		scrollable = false;
		
	}

	@Override
	protected View createView(LayoutInflater inflater) {

		return inflater.inflate(
				ResourceIds.Layout.webContent,
				null);
	}

	@Override
	protected void bindView(View view) {

		progressBar = (ProgressBar) view.findViewById(
				ResourceIds.Id.progressBar);
		LinearLayout layout = (LinearLayout) findViewById(
				ResourceIds.Id.webContainer);
		
		
		// The WebView is built in code and added to the container with full-size parameters; the
		// transparent background lets the layout show through.
		webView = new android.webkit.WebView(getContext());
			
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(0x00000000); 

		webView.setVerticalScrollBarEnabled(true);
		// url is set only here, and each forced updateContent appends its query parameter to this
		// value.
		url = ConfigConstants.passwordFinderUrl;
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NORMAL);

		webView.requestFocus();
		webView.clearHistory();

		layout.addView(
				webView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Touch down or up gives the WebView focus if it lacks it; returning false lets the
		// WebView still handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if ( ! v.isFocused()) {
						
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}
	
	

	@Override
	protected void updateContent(boolean force, int selected) {

		if (!force) {

			return;
		}

		webViewClient = new WebViewHandler();

		webView.setWebViewClient(webViewClient);
		
		// Downloads are handed to an ACTION_VIEW intent for the URL, so another app handles the
		// file.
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
		
		ContentParams cp = ActivityRouter.getCallback(7001);
		if (cp != null) {
			
			String usr = (String)cp.getExtra("account");
			if (usr != null && usr.length() > 0) { 
				// Example: base URL plus account "abc" loads base?usr=abc; an empty or missing
				// account leaves the URL unchanged.
				url = url + "?usr=" + usr;
			}
		}
		
		// Unregistering right after reading means the parameters registered under 7001 are used
		// only once.
		ActivityRouter.unregisterCallbackById(7001);
		webView.loadUrl(url);
	}
	
	class WebChromeHandler extends WebChromeClient {
		

		@Override
		public void onCloseWindow(WebView window) {
			
			ActivityRouter.clearHistory((ContentParams) null);
		}
		
		/**
		 * Returning true tells the WebView the dialog is handled; since the dialog cannot be
		 * cancelled, the OK button is what confirms the JsResult and lets the page continue.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			
			new AlertDialog.Builder(getContext())
		      .setMessage(message)
		      .setPositiveButton(android.R.string.ok,
		              new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {
		                  result.confirm();
		              }
		       }).setCancelable(false).show().setCanceledOnTouchOutside(false);
			
			return true;
		}
		
		/**
		 * Both buttons resolve the JsResult, OK with confirm and cancel with cancel, and the
		 * dialog cannot be dismissed any other way.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setMessage(message);
	        b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                result.confirm();
	            }
	        });
	        b.setNeutralButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                result.cancel();
	            }
	        });
	        b.setCancelable(false);
	        b.show().setCanceledOnTouchOutside(false);
	        
	        return true;
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			
			// Progress from 0 to 99 shows the bar; 100 or any out-of-range value hides it.
			if (newProgress >= 0 && newProgress < 100) {
				
				progressBar.setVisibility(View.VISIBLE);
			} else {
				
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	class WebViewHandler extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// All child views of this frame are removed and replaced by the error layout, whose
			// message field shows the WebView's error description.
			removeAllViews();	
			
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());

			View view2 = layoutInflater
					.inflate(ResourceIds.Layout.errorPage,
							null);

			addView(view2, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			((TextView) findViewById(
					ResourceIds.Id.errorMessage)).setText(description);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {

			// Cancelling stops the load of any page whose certificate fails; there is no way to
			// proceed.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Matching is by substring, so a marker anywhere in the URL, including its query,
			// triggers it. Returning true keeps the WebView from loading the marker URL itself.
			if ( url.indexOf(ConfigConstants.blankUrl + "BackToClient") != -1) {
				
				// 关闭此页面
				ActivityRouter.clearHistory((ContentParams) null);
				return true;
			} else if ( url.indexOf(ConfigConstants.blankUrl + "QueryConsumeRecord") != -1) {
				
				// 充值消费详情
				ActivityRouter.popCategory(
						1107,
						null);
				return true;
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
