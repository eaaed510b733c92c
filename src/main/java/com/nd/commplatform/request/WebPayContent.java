/*
 * Shows a web payment page in a WebView inside a frame content panel and turns specially marked
 * links from that page into native actions. When the panel is brought to the front, updateContent
 * loads the URL taken from ServiceClient and installs the chrome and view client handlers.
 * ViewClientHandler then matches each URL the page navigates to against ConfigConstants.blankUrl
 * plus a command name, and opens record screens, leaves the page, sends an SMS, downloads an app,
 * dials a number or hands off to AlipayHelper. The SMS path stores parsed values in the shared
 * params map, and smsSentReceiver later reads ReturnUrl from it when the send result broadcast
 * arrives. postData posts raw bytes with Apache HttpClient off the UI thread, then either follows
 * a 3xx Location in the WebView or renders the response body in place.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Acts both as the payment panel and as the listener for IntentHandler results and for the frame's
 * invisibility events.
 */
public class WebPayContent extends NdFrameInnerContent implements IntentHandler.PayResultListener, NdFrameInnerContent.OnInvisibleListener {

	private ProgressBar progressBar;
	private WebView webView;	

	private String baseUrl;
	/**
	 * Values parsed from the most recent SmsSend URL. They are cleared before each parse, so a
	 * ReturnUrl from an earlier request never carries over, and they are read again in
	 * handleSentResult after the send completes.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
    /**
     * When true, a successful SMS send also records pending state -6004 for VirtualPayState key 2;
     * the constructor sets it false.
     */
    private boolean reportOnSuccess = false;
    
    /**
     * Substring searched for in every URL passed to shouldOverrideUrlLoading.
     */
    private static final String ORDER_SN_USED_PARAM = "OrderSnUsed=";
    /**
     * Sticky flag: once any URL has contained OrderSnUsed=, it stays true, and the back key and
     * BackToClient use it to choose between resuming the host and clearing history.
     */
    private boolean orderUsed;
    private IntentHandler smsHelper;
    
    private int loadStatus = 0;
	/**
	 * Holds the task started by postData so that cancelRequest can cancel it.
	 */
	private AsyncTask requestTask;
    /**
     * Also acts as a guard: the SMS receiver loads ReturnUrl only when this is non-null, which
     * happens after updateContent has installed the handlers.
     */
    private WebViewClient webViewClient;

    /**
     * The IntentHandler is only created here; updateContent sets its callback and starts it, and
     * onInvisible stops it.
     */
    public WebPayContent(Context context) {
        super(context);
        
        orderUsed = false;
        reportOnSuccess = false;
        smsHelper = new IntentHandler(context);
    }

    /**
     * Resets the frame flags, so this panel has no title or name, allows no back, and does not
     * scroll itself; scrolling is left to the WebView.
     */
    @Override
    protected void setupView() {
    	this.refreshPending = false;
        this.focused = false;

        this.secondaryTitle = null;
        this.hasTitle = false;
    	this.name = null;
    	this.clickListener = null;
    	this.allowBack = false;
        this.scrollable = false;
    }

    @Override
    protected View createView(LayoutInflater inflater) {
    	return inflater.inflate(AppResources.LayoutIds.nd2_webpay_content, null);
    }

    /**
     * baseUrl is read here, so bindView must run before updateContent, which loads it. The WebView
     * is created in code and added to the bottom panel with fill-parent size.
     */
    @Override
    protected void bindView(View view) {
    	progressBar = (ProgressBar) view.findViewById(AppResources.WidgetIds.nd2_progressBar);
    	
        LinearLayout layout = (LinearLayout)findViewById(AppResources.WidgetIds.nd2_bottom_panel);
        webView = new WebView(getContext());

        webView.setScrollBarStyle(0);
        webView.setBackgroundColor(0);
        webView.setVerticalScrollBarEnabled(true);

        baseUrl = ServiceClient.getInstance().getWebUrl(getContext());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setCacheMode(0);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        layout.addView(webView, param);
    }

