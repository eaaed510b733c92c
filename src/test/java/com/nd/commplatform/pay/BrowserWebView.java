package com.nd.commplatform.pay;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test stand-in for the device's browser engine: a WebView that sends what the pay screens load
 * (GET) or post (POST of the posted bytes) to the address, and keeps the page the server answered.
 */
@Implements(WebView.class)
public class BrowserWebView extends ShadowWebView {

	@RealObject
	private WebView view;
	public String pageUrl;
	public String page;
	public byte[] posted;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		// The posted bytes are kept for the test to read; passing them on as a non-null body is
		// what makes fetch send a POST.
		posted = postData;
		fetch(url, postData);
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// The shadow's own handling runs for every address; only addresses starting with "http"
		// are also fetched, so an about: link changes no page.
		super.loadUrl(url);
		if (url.startsWith("http")) {
			fetch(url, null);
		}
	}

	private void fetch(String url, byte[] body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (body != null) {
				// Asking HttpURLConnection for output turns the request into a POST of the body.
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(page);
			}
			// The page is stored before the client hears of it, so a client reading page or
			// pageUrl sees the new one.
			this.pageUrl = url;
			this.page = new String(page.toByteArray(), StandardCharsets.UTF_8);
			if (getWebViewClient() != null) {
				getWebViewClient().onPageStarted(view, url, null);
				getWebViewClient().onPageFinished(view, url);
			}
		} catch (Exception e) {
			// A failed connection or an error status from getInputStream fails the test; the
			// earlier page stays.
			throw new AssertionError(e);
		}
	}

	/** Taps the page's link with that text: the screen's WebViewClient sees it first, as on a device. */
	public void tap(String text) throws Exception {
		// Only a link whose text comes right after the href's closing quote and bracket matches;
		// the first such link is taken.
		Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "<").matcher(page);
		if (!m.find()) {
			throw new AssertionError("no link " + text + " in " + page);
		}
		// A relative href is resolved against the page's address, e.g. "Done.aspx" on
		// ".../pay/SinglePay.aspx?a=1" becomes ".../pay/Done.aspx".
		String url = m.group(1).startsWith("about:") ? m.group(1) : new URL(new URL(pageUrl), m.group(1)).toString();
		// The screen must have set a WebViewClient; when it takes the link, nothing is loaded
		// here.
		if (!getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
	}
}
