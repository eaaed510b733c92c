/*
 * Shows the forum in a WebView and keeps the companion toolbar in step with it. The view tree is
 * built in onAttach, and onCreateView works out the first URL from the arguments and the
 * ServiceClient login state, then loads it. Link clicks load in the same WebView, and downloads
 * are handed to another app as a view intent. Page callbacks drive the progress bar and push
 * back/forward availability and the page title to the ForumToolbarFragment found by its tag, while
 * the toolbar calls goBack, goForward and reload here in turn.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nd.commplatform.gc.activity.ForumActivity;

public class ForumWebFragment extends Fragment {
	public static final String TAG=ForumWebFragment.class.getSimpleName();
	
	private WebView webView;
	private PageWebViewClient webViewClient;
	private PageChromeClient chromeClient;
	private LinearLayout root;
	private ProgressBar progressBar;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		initViews();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be set before the view is created. An explicit URL takes precedence
		// over all the built ones below.
		String initialUrl = getArguments().getString(ForumActivity.EXTRA_URL);
		if (initialUrl == null) {
			int bid = getArguments().getInt(ForumActivity.EXTRA_APP_ID);
			// A missing or non-positive app id, such as 0 from an absent extra, falls back to the
			// service's own app id.
			bid = bid <= 0 ? ServiceClient.getInstance().getAppId() : bid;
			if (ServiceClient.getInstance().isLoggedIn()) {
				// When logged in, the URL is the forum URL plus the login query, then "&appID="
				// and the id.
				initialUrl = new StringBuilder(ServiceClient.getInstance().getForumUrl()).append(
						ServiceClient.getInstance().getLoginQuery()).append("&appID=").append(bid)
						.toString();
			} else {
				String url = ServiceClient.getInstance().getCachedQuery();
				// A blank or whitespace-only cached query counts as absent.
				if (url != null && !url.trim().equals("")) {
					initialUrl = new StringBuilder(ServiceClient.getInstance().getForumUrl())
							.append(url).append("&appID=").append(bid)
							.toString();
				} else {
					// Keeps only the part before the first '?', so a forum URL "base?x=1" with app
					// id 7 becomes "base?appID=7"; starting with '?' here avoids a dangling '&'.
					String baseUrl = ServiceClient.getInstance().getForumUrl().split("\\?")[0];
					initialUrl = new StringBuilder(baseUrl).append("?appID=")
							.append(bid).toString();
				}
			}
		}
		// webView already exists at this point because initViews ran in onAttach.
		webView.loadUrl(initialUrl);
		return root;
	}

	private void initViews() {
		root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		progressBar = (ProgressBar) LayoutInflater.from(getActivity()).inflate(
				ResourceIds.Layout.forumProgressBar, null);
		// Hidden until the first page starts loading.
		progressBar.setVisibility(View.GONE);
		root.addView(progressBar);

		LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		webView = new WebView(getActivity());
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// JavaScript and zoom controls are turned on for the forum pages.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webViewClient = new PageWebViewClient();
		chromeClient = new PageChromeClient();
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Starts a viewer app for the download URL through the WebView's context; nothing
				// is downloaded inside this fragment.
				webView.getContext().startActivity(intent);
			}
		});

		root.addView(webView, webParams);
	}
	
	/**
	 * Does nothing when there is no history, so the toolbar can call it at any time.
	 */
	public void goBack() {
		if (webView.canGoBack())
			webView.goBack();
	}

	public void goForward() {
		if (webView.canGoForward())
			webView.goForward();
	}
	
	public void reload() {
		webView.reload();
	}
	

	class PageWebViewClient extends WebViewClient {

		private PageWebViewClient() {
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every link inside this WebView instead
			// of an external browser.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			// Runs for each resource, so the toolbar buttons follow history changes during a load
			// and not only when it ends.
			updateNavState();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			updateNavState();
			progressBar.setVisibility(View.GONE);
		}

		private void updateNavState() {
			if (isDetached())
				return; // abort if the fragment is detached
			// Any exception while finding or updating the toolbar is dropped, and the buttons keep
			// their last state.
			try {
				Fragment toolbarFrag = getFragmentManager().findFragmentByTag(ForumToolbarFragment.TAG);
				if (toolbarFrag != null) {
					ForumToolbarFragment toolbar = (ForumToolbarFragment) toolbarFrag;
					if (webView.canGoBack())
						toolbar.setBackEnabled(true);
					else
						toolbar.setBackEnabled(false);

					if (webView.canGoForward())
						toolbar.setForwardEnabled(true);
					else
						toolbar.setForwardEnabled(false);
				}
			} catch (Exception e) {
			}
		}
	}

	class PageChromeClient extends WebChromeClient {

		private PageChromeClient() {
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Progress runs from 0 to 100 and fills the bar that onPageStarted made visible.
			progressBar.setProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Each received page title replaces the toolbar's title, including the default forum
			// title set at build time.
			try {
				Fragment toolbarFrag = getFragmentManager().findFragmentByTag(ForumToolbarFragment.TAG);
				if (toolbarFrag!=null)
					((ForumToolbarFragment)toolbarFrag).setTitle(title);
			}catch(Exception e) {
			}
		}
	}
}
