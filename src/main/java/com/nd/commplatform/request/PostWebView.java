/*
 * A WebView that sends a POST itself through Apache HttpClient instead of through the page engine.
 * doPost clears session cookies, sends the body on an AsyncTask with redirects turned off, and
 * back on the UI thread copies the client's cookies into the WebView CookieManager. A 3xx reply
 * with a Location header is followed with loadUrl; any other reply has its body rendered with
 * loadDataWithBaseURL. resolveUrl turns a relative Location into a full address against the
 * current page URL.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

public class PostWebView extends WebView {

	private Context context;
	
	public PostWebView(Context context) {
		super(context);
		this.context = context;
	}
	
	public void postData(String url, byte[] postData) {
		doPost(url, postData);
	}
	
	private AsyncTask asyncTask;
	
	private void doPost(String url, byte[] postData) {
		this.clearSessionCookies();
		
		BasicHttpParams params = new BasicHttpParams();
		// With redirects off, a 3xx reply reaches onPostExecute, where its cookies are synced
		// before the Location is loaded.
		HttpClientParams.setRedirecting(params, false); // 设置不需要跳转
		final DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpPost postRequest = new HttpPost(url);
		postRequest.setEntity(new ByteArrayEntity(postData));
		postRequest.addHeader("Content-type", "text/html");
		
		postRequest.addHeader("Connection", "Close");
		
		// execute passes the request and client as params[0] and params[1]; doInBackground stores
		// the client in a field that onPostExecute then reads for cookies.
		asyncTask = new AsyncTask() {
			private DefaultHttpClient client;
			
			@Override
			protected void onPostExecute(Object result) {
				HttpResponse response = (HttpResponse) result;
				// A null result means execute threw, so nothing is loaded.
				if (null == response) {
					return;
				}
				final int code = response.getStatusLine().getStatusCode();
				syncCookies(client); // 同步cookie

				// 3xx跳转
				String statusCode = String.valueOf(code);
				// Any status whose text starts with '3' counts as a redirect, for example 302
				// gives "302".
				if (statusCode.length() > 1 && statusCode.charAt(0) == '3') {
					String location = null;

					// 获取地址
					Header[] locations = response.getHeaders("location");
					if (null != locations && locations.length > 0) {
						location = locations[0].getValue();
					}

					if (location != null) {
						StringBuilder urlProtoli = new StringBuilder();
						int s = location.indexOf("http");
						int ss = location.indexOf("https");
						// A Location beginning with "http" also covers "https" and is used
						// unchanged; anything else is resolved against the page's current URL.
						if (s == 0 ||ss==0) // 绝对路径，已包含网络路径
						{
							urlProtoli.append(location);
						}
						else
							urlProtoli.append(resolveUrl(getUrl(), location));

						// 再请求一次跳转之后的地址
						loadUrl(urlProtoli.toString());
					} else {
						loadResponseBody(response);
					}
				} else {
					loadResponseBody(response);
				}
			}

			// Runs off the UI thread; the body is buffered in memory so it can still be read after
			// the connection manager is shut down in finally.
			protected Object doInBackground(Object... params) {
				HttpPost connectionRequest = (HttpPost) params[0];
				client = (DefaultHttpClient) params[1];
				HttpResponse response = null;
				try {
					response = client.execute(connectionRequest);
					if (response.getEntity() != null) {
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}

				return response;
			};
		}.execute(postRequest, httpClient);
	}

	private String resolveUrl(String baseUrl, String location) {
		if (location == null || location.length() == 0 || location.startsWith("http://") || location.startsWith("https://") || baseUrl == null) {
			return location;
		}

		if (location.charAt(0) == '/') {// 绝对路径
			// A leading-slash Location with a base that has no http or https scheme is returned
			// unchanged.
			if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
				String[] url = baseUrl.split("//");
				String[] url_sub = url[1].split("/");
				location = url[0] + "//" + url_sub[0] + "/" + location;
			}
		} else {// 相对路径
			int pos = baseUrl.lastIndexOf('/');

			// 判断以//结尾
			if (pos >= 1 && baseUrl.charAt(pos - 1) == '/') {
				location = baseUrl + '/' + location;
			} else {
				location = baseUrl.substring(0, pos + 1) + location;
			}
		}
		return location;
	}

	private void clearSessionCookies() {
		// 必须先调用此方法
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeSessionCookie();
	}

	/**
	 * Each client cookie is written to CookieManager under its domain plus path as "name=value".
	 * Returns false when the client holds no cookies.
	 */
	private boolean syncCookies(DefaultHttpClient client) {
		List<Cookie> cookies = client.getCookieStore().getCookies();
		if (cookies.size() <= 0) {
			return false;
		}

		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		String domain = null, cookie = null;
		for (int i = 0; i < cookies.size(); ++i) {
			Cookie cook = cookies.get(i);
			domain = cook.getDomain() + cook.getPath();
			cookie = new StringBuilder().append(cook.getName()).append('=').append(cook.getValue()).toString();
			cookieManager.setCookie(domain, cookie);
		}

		return true;
	}

	/**
	 * Each line is rejoined with "\r\n", and the current URL is used as the base so relative links
	 * in the HTML resolve against it.
	 */
	private void loadResponseBody(HttpResponse response) {
		try {
			InputStream is = response.getEntity().getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			try {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\r\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			final String html = sb.toString();
			this.loadDataWithBaseURL(getUrl(), html, "text/html" ,"utf-8", null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