    /**
     * Focus is requested and the SMS extra removed on every call, but handlers are installed and
     * the page is loaded only when position is true. Each such call creates new client handlers,
     * reloads baseUrl and restarts smsHelper.
     */
    @Override
    protected void updateContent(boolean position, int visibility) {
        if (webView != null) {
            webView.requestFocus();
        }
        
        ActivityRouter.getIntent2().removeExtra("ND2Bean91ManageView_smsValueParam");
        if (!position) {
            return;
        }

        // File downloads are not handled inside the WebView; the URL is handed to whatever
        // activity handles ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener()  
        {  
            @Override  
            public void onDownloadStart(String url, String userAgent,  
                String contentDisposition, String mimetype, long contentLength) {  
                Uri uri = Uri.parse(url);  
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                webView.getContext().startActivity(intent);  
            }  
        });  
        
        webViewClient = new ViewClientHandler();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new ChromeClientHandler());
        webView.loadUrl(baseUrl);
        // Registering here lets onInvisible stop smsHelper when the frame reports invisibility.
        setInvisibleListener(this);
        
        // The callback is set before start so that any result from the helper reaches onResult.
        smsHelper.setCallback(this);
        smsHelper.start();        
    }
    
    /**
     * Back is always consumed. Its branching matches the BackToClient link: after an order was
     * used, history is cleared only if PayAfterRechargeState still has a pending pay, otherwise
     * the host is resumed.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   	switch(keyCode) {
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
    		
		default :
			return super.onKeyDown(keyCode, event);
	    }
	}    
    
    /**
     * Replaces the WebView's JavaScript dialogs with native AlertDialogs, and leaves the panel
     * when the page closes its window.
     */
    class ChromeClientHandler extends WebChromeClient {
        private ChromeClientHandler() {
        }

        @Override
        public void onCloseWindow(WebView view) {
            ActivityRouter.clearHistory(null);
        }

        /**
         * Returning true tells the WebView the alert is handled, so the page's script waits until
         * result.confirm() is called. The dialog is not cancelable, which leaves OK as the only
         * way to release it.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog1, int which) {
                    result.confirm();
                }
            })
            .setCancelable(false).create();
            dialog.show();
            return true;                
        }
 
        /**
         * OK maps to confirm and the neutral Cancel button to cancel. The dialog cannot be
         * dismissed by back or by touching outside, so exactly one button always resolves the
         * JsResult.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage(message);            
            dialog.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener()  
            {  
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            dialog.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()   
            {  
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }  
            });
            dialog.setCancelable(false);
            AlertDialog d = dialog.show();
            d.setCanceledOnTouchOutside(false);
            return true;
         }
    
        /**
         * Any value from 0 to 99 shows the bar; 100 or anything outside that range hides it.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // progress表示加载进度，值为整形数，范围从0-99，0表示才开始加载，100表示已经加载完毕了。可以通过newProgress，做显示进度条等等
            if (newProgress >= 0 && newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Intercepts navigation to marker URLs. Each branch that handles a command returns true, so
     * the WebView never loads the marker URL itself.
     */
    class ViewClientHandler extends WebViewClient {
        private ViewClientHandler() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checked before any command match, so even a URL that is passed on to the WebView can
            // set the flag.
            orderUsed = (url.indexOf(ORDER_SN_USED_PARAM) != -1) ?
                        true : orderUsed;
            
//--------------------------------------------------------------
// QueryConsumeRecord
//--------------------------------------------------------------          
            if (url.indexOf(ConfigConstants.blankUrl + "QueryConsumeRecord") != -1) {
                ActivityRouter.popCategory(1107, null);
                return true;
            } 

//--------------------------------------------------------------
// QueryCreditRecord
//--------------------------------------------------------------             
            else if (url.indexOf(ConfigConstants.blankUrl + "QueryCreditRecord") != -1) {
                ActivityRouter.popCategory(1112, null);
                return true;
            }

//--------------------------------------------------------------
// BackToClient
//--------------------------------------------------------------             
            else if (url.indexOf(ConfigConstants.blankUrl + "BackToClient") != -1) {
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

//--------------------------------------------------------------
// SmsSend
//--------------------------------------------------------------                
            else if (url.indexOf(ConfigConstants.blankUrl + "SmsSend") != -1) {
                // Each &-separated segment is split on its key, and the text after it is decoded.
                // For example, a segment "SmsSend?SPNo=123" yields SPNo "123", and "Text=a%20b"
                // yields Text "a b". A segment is tested for Text= first, then SPNo=, then
                // ReturnUrl=.
                String[] ss = url.split("&");

                params.clear();
                for (String s : ss) {
                    if (s.indexOf("Text=") != -1) {
                        String[] aa = s.split("Text=", -1);
                        params.put("Text", URLDecoder.decode(aa[1]));
                    } else if (s.indexOf("SPNo=") != -1) {
                        String[] aa = s.split("SPNo=", -1);
                        params.put("SPNo", URLDecoder.decode(aa[1]));
                    } else if (s.indexOf("ReturnUrl=") != -1) {
                        String[] aa = s.split("ReturnUrl=", -1);
                        params.put("ReturnUrl", URLDecoder.decode(aa[1]));
                    }
                }

                // The confirmation dialog appears only when at least one of the three keys was
                // found.
                if (!params.isEmpty()) {
                    final String spNo = params.get("SPNo");
                    final String text = params.get("Text");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setMessage(spNo + "\n" + text);
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // The receiver is registered only when the user presses OK, just before
                        // sending; Cancel sends nothing and registers nothing. handleSentResult
                        // unregisters it on the first result.
                        public void onClick(DialogInterface dialog1, int which) {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(SMS_SENT_ACTION);
                            getContext().registerReceiver(smsSentReceiver,
                                    new IntentFilter(SMS_SENT_ACTION));

                            sendSms(getContext(), spNo, text);
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, null);
                    dialog.setCancelable(false);
                    AlertDialog d = dialog.show();
                    d.setCanceledOnTouchOutside(false);
                }
                return true;
            }
            
//--------------------------------------------------------------
// DownApp
//--------------------------------------------------------------                            
            else if (url.indexOf(ConfigConstants.blankUrl + "DownApp") != -1) {
                // The value returned by DownloadDialog.show decides whether the WebView goes on to
                // load the URL itself.
                DownloadDialog downDialog = new DownloadDialog();
                boolean rc = downDialog.show(WebPayContent.this, getContext(), url);
                return rc;
            }

//--------------------------------------------------------------
// CallPhone
//--------------------------------------------------------------                            
            else if (url.indexOf(ConfigConstants.blankUrl + "CallPhone") != -1) {
                // Takes the first segment containing PhoneNo=. If none is present, nothing is
                // dialed, but the URL is still consumed.
                String phone = null;
                String[] ss = url.split("&");
                for (String s : ss) {
                    if (s.indexOf("PhoneNo=") != -1) {
                        String[] aa = s.split("PhoneNo=", -1);
                        phone = URLDecoder.decode(aa[1]);
                        
                        break;
                    }
                }
        
                if (phone != null) {
                String uri = "tel://" + phone;
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                
                    // A failure to start the dialer is swallowed, so the page stays as it is.
                    try {
                        ActivityRouter.getActivity().startActivity(intent);
                    } catch (Exception e) {
                    } 
                }
                
                return true;
            }
            
//--------------------------------------------------------------
// CallAlipayOfExpressWay
//--------------------------------------------------------------
            else if (url.indexOf(ConfigConstants.blankUrl + "CallAlipayOfExpressWay") != -1) {
                AlipayHelper.getInstance(getContext()).handleCallback(webView, url);
                
                return true;
            }

            // Any URL without a known marker gets the default handling, and the WebView loads it
            // normally.
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        /**
         * Replaces everything in this frame, including the WebView, with the error layout, then
         * shows the WebView's error description in it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            removeAllViews();
            View view1 = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.nd2_web_loaderror, null);
            addView(view1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            ((TextView)findViewById(AppResources.WidgetIds.nd2_web_errorcode)).setText(description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Cancelling stops loading of any page whose certificate fails validation.
            handler.cancel();
        }
                
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /**
         * At every page start, if VirtualPayState has a pending entry for key 2, pending state
         * -24003 is added for that key.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            if (VirtualPayState.hasPending(2)) {
                VirtualPayState.addPending(2, -24003);
            }
        }           
    };

    /**
     * The same action is attached to the PendingIntent built in sendSms and checked by
     * smsSentReceiver.
     */
    public static final String SMS_SENT_ACTION = "com.android.sms.ndsns.MESSAGE_SENT";
    /**
     * Receives the sent-status broadcast for an SMS started from the SmsSend dialog.
     */
    private BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) { 
            if (intent.getAction().equals(SMS_SENT_ACTION)) {
                handleSentAction(intent, context);
            }
        }

        private void handleSentAction(Intent intent, Context outerContext) {
            final String action = intent.getAction();
            if (SMS_SENT_ACTION.equals(action)) {
                handleSentResult(intent, outerContext);
            }
        }
        
        // getResultCode returns the status that SmsManager set on the sent PendingIntent.
        // Unregistering first ties each registration to one result. On RESULT_OK the page goes to
        // ReturnUrl, resolved against baseUrl; both failure branches show the same toast.
        private void handleSentResult(Intent intent, Context context) {
            int success = getResultCode();
            context.unregisterReceiver(smsSentReceiver);
            if (success == Activity.RESULT_OK) {
                if (params.get("ReturnUrl") != null && webViewClient != null) {
                    webView.loadUrl(resolveUrl(baseUrl, params.get("ReturnUrl")));
                }
                
                if (reportOnSuccess) {
                    VirtualPayState.addPending(2, -6004);
                }
            } else if ((success != SmsManager.RESULT_ERROR_RADIO_OFF) &&
                       (success != SmsManager.RESULT_ERROR_NO_SERVICE)) {
                ToastHelper.showToast(context,
                        context.getString(AppResources.StringIds.nd2_sms_send_failed));
            } else {
                ToastHelper.showToast(context,
                        context.getString(AppResources.StringIds.nd2_sms_send_failed));
            }
        }
    };

    /**
     * 解析相对url到绝对url
     * @return 如果reference是绝对url，直接返回这个url； 否则返回一个绝对url
     */
    private String resolveUrl(String baseUrl, String reference) {
        if (reference == null || reference.length() == 0) {
            return reference;
        }

        if (reference.startsWith("http://") || reference.startsWith("https://")) {
            return reference;
        }

        if (reference.charAt(0) == '/') {
            // Takes the scheme from the text before "//" and the host from the first path part
            // after it; a base without an http or https scheme leaves the reference as it is.
            if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
                String[] sss = baseUrl.split("//");
                String[] ss = sss[1].split("/");
                return sss[0] + "//" + ss[0] + "/" + reference;

            } else {
                return reference;
            }

        } else {
            int i = baseUrl.lastIndexOf('/');
            if ((i >= 1) && (baseUrl.charAt(i - 1) == '/')) {
                return baseUrl + '/' + reference;

            } else {
                return baseUrl.substring(0, i + 1) + reference;
            }
        }
    }
    
    /**
     * Splits the text into SMS-sized parts and attaches a single sent PendingIntent, with request
     * code 0 and flags 0, that broadcasts SMS_SENT_ACTION. The empty delivery list means no
     * delivery reports are requested.
     */
    public void sendSms(Context context, String dstscaddr, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messages = smsManager.divideMessage(text);

        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(1);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(1);
        int requestDR = 0;

        PendingIntent sendIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(SMS_SENT_ACTION), requestDR);
        sentIntents.add(sendIntent);

        smsManager.sendMultipartTextMessage(
                dstscaddr, null, messages, sentIntents, deliveryIntents);
    }
    
    /**
     * Session cookies are removed before posting. Redirects are turned off, so a 3xx response
     * reaches onPostExecute instead of being followed by HttpClient.
     */
    private void postData(String url, byte[] postData) {
        progressBar.setVisibility(View.VISIBLE);
                
        clearCookies();
        
        HttpParams params = new BasicHttpParams();

        HttpClientParams.setRedirecting(params, false);
        DefaultHttpClient httpclient = new DefaultHttpClient(params);
        HttpPost httppost = new HttpPost(url);
        ByteArrayEntity entity = new ByteArrayEntity(postData);
        httppost.setEntity(entity);
        httppost.addHeader("Content-type", "text/html");
        httppost.addHeader("Connection", "Close");
        requestTask = new AsyncTask() {
            private DefaultHttpClient httpClient;

            // Runs off the UI thread. Any protocol or I/O failure yields null, and the connection
            // manager is shut down in every case once execute returns.
            @Override
            protected Object doInBackground(Object... objects) {
                HttpPost httpPost = (HttpPost)objects[0];
                httpClient = (DefaultHttpClient)objects[1];

                HttpResponse response = null;
                try {
                    response = httpClient.execute(httpPost);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    response = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    response = null;
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                HttpResponse response = (HttpResponse)result;

                // A null response, meaning the request failed, ends here without touching the
                // WebView.
                if(null == response) {
                    return;
                }

                int statusCode = response.getStatusLine().getStatusCode();
                
                // Cookies are copied before the redirect check, so a GET issued by the WebView
                // carries the cookies the POST response set.
                syncCookies(httpClient);
                
                // Only the first digit of the status code is tested. For example, 302 becomes
                // "302", starts with '3', and the first Location header is loaded in the WebView
                // with a GET. Without a Location header the body is shown instead.
                String sTemp = String.valueOf(statusCode);
                if (sTemp.length() > 1) {
                    char c = sTemp.charAt(0);
                    if (c == '3') {
                        // 重定向, 获取location, 使用get重新获取
                        String locationURL = null;
                        Header[] locations = response.getHeaders("location");
                        if (locations != null && locations.length > 0) {
                            locationURL = locations[0].getValue();
                        }

                        if (locationURL != null) {
                            StringBuilder url1 = new StringBuilder();
                            // A Location that does not start with "http" is treated as relative
                            // and resolved against baseUrl.
                            if (locationURL.indexOf("http") != 0 && locationURL.indexOf("https") != 0) {
                                url1.append(resolveUrl(baseUrl, locationURL));
                            } else {
                                url1.append(locationURL);
                            }
                            webView.loadUrl(url1.toString());
                            return;
                        }
                    }
                }
                showResponse(response);
            }
        }.execute(httppost, httpclient);
    }

    /**
     * Passing true allows the running background call to be interrupted. Clearing the field makes
     * repeated calls do nothing.
     */
    private void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
            requestTask = null;
        }
    }

    /**
     * Removes only session cookies from the WebView cookie store; persistent cookies remain.
     */
    private void clearCookies() {
        CookieSyncManager.createInstance(getContext());
        CookieManager.getInstance().removeSessionCookie();
    }

    /**
     * Copies each HttpClient cookie into the WebView cookie store, keyed by domain followed by
     * path; for example, domain ".h" with path "/" gives ".h/". Only name=value is passed on.
     * Returns false when there are no cookies.
     */
    private boolean syncCookies(DefaultHttpClient httpclient) {
        List<Cookie> cookies = httpclient.getCookieStore().getCookies();
        if (cookies.size() <= 0) {
            return false;
        }
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie cookie = cookies.get(i);
            String LCookie = cookie.getDomain() + cookie.getPath();
            cookieManager.setCookie(LCookie, cookie.getName()+"="+cookie.getValue());
        }
        return true;
    }
    
    /**
     * Reads the body line by line with the platform default charset and ends each line with CRLF.
     * An I/O error during reading still loads the part read so far. Loading with baseUrl makes
     * relative links in the body resolve against the payment page.
     */
    private void showResponse(HttpResponse response) {
        InputStream is = null;
        try {
            HttpEntity entity = response.getEntity();

            is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is));
            StringBuilder result = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    result.append(line + "\r\n");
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

            String resultString = result.toString();
            if (webView != null) {
                webView.loadDataWithBaseURL(baseUrl, resultString, "text/html", "utf-8", null);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
            is = null;
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }
    }
    
    /**
     * Static entry point: passes the serial under the key OrderSerial in ContentParams 5001 to
     * category 1114.
     */
    public static void notifyOrderSerial(String serial) {
        ContentParams params = new ContentParams(5001);
        params.putExtra("OrderSerial", serial);
        ActivityRouter.popCategory(1114, params);
    }
    
    /**
     * Static entry point: starts category 1114 through ActivityRouter with callback code -1 and no
     * parameters.
     */
    public static void notifyPayClosed(Context context) {                
        ActivityRouter.startViewWithCallback(context, -1, 1114, null);
    }
    

    /**
     * Only param 1 stops smsHelper; the next updateContent with position true starts it again.
     */
    @Override
    public void onInvisible(int param) {
        if (1 == param) {
            smsHelper.stop();
        }
    }
    
    /**
     * Callback from smsHelper. A non-null URL is loaded into the WebView, and null is ignored.
     */
    public void onResult(String url) {
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
