/*
 * Shows a payment page in a WebView inside a framed content panel and lets that page drive the
 * client through navigations to special URLs. On each visible update the page is started in one of
 * three ways. A plain GET is used when there is no product, and WebView.postUrl sends encrypted
 * product details when there is one. When callback 5001 holds an order serial, postAndLoad sends
 * it through its own HTTP client and feeds the response into the WebView. PayWebViewClient
 * intercepts commands under ConfigConstants.blankUrl to open record views, leave the panel, send a
 * confirmed SMS, dial a number or hand off to helpers. The orderUsed, payAfterRecharge and baseUrl
 * fields are shared by the load, exit and SMS-result paths, and the IntentHandler presenter is
 * started on each visible update and stopped when the panel goes invisible at step 1.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.telephony.gsm.SmsManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 平台支付接口
 *
 */
public class PaymentWebView extends NdFrameInnerContent
  implements IntentHandler.PayResultListener, NdFrameInnerContent.OnInvisibleListener {
	/**
	 * Any intercepted URL containing this marker sets orderUsed, and nothing but the constructor
	 * sets it back to false.
	 */
	private static final String ORDER_SN_USED_PARAM = "OrderSnUsed=";
	private ProgressBar progressBar;
	private WebView webView;
	/**
	 * Set in bindView. Each visible updateContent appends one more "&Ver=" parameter to it. It is
	 * the base for resolveUrl and for loadDataWithBaseURL.
	 */
	private String baseUrl;
	/**
	 * Assigned only on the path without callback 5001, so on the order-serial path it keeps
	 * whatever value it already had.
	 */
	private boolean payAfterRecharge = false;
	/**
	 * Holds the POST task started by postAndLoad so that cancelRequest can cancel it.
	 */
	private AsyncTask asyncTask;
	/**
	 * Cleared and refilled on each SmsSend command, then read again by smsReceiver for ReturnUrl
	 * once the send result arrives.
	 */
	private HashMap<String, String> smsParams = new HashMap<String, String>();
	/**
	 * Decides the exit route on the back key and on BackToClient: clearHistory when the order is
	 * unused, otherwise resumeHost unless a pay-after-recharge is pending.
	 */
	private boolean orderUsed;
	private IntentHandler presenter;
	public PaymentWebView(Context context) {
		super(context);
		orderUsed = false;
		payAfterRecharge = false;
		presenter = new IntentHandler(context);
	}

	@Override
	protected void setupView() {
		// Sets every inherited frame flag here to false or null.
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
	protected View createView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.nd_activity_pay, null);
		return view;
	}

	@Override
	protected void bindView(View view) {
		progressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
		LinearLayout webContent = (LinearLayout)findViewById(R.id.webcontent);
		// The WebView is inflated from its own layout and added to webcontent with -1,-1, which
		// means match parent in both directions. The 0x00000000 background is fully transparent.
		webView = (WebView) LayoutInflater.from(getContext()).inflate(R.layout.nd_paywebview, null);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(0x00000000);
	    webView.setVerticalScrollBarEnabled(true);
	    webView.requestFocus();
		baseUrl = ServiceClient.getInstance().getBaseUrl(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(0);
		webContent.addView(webView,new LinearLayout.LayoutParams(-1,-1));
	}

	@Override
	protected void updateContent(boolean visible, int step) {
		// This runs on both show and hide, so the SMS extra below is dropped even when the panel
		// is becoming invisible.
		if (webView != null)
			webView.requestFocus();
		ActivityRouter.getIntent2().removeExtra("ND2Bean91ManageView_smsValueParam");
		if (!visible) {
			return;
		}
		// A download link is not fetched in the WebView; it is passed to whatever activity handles
		// ACTION_VIEW for that URL.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				webView.getContext().startActivity(intent);
			}

		});
		
		// The clients are replaced on every visible update. The webViewClient field is also what
		// postAndLoad and smsReceiver use to report errors and check readiness.
		webViewClient = new PayWebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new PayChromeClient());
		// A callback under id 5001 exists only after postOrderSerial, and its presence selects the
		// order-serial path.
		ContentParams params = ActivityRouter.getCallback(5001);
		if (null == params) {
		    payAfterRecharge = ActivityRouter.getIntent2().getBooleanExtra("SNSBalanceNoEnoughView_payAfterRecharge", false);
		    // The flag is removed right after reading so that a later update does not reuse it.
		    ActivityRouter.getIntent2().removeExtra("SNSBalanceNoEnoughView_payAfterRecharge");
		    if (payAfterRecharge){
		        baseUrl += "&Ver=2";
		    } else {
		        baseUrl += "&Ver=1";
		    }
		    Intent intent = ActivityRouter.getIntent2();
		 
		    NdBuyInfo buyInfo = null;
		    // A pending pay-after-recharge purchase takes precedence over the productInfo extra of
		    // the current intent.
		    if (PayAfterRechargeState.hasPendingPay()) {
		    	buyInfo = PayAfterRechargeState.getBuyInfo();
		    } else {
		    	buyInfo = (NdBuyInfo)intent.getParcelableExtra("productInfo");
		    }
			if (buyInfo == null) {
				webView.loadUrl(baseUrl);
			} else {
				try {
					JSONObject json = new JSONObject();
					json.put("CooOrderSerial", buyInfo.getSerial());
					json.put("ProductId", buyInfo.getProductId());
					json.put("ProductName", buyInfo.getProductName());
					json.put("ProductPrice", buyInfo.getProductPrice());
					json.put("ProductOrginalPrice", buyInfo.getProductOrginalPrice());
					json.put("ProductCount", buyInfo.getCount());
					json.put("PayDescription", buyInfo.getPayDescription());
					// The product JSON is encrypted and sent as the POST body of the page load.
					// Any JSON or encoding exception is only printed, and in that case no page is
					// loaded.
					RequestPacketBuilder builder = new RequestPacketBuilder(
							(byte) 2, (short) -1, getContext());
					byte[] data = builder.encryptPayload(json.toString().getBytes("utf-8"));
					webView.postUrl(baseUrl, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
		    baseUrl+= "&Ver=3";
			String serial = (String)params.getExtra("OrderSerial");
			// Unregistering consumes the serial, so the next visible update falls back to the
			// product path.
			ActivityRouter.unregisterCallbackById(5001);
		   
			try {
				JSONObject json = new JSONObject();
				json.put("AgencyBuyOrderSerial", serial);
				RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0,
						(short) -1, getContext());
				byte[] data = builder.encryptPayload(json.toString().getBytes("utf-8"));
				// postAndLoad is used here instead of postUrl so that redirects and cookies from
				// the response can be handled before the WebView shows anything.
				postAndLoad(baseUrl, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This registration lets onInvisible stop the presenter, and setCallback routes the
		// presenter's URLs to onResult.
		setInvisibleListener(this);
		presenter.setCallback(this);
		presenter.start();
	}

	

	/**
	 * Stores the serial under callback id 5001 and pops back to category 1114, the same category
	 * that openPayView starts. The next visible updateContent then takes the order-serial path.
	 */
	public static void postOrderSerial(String serial) {
		ContentParams params = new ContentParams(5001);
		params.putExtra("OrderSerial",serial);
		ActivityRouter.popCategory(1114,params);
	}
	
	public static void openPayView(Context context) {
		ActivityRouter.startViewWithCallback(context,-1,1114,null);
	}

	/**
	 * The back key is always consumed and uses the same three-way exit as the BackToClient
	 * command. All other keys go to the frame.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
        case KeyEvent.KEYCODE_BACK :
        	if (orderUsed) {
        	    if (PayAfterRechargeState.hasPendingPay()) {
            		ActivityRouter.clearHistory(null);
            	} else {
            		ActivityRouter.resumeHost();
            	}
        	} else {
        		ActivityRouter.clearHistory(null);
        	}
            return true;
        }
	    return super.onKeyDown(keyCode, event);
	}

	private WebViewClient webViewClient;
	class PayWebViewClient extends WebViewClient {
		@Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	super.onReceivedError(view, errorCode, description, failingUrl);
	    	// Replaces all of the frame's children with the network-error layout and shows the
	    	// error description in it. postAndLoad also calls this directly, with code -1, when no
	    	// response arrived.
	    	removeAllViews();
	    	addView(LayoutInflater.from(getContext()).inflate(R.layout.nd_network_error, null),new LinearLayout.LayoutParams(-1,-1));	    
            	TextView text = (TextView) findViewById(R.id.ERRORTEXT1);
            	text.setText(description);
	    }
	    
	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    	// Any SSL error cancels the load, and no certificate is accepted past the error.
	    	handler.cancel();
	    }
	    
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// This is evaluated for every intercepted URL, including those that fall through to
			// default handling.
			orderUsed = url.indexOf(ORDER_SN_USED_PARAM) != -1 ? true : orderUsed;
			// Commands are matched by substring anywhere in the URL, and the first matching branch
			// wins, so the order of the checks matters.
			if (url.indexOf(ConfigConstants.blankUrl + "QueryConsumeRecord") != -1) {
				ActivityRouter.popCategory(1107,null);
				return true;
			} else if (url.indexOf(ConfigConstants.blankUrl + "QueryCreditRecord") != -1) {
				ActivityRouter.popCategory(1112,null);
				return true;
			} else if(url.indexOf(ConfigConstants.blankUrl + "BackToClient") != -1){
			    if (orderUsed) {
			        if (PayAfterRechargeState.hasPendingPay()) {
	                    ActivityRouter.clearHistory(null);
	                } else {
	                    ActivityRouter.resumeHost();
	                }
	            } else {
	                ActivityRouter.clearHistory(null);
	            }
				return true;
			} else if (url.indexOf(ConfigConstants.blankUrl + "SmsSend") != -1) {
				// Each pair is split on its key text rather than on '=', because the first pair
				// still carries the command prefix. For example, "...SmsSend?SPNo=106&Text=ab%20c"
				// gives SPNo "106" and Text "ab c". A key that is missing stays absent from the
				// map, and get returns null for it.
				String[] pairArray = url.split("&");
				smsParams.clear();
				for (String aPair : pairArray) {
					String[] paramValue = null;
					if (aPair.indexOf("Text=") != -1) {
						paramValue = aPair.split("Text=", -1);
						smsParams.put("Text", URLDecoder.decode(paramValue[1]));
					} else if (aPair.indexOf("SPNo=") != -1) {
						paramValue = aPair.split("SPNo=", -1);
						smsParams.put("SPNo", URLDecoder.decode(paramValue[1]));
					} else if (aPair.indexOf("ReturnUrl=") != -1) {
						paramValue = aPair.split("ReturnUrl=", -1);
						smsParams.put("ReturnUrl", URLDecoder.decode(paramValue[1]));
					}
				}
				// The confirmation dialog appears only when at least one known key was found.
				if (!smsParams.isEmpty()) {
					IntentFilter sendFilter = new IntentFilter();
					sendFilter.addAction(SMS_SENT_ACTION);
					confirmSendSms(smsParams.get("SPNo"), smsParams.get("Text"));
				}
				return true;
			} else if (url.indexOf(ConfigConstants.blankUrl + "DownApp")!= -1){
				// The dialog's return value decides whether the WebView's own load is overridden.
				return new DownloadDialog().show(PaymentWebView.this, getContext(), url);
			} else if(url.indexOf(ConfigConstants.blankUrl + "CallPhone")!= -1){
				// Only the first PhoneNo= pair is used. The URL is consumed even when no number is
				// found, and any failure to start the dialer is ignored.
				String[] pairArray = url.split("&");
				String phoneNo = null;
				for (String aPair : pairArray) {
					String[] paramValue = null;
					if (aPair.indexOf("PhoneNo=") != -1) {
						paramValue = aPair.split("PhoneNo=", -1);
						phoneNo = URLDecoder.decode(paramValue[1]);
						break;
					}
				}
				if (phoneNo != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("tel://"+phoneNo));
					try {
						ActivityRouter.getActivity().startActivity(intent);
					} catch (Exception e) {
					}
				}
				return true;
			}else if(url.indexOf(ConfigConstants.blankUrl + "CallAlipayOfExpressWay")!= -1){
			    Log2.logDebug("CallAlipayOfExpressWay: " + url);
			    // The helper receives the WebView and the full command URL.
			    AlipayHelper.getInstance(getContext()).handleCallback(webView, url);
			    return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// While paying after recharge, each page start sets pending key 2 to -4004 unless it
			// already holds -6004. -6004 is written after a successful SMS send, so later page
			// loads do not overwrite it.
			if (payAfterRecharge && VirtualPayState.hasPending(2)
					&& VirtualPayState.getPendingValue(2) != -6004) {
				VirtualPayState.addPending(2, -4004);
        	}
		}
	    
	}
	/**
	 * Registered only when the user confirms the SMS dialog, and it unregisters itself on the
	 * first sent-result broadcast it handles.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SMS_SENT_ACTION)) {
                checkSentAction(intent, context);
            }
        }
        
        private void checkSentAction(Intent intent, Context context) {
            if (SMS_SENT_ACTION.equals(intent.getAction())) {
                handleSendResult(intent, context);
            }
        }
        
        private void handleSendResult(Intent intent, Context context) {
        	// getResultCode gives the code the SMS system attached to the sent broadcast, where
        	// RESULT_OK means the message was sent.
        	int nResult = getResultCode();
        	context.unregisterReceiver(smsReceiver);
        	if (nResult == Activity.RESULT_OK) {
        		// On success, a relative ReturnUrl is resolved against baseUrl before loading.
        		// webViewClient is non-null only after a visible update has run.
        		if (smsParams.get("ReturnUrl") != null && webViewClient != null) {
        			webView.loadUrl(resolveUrl(baseUrl, smsParams.get("ReturnUrl")));
        		}
        		if (payAfterRecharge) {
        		    VirtualPayState.addPending(2, -6004);
        		}
        	} else if (nResult == SmsManager.RESULT_ERROR_RADIO_OFF || nResult == SmsManager.RESULT_ERROR_NO_SERVICE) {
        		ToastHelper.showToast(context, context.getString(R.string.nd_sms_send_failed));
        	} else {
        		ToastHelper.showToast(context, context.getString(R.string.nd_sms_send_failed));
        	}
        }
      
    };
    /**
     * Shows the number and the text for confirmation. The dialog cannot be dismissed without
     * choosing a button, and Cancel sends nothing.
     */
    private void confirmSendSms(final String phoneNo, final String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(phoneNo + "\n" + text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The receiver is registered before sending so that the sent broadcast cannot
				// arrive before anything is listening.
				getContext().registerReceiver(smsReceiver, new IntentFilter(SMS_SENT_ACTION));
				sendSms(getContext(), phoneNo, text);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setCancelable(false);
		builder.show();
	}
    private String resolveUrl(String baseUrl,String relativeUrl) {
		if (relativeUrl == null || relativeUrl.length() == 0)
			return relativeUrl;
		if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://"))
			return relativeUrl;
		if (relativeUrl.charAt(0) == '/') {
			if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
				String[] words = baseUrl.split("//");
				String[] suffixWords = words[1].split("/");
				return words[0] + "//" + suffixWords[0] + "/" + relativeUrl;
			} else {
				return relativeUrl;
			}
		} else {
			int index = baseUrl.lastIndexOf('/');
			if (index >= 1 && baseUrl.charAt(index -1) == '/')
				return baseUrl + '/' + relativeUrl;
			else
				return baseUrl.substring(0, index + 1) + relativeUrl;
		}
	}
	/**
	 * The same action string is used for the PendingIntent and for the receiver's filter, so both
	 * must keep this exact value.
	 */
	public static final String SMS_SENT_ACTION = "com.android.sms.ndsns.MESSAGE_SENT";
    /**
     * The message is divided into parts for multipart sending. The list of sent intents holds one
     * broadcast PendingIntent for SMS_SENT_ACTION, and the delivery list is empty.
     */
    public void sendSms(Context context, String aPhoneNo, String msg) {
        SmsManager smsManger = SmsManager.getDefault();
        ArrayList<String> parts = smsManger.divideMessage(msg);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(1);
        ArrayList<PendingIntent> deliverIntents = new ArrayList<PendingIntent>(1);
        PendingIntent mSendPI = PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_ACTION), 0);
        sentIntents.add(mSendPI);
        smsManger.sendMultipartTextMessage(aPhoneNo, null, parts, sentIntents, deliverIntents);
    }
    
    private void postAndLoad(String url, byte[] postData) {
    	progressBar.setVisibility(View.VISIBLE);
    	// Session cookies are cleared first, so the WebView keeps only the cookies that
    	// syncCookies copies from this response.
    	clearCookies();
    	HttpParams httpParams = new BasicHttpParams();
    	// Automatic redirects are turned off so that onPostExecute can send any 3xx location to
    	// the WebView itself.
    	HttpClientParams.setRedirecting(httpParams, false);
    	DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
    	HttpPost httpPost = new HttpPost(url);
    	HttpEntity postEntity = new ByteArrayEntity(postData);
    	httpPost.setEntity(postEntity);
    	httpPost.addHeader("Content-type", "text/html");
    	httpPost.addHeader("Connection", "Close");
    	asyncTask = new AsyncTask() {
			private DefaultHttpClient client;
			
    		protected void onPostExecute(Object result) {
    			HttpResponse httpResponse = (HttpResponse)result; 
    		    if(null == httpResponse){
    		        // A null result means doInBackground caught an exception, and the error layout
    		        // is shown instead of a page.
    		        webViewClient.onReceivedError(webView, -1, getContext().getString(R.string.network_error), url);
    		        return;
    		    } 
				int resultCode =  httpResponse.getStatusLine().getStatusCode();
        		// Cookies are copied before either branch, so both the redirect target and the
        		// loaded page see the session.
        		syncCookies(client);
        		String prefixCode = String.valueOf(resultCode);
        		// For a status starting with '3', such as 302, the first location header is
        		// loaded. A value beginning with "http" is used as is, and anything else is
        		// resolved against baseUrl. A 3xx response without a location falls through to
        		// loadResponse.
        		if (prefixCode.length() >1 && prefixCode.charAt(0)== '3') {
					Header[] headerSet = httpResponse.getHeaders("location");
					String locateUrl = null;
					if (headerSet != null && headerSet.length > 0) {
						locateUrl = headerSet[0].getValue();
					}
					if (locateUrl != null) {
						StringBuilder urlBuilder = new StringBuilder();
						if (locateUrl.indexOf("http") == 0 || locateUrl.indexOf("https") == 0) {
							urlBuilder.append(locateUrl);
						} else {
							String resolvedUrl = resolveUrl(baseUrl, locateUrl);
							urlBuilder.append(resolvedUrl);
						}
						webView.loadUrl(urlBuilder.toString());
						return;
					}
        		} 
        		loadResponse(httpResponse);
    		}
			// The params order matches the execute call: [0] is the HttpPost and [1] is the
			// client. The client is kept in a field for cookie syncing in onPostExecute.
			protected Object doInBackground(Object... params) {
				HttpPost poster = (HttpPost)params[0];
				client = (DefaultHttpClient)params[1];
				Object returnObj = null;
				try {
					HttpResponse response = client.execute(poster);
					// The page is read here, before the connection is shut down below.
					if (response.getEntity() != null) {
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
					}
					returnObj = response;
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
				return returnObj;
			}
		};
		asyncTask.execute(httpPost,httpClient);
    }
    
    /**
     * cancel(true) may interrupt the background request, and the field is cleared so that it no
     * longer refers to the cancelled task.
     */
    private void cancelRequest() {
    	if (asyncTask != null) {
    		asyncTask.cancel(true);
    		asyncTask = null;
    	}
    }
   
    private void clearCookies() {
    	// CookieSyncManager.createInstance must be called before CookieManager on older platform
    	// versions. Only session cookies are removed.
    	CookieSyncManager.createInstance(getContext());
		CookieManager.getInstance().removeSessionCookie();
    }
	/**
	 * Returns false when the client holds no cookies. Otherwise each cookie is set as "name=value"
	 * under domain + path; for example, domain "h.com" and path "/pay" give "h.com/pay".
	 */
	private boolean syncCookies(DefaultHttpClient client) {
		CookieStore cks = client.getCookieStore();
    	List<Cookie> cookies = cks.getCookies();
    	if (cookies.size() <= 0) {
    		return false;
    	}
    	CookieSyncManager.createInstance(getContext());
    	CookieManager cookMgr = CookieManager.getInstance();
		for (int index=0;index < cookies.size();index++) {
			Cookie aCook = cookies.get(index);
			String url = aCook.getDomain() + aCook.getPath();
			StringBuilder valueBuilder = new StringBuilder();
			valueBuilder.append(aCook.getName());
			valueBuilder.append("=");
			valueBuilder.append(aCook.getValue());
			cookMgr.setCookie(url, valueBuilder.toString());
		}
		return true;
    }
	
    
    /**
     * The body is read line by line and rejoined with "\r\n". It is then loaded with baseUrl as
     * the base, so relative links in the page resolve against baseUrl. Read or state errors are
     * only printed.
     */
    private void loadResponse(HttpResponse httpResponse) {
    	try {
			HttpEntity full = httpResponse.getEntity();
			InputStream in = full.getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
			String line = null;
			StringBuilder contentB = new StringBuilder();
			try {
				while ((line = buffer.readLine()) != null) {
					contentB.append(line + "\r\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String content = contentB.toString();
			if (webView != null) {
				webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	class PayChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is visible while progress is between 0 and 99 and hidden at 100.
			if (newProgress >= 0 && newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
		@Override
		public void onCloseWindow(WebView window) {
			// A window.close from the page leaves the panel through clearHistory.
			ActivityRouter.clearHistory(null);
		}
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
				// The page's alert is shown as a native dialog that must be confirmed. Returning
				// true tells the WebView that the alert has been handled.
				new AlertDialog.Builder(getContext())
					.setMessage(message)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}
						)
					.setCancelable(false)
					.create()
					.show();
			return true;
		};

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(message);
			// OK confirms and the neutral button cancels, so the page's confirm() call receives
			// true or false accordingly.
			builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.setNeutralButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});

			builder.setCancelable(false); // Disable dismissal via back button

			AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false); // Disable dismissal via outside touch

			return true;
		};
	}

	@Override
	public void onInvisible(int step) {
	    // Only step 1 stops the presenter, and the next visible updateContent starts it again.
	    if (1 == step) {
            presenter.stop();
        }
		
	}

	@Override
	public void onResult(String url) {
		// Null results from the presenter are ignored, and any other URL replaces the current
		// page.
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
