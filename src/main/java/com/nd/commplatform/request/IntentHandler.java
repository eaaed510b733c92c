/*
 * Connects a payment auth URL from a web page to the payment plugin and back. handleAuthUrl
 * recognises the URL, takes OrderType, Url, ReturnUrl and FReturnUrl from its &-separated parts,
 * and starts an AuthPacketFetchTask. That task reads JSON from Url in the background and, if it is
 * still the newest request, launches the plugin activity with the AuthPackets text. forwardResult
 * turns the plugin's returned xml bytes into a broadcast limited to this package.
 * UnionPayResultReceiver, registered between start and stop, parses that xml and gives the
 * PayResultListener either ReturnUrl or FReturnUrl with the error appended.
 */
package com.nd.commplatform.request;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IntentHandler {

	interface PayResultListener {
		public void onResult(String url);
	}

	static final class XmlResult {
		public String respCode = "";
		public String respDesc = "";

		/**
		 * Only an exact respCode of "0000" counts as success; a missing tag leaves the empty
		 * default and so counts as failure.
		 */
		public boolean isSuccess() {
			return "0000".equals(respCode);
		}
	}

	/**
	 * resultCode keeps Integer.MIN_VALUE when the request or the parse fails. The url is copied at
	 * construction, so a later handleAuthUrl doesn't change a running fetch.
	 */
	final class AuthPacketFetchTask extends AsyncTask<Void, Void, String> {
		private int resultCode = Integer.MIN_VALUE;
		private int requestSeq = 0;
		private String errorMessage;
		private String authPackets;
		private String url;

		public AuthPacketFetchTask(int requestSeq) {
			url = IntentHandler.this.url;
			this.requestSeq = requestSeq;
		}

		/**
		 * Exceptions are only logged, and the outcome travels in the fields, not in the returned
		 * null.
		 */
		@Override
		protected String doInBackground(Void... params) {
			try {
				fetchAuthPackets();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A task whose seq no longer matches the handler's has been replaced by a newer
			// startFetch, so it shows nothing.
			if (requestSeq == IntentHandler.this.requestSeq) {
				// Code 0 launches the plugin. MIN_VALUE, meaning nothing was parsed, toasts
				// network_error. Any other code toasts the server's Result text.
				if (resultCode == 0) {
					launchPlugin(authPackets);
				} else if (resultCode == Integer.MIN_VALUE) {
					ToastHelper.showToastByResId(
							IntentHandler.this.context,
							Res.StringIds.network_error);
				} else {
					ToastHelper.showToast(IntentHandler.this.context,
							errorMessage);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * The system default HTTP proxy is used only when isProxyNeeded returns true and a host
		 * and port are set. The connection times out after 15 s, reads after 10 s, and the lines
		 * are joined without separators before JSON parsing.
		 */
		private void fetchAuthPackets() throws MalformedURLException,
				IOException, JSONException {
			String proxyHost;
			int proxyPort;
			URLConnection conn;
			if (isProxyNeeded()) {
				proxyHost = Proxy.getDefaultHost();
				proxyPort = Proxy.getDefaultPort();
				if(proxyHost != null && proxyPort != -1) {
					java.net.Proxy proxy = new java.net.Proxy(
							java.net.Proxy.Type.HTTP, new InetSocketAddress(
									proxyHost, proxyPort));
					conn = new URL(this.url).openConnection(proxy);
				} else {
					conn = new URL(this.url).openConnection();
				}
			} else {
				conn = new URL(this.url).openConnection();
			}
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "utf-8"));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			String jsonResult = sb.toString();
			parseJsonResult(jsonResult);
		}

		/**
		 * A missing or non-integer ResultCode throws before assignment, leaving MIN_VALUE in
		 * place. On code 0, a missing AuthPackets gives null, which launchPlugin ignores.
		 */
		private void parseJsonResult(String json) throws JSONException {
			JSONObject jo = new JSONObject(json);
			resultCode = jo.getInt("ResultCode");
			if (resultCode == 0) {
				authPackets = jo.optString("AuthPackets", null);
			} else {
				errorMessage = jo.optString("Result", "");
			}
		}

		/**
		 * With Wi-Fi or no active network, no proxy is used. On other networks whose subtype name
		 * contains cdma, a proxy is needed only when a default host and port exist. Otherwise it
		 * is needed when the extra info contains wap.
		 */
		private boolean isProxyNeeded() {
			ConnectivityManager connMgr = (ConnectivityManager) IntentHandler.this.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info != null
					&& !"wifi".equals(info.getTypeName().toLowerCase())) {
				if (info.getSubtypeName().toLowerCase()
						.contains("cdma")) {
					if(Proxy.getDefaultHost() != null && Proxy.getDefaultPort() != -1) {
						return true;
					} else {
						return false;
					}
				} else {
					if (info.getExtraInfo() != null && info.getExtraInfo().contains("wap")) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		}

	}

	/**
	 * Handles the broadcast sent by forwardResult. Parse errors are only logged.
	 */
	final class UnionPayResultReceiver extends BroadcastReceiver {
		public static final String ACTION_RESULT = "android.intent.action.hj.unionpay.result";
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_RESULT.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				String xml = bundle.getString("xml");
				XmlResult result;
				try {
					result = parseResponse(xml);
					String redirectUrl = null;
					// Success redirects to ReturnUrl, and failure to FReturnUrl with the error
					// added. If there is no redirect or no callback, the listener is not called.
					if(result.isSuccess()) {
						redirectUrl = IntentHandler.this.returnUrl;
					} else {
						if(IntentHandler.this.failReturnUrl != null) {
							redirectUrl = buildErrorUrl(result);
						}
					}
					if(IntentHandler.this.callback != null && redirectUrl != null) {
						IntentHandler.this.callback.onResult(redirectUrl);
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Joins with & when the URL already has a ?, otherwise with ?. For example, f?x=1 becomes
		 * f?x=1&ErrorCode=…&ErrorDesc=…, with both values URL-encoded as UTF-8.
		 */
		private String buildErrorUrl(XmlResult result) throws UnsupportedEncodingException {
			StringBuilder sb = new StringBuilder(IntentHandler.this.failReturnUrl);
			if(IntentHandler.this.failReturnUrl.indexOf('?') != -1) {
				sb.append('&');
			} else {
				sb.append('?');
			}
			sb.append(URLEncoder.encode("ErrorCode", "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(result.respCode, "UTF-8"));
			sb.append('&');
			sb.append(URLEncoder.encode("ErrorDesc", "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(result.respDesc, "UTF-8"));
			return sb.toString();
		}
	}

	private static final String AUTH_PACKETS_ACTION = "GetUnionPayAuthPackets";

	private String url;
	private String returnUrl;
	private String failReturnUrl;
	private int orderType;
	private UnionPayResultReceiver resultReceiver = new UnionPayResultReceiver();
	/**
	 * Incremented by each startFetch; every task keeps its own copy to tell whether it is still
	 * current.
	 */
	private int requestSeq = 0;
	private AsyncTask<Void, Void, String> fetchTask;
	private Context context;
	private PayResultListener callback;
	
	public IntentHandler(Context context) {
		this.context = context;
	}

	/**
	 * Returns false and leaves all state untouched unless the URL contains
	 * ConfigConstants.blankUrl directly followed by the action name. Otherwise all four fields are
	 * reset first, so a parameter missing from this URL stays -1 or null instead of keeping an old
	 * value, and a fetch always starts.
	 */
	public boolean handleAuthUrl(String url) {
		if (url.indexOf(ConfigConstants.blankUrl + AUTH_PACKETS_ACTION) == -1) {
			return false;
		}
		int i = 0;
		String p = "";
		this.orderType = -1;
		this.url = null;
		this.returnUrl = null;
		this.failReturnUrl = null;
		String[] params = url.split("&");
		// stop as soon as all four parameters have been found
		while(i < params.length && (this.orderType == -1 || this.url == null || this.returnUrl == null || this.failReturnUrl == null)) {
			p = params[i];
			// OrderType= may appear anywhere in a part, but the other keys must start it. Because
			// of startsWith, ReturnUrl= and FReturnUrl= parts never match Url=. A non-numeric
			// OrderType is logged and left at -1.
			if(p.indexOf("OrderType=") != -1) {
				String t = p.split("OrderType=", -1)[1];
				try {
					this.orderType = Integer.parseInt(URLDecoder.decode(t));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else if(p.startsWith("Url=")){
				String t1 = p.split("Url=", -1)[1];
				this.url = URLDecoder.decode(t1);
			} else if(p.startsWith("ReturnUrl=")){
				String t2 = p.split("ReturnUrl=", -1)[1];
				this.returnUrl = URLDecoder.decode(t2);
			} else if(p.startsWith("FReturnUrl=")){
				String t3 = p.split("FReturnUrl=", -1)[1];
				this.failReturnUrl = URLDecoder.decode(t3);
			}
			i++;
		}
		startFetch();
		return true;
	}
	
	public void clearState() {
	}

	/**
	 * Listens for the payment plugin's result until stop.
	 */
	public void start() {
		context.registerReceiver(resultReceiver, new IntentFilter(UnionPayResultReceiver.ACTION_RESULT));
	}

	/**
	 * Must follow start, because unregistering a receiver that isn't registered throws
	 * IllegalArgumentException.
	 */
	public void stop() {
		context.unregisterReceiver(resultReceiver);
	}
	
	/**
	 * Cancels any running task, increments requestSeq and starts a new task. The seq check in
	 * onPostExecute, not the cancel alone, keeps an older task from acting.
	 */
	private void startFetch() {
		if (fetchTask != null) {
			fetchTask.cancel(true);
		}
		this.requestSeq += 1;
		fetchTask = new AuthPacketFetchTask(requestSeq);
		fetchTask.execute();
	}

	/**
	 * Starts the plugin activity by class name inside this app's own package, passing the packets
	 * as bytes under xml together with the command and merchant package extras. A null string
	 * starts nothing.
	 */
	private void launchPlugin(String authPackets) {
		if(authPackets == null) {
			return;
		}
		byte[] xml = authPackets.getBytes();
		ComponentName componentName = new ComponentName(this.context.getPackageName(),
			    "com.unionpay.upomp.lthj.plugin.ui.MainActivity");
		Intent intent = new Intent(); 
		intent.setComponent(componentName);
		intent.putExtra("action_cmd", "cmd_pay_plugin");
		Bundle bundle = new Bundle();
		bundle.putByteArray("xml",xml);
		bundle.putString("merchantPackageName", "android.intent.huajian.unionpay.backview");
		intent.putExtras(bundle);
		this.context.startActivity(intent);
	}
	
	/**
	 * Data without extras, or without an xml entry, is ignored. The bytes are decoded as UTF-8 and
	 * re-sent as text; the receiver gets them only while start is in effect.
	 */
	public static void forwardResult(Context context, Intent data) {
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			if (bundle.containsKey("xml")) {
				byte[] authPackets = bundle.getByteArray("xml");
				try {
					String text = new String(authPackets, "utf-8");
					Intent unionPayResultIntent = new Intent();
					unionPayResultIntent.setPackage(context.getPackageName());
					unionPayResultIntent.putExtra("xml", text);
					unionPayResultIntent
							.setAction(UnionPayResultReceiver.ACTION_RESULT);
					context.sendBroadcast(unionPayResultIntent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Takes the text of the respCode and respDesc tags wherever they occur, and a later tag
	 * overwrites an earlier one. Null input returns the empty result, which isSuccess treats as
	 * failure.
	 */
	private static IntentHandler.XmlResult parseResponse(String xml) throws XmlPullParserException, IOException {
		IntentHandler.XmlResult result = new XmlResult();
		if(xml == null) {
			return result;
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				if ("respCode".equals(parser.getName())) {
					result.respCode = parser.nextText();
				} else if ("respDesc".equals(parser.getName())) {
					result.respDesc = parser.nextText();
				}
				break;
			default:
				break;
			}
			event = parser.next();
		}
		return result;
	}

	public void setCallback(PayResultListener callback) {
		this.callback = callback;
	}

	public void releaseResources() {
		
	}

}
