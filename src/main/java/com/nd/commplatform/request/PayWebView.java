/*
 * Hosts the web payment page in a WebView and connects it to the phone. sendOrderSerial stores the
 * order under params id 9001 and opens category 1122. On a changed refresh, updateContent reads
 * and unregisters those params, installs the download, page and chrome clients, posts the order as
 * an encrypted JSON body to the pay URL and starts the status poller. PayWebViewClient catches
 * URLs that contain ConfigConstants.blankUrl plus a command name and turns them into navigation, a
 * confirmed SMS send, a download dialog, a phone call or an Alipay callback. The orderSnUsed flag,
 * set once any URL carries OrderSnUsed=, decides where Back and BackToClient lead.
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
import android.webkit.WebSettings;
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

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PayWebView extends NdFrameInnerContent implements IntentHandler.PayResultListener, NdFrameInnerContent.OnInvisibleListener {

    /**
     * Action of the PendingIntent handed to the SMS manager; smsSentReceiver acts only on intents
     * with this action.
     */
    public static final String SMS_SENT_ACTION = "com.android.sms.ndsns.MESSAGE_SENT";

    /**
     * Once any URL checked in shouldOverrideUrlLoading contains this text, orderSnUsed stays true
     * for the life of the view.
     */
    private static final String ORDER_SN_USED_PARAM = "OrderSnUsed=";

    private String payUrl;

    private WebView webView;

    private ProgressBar progressBar;

    private WebViewClient webViewClient;

    /**
     * Started at the end of updateContent with this view as its listener, and stopped by
     * onInvisible with type 1; onResult loads the non-null URLs it reports.
     */
    private IntentHandler statusPoller;

    private int retryCount;

    private boolean orderSnUsed;

    /**
     * When true, a successful SMS send also adds pending state -6004 under key 2.
     */
    private boolean notifyOnReturn = false;

    /**
     * Filled from an SmsSend URL under the keys Text, SPNo and ReturnUrl, and cleared before each
     * parse so values from an earlier request do not carry over.
     */
    private HashMap<String, String> smsParams = new HashMap<String, String>();

    private AsyncTask loadTask;

    /**
     * Registered just before each send in the SMS dialog; it unregisters itself on its first
     * matching result, so one registration covers one send.
     */
    private BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SMS_SENT_ACTION)) {
                checkSentAction(intent, context);
            }
        }

        private void checkSentAction(Intent intent, Context context) {
            if (SMS_SENT_ACTION.equals(intent.getAction())) {
                handleSendResult(intent, context);
            }
        }

        private void handleSendResult(Intent intent, Context context) {
            // getResultCode reads the code the SMS manager set on the sent broadcast;
            // Activity.RESULT_OK means the message went out.
            int resultCode = getResultCode();
            context.unregisterReceiver(smsSentReceiver);


            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The webViewClient check means the reload happens only after updateContent
                    // has installed the page client. ReturnUrl is resolved against payUrl, so a
                    // relative path works too.
                    if (smsParams.get("ReturnUrl") != null && webViewClient != null) {
                        webView.loadUrl(resolveUrl(payUrl, smsParams.get("ReturnUrl")));
                    }
                    if (notifyOnReturn) {
                        VirtualPayState.addPending(2, -6004);// SMS SEND SUCCEEED
                    }
                    break;
                // Every result other than RESULT_OK, radio off included, ends in the same failure
                // toast.
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case 4:
                default:
                    ToastHelper.showToast(context, context.getString(AppResources.StringIds.smsSendFailed));  // SMS SEND FAILED
                    break;
            }
        }

    };

    /**
     * Stores the order in params id 9001, which updateContent reads on its next changed refresh.
     * moneyValue goes in as productCount, and a null description becomes an empty string, so the
     * later String cast and the JSON field always get a String.
     */
    public static final void sendOrderSerial(String cooOrderSerial, int moneyValue, String payDescription,
            Context context) {
        ContentParams params = new ContentParams(9001);
        params.putExtra("cooOrderSerial", cooOrderSerial);
        params.putExtra("productCount", Integer.valueOf(moneyValue));
        params.putExtra("payDescription", payDescription == null ? "" : payDescription);

        ActivityRouter.startViewWithCallback(context, -1, 1122, params);

    }

    public PayWebView(Context context) {
        super(context);
        orderSnUsed = false;
        notifyOnReturn = false;
        // The poller is created here but not started; updateContent starts it once the page has
        // been posted.
        this.statusPoller = new IntentHandler(context);
    }

    @Override
    protected void setupView() {
        super.refreshPending = false;
        super.focused = false;
        super.secondaryTitle = null;
        super.hasTitle = false;
        super.name = null;
        super.clickListener = null;
        super.allowBack = false;
        super.scrollable = false;
    }


    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(AppResources.Layout.payWebView, null);
    }


    @Override
    protected void bindView(View view) {
        progressBar = (ProgressBar) view.findViewById(AppResources.Id.payWebProgress);

        LinearLayout webViewPanel = (LinearLayout) findViewById(AppResources.Id.payWebContainer);

        webView = new WebView(getContext());
        webView.setScrollBarStyle(0);
        // Colour 0x00000000 is fully transparent, so whatever lies behind the page shows through.
        webView.setBackgroundColor(0x00000000);
        webView.setVerticalScrollBarEnabled(true);
        WebSettings settings = webView.getSettings();
        // JavaScript alerts and confirms from the page are shown as native dialogs through
        // PayChromeClient.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NORMAL);

        // The WebView is built in code and added to the container so that it fills it.
        webViewPanel.addView(webView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }


    @Override
    protected void updateContent(boolean changed, int changeType) {

        // Focus is requested on every refresh, changed or not, so key input goes to the page.
        if (webView != null) {
            webView.requestFocus();
        }

        // This extra is removed on every refresh, even an unchanged one, before the changed check.
        ActivityRouter.getIntent2().removeExtra("ND2Bean91ManageView_smsValueParam");

        if (!changed) {
            return;
        }

        // A changed refresh needs the params that sendOrderSerial stores under 9001; the reads
        // below assume they exist and that productCount is an Integer.
        ContentParams params = ActivityRouter.getCallback(9001);

        String cooOrderSerial = (String) params.getExtra("cooOrderSerial");
        int productCount = ((Integer) params.getExtra("productCount")).intValue();
        String payDescription = (String) params.getExtra("payDescription");
        // The params are unregistered straight after reading, so a later changed refresh needs a
        // new sendOrderSerial call.
        ActivityRouter.unregisterCallback(params);

        payUrl = ServiceClient.getInstance().getPayUrl(getContext());
        
        // Downloads are not handled in the page: the URL is handed to whichever activity can view
        // it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                PayWebView.this.webView.getContext().startActivity(intent);
            }
        });

        // Kept in a field because the SMS receiver reloads ReturnUrl only when this client is set.
        webViewClient = new PayWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new PayChromeClient());

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("CooOrderSerial", cooOrderSerial);
            jsonObj.put("ProductCount", productCount);
            jsonObj.put("PayDescription", payDescription);

            // The body is JSON with CooOrderSerial, ProductCount and PayDescription, turned into
            // UTF-8 bytes and passed through encryptPayload; postUrl sends the result as the POST
            // body to payUrl.
            RequestPacketBuilder builder = new RequestPacketBuilder((byte) 2, (short) -1, getContext());
            byte[] content = builder.encryptPayload(jsonObj.toString().getBytes("utf-8"));
            
            webView.postUrl(payUrl, content);
        } catch (Exception e) {
            // A failure while building or encrypting is only printed and the page is not loaded,
            // yet the poller below still starts.
            e.printStackTrace();
        }

        // add OnInvisibleListener
        setInvisibleListener(this);
        // The poller reports through onResult, which loads each non-null URL it returns.
        statusPoller.setCallback(this);
        statusPoller.start();

    }

    /**
     * Back never moves back through the WebView's own history and is always consumed. With
     * orderSnUsed set, history is cleared if a pay after recharge is pending and the host resumes
     * otherwise; without it, history is cleared. BackToClient follows the same rule.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (this.orderSnUsed) {
                    if (PayAfterRechargeState.hasPendingPay()) {
                        ActivityRouter.clearHistory(null);
                    } else {
                        ActivityRouter.resumeHost();
                    }
                } else {
                    ActivityRouter.clearHistory(null);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Null, empty and absolute http or https targets come back unchanged. A target starting with
     * '/' keeps the scheme and host of an http or https base; any other target replaces the part
     * of base after its last '/'.
     */
    private String resolveUrl(String base, String target) {
        if (target == null || target.length() == 0) {
            return target;
        }

        if (!target.startsWith("http://") && !target.startsWith("https://")) {
            if (target.charAt(0) == '/') {
                if (base.startsWith("http://") || base.startsWith("https://")) {
                    String[] b = base.split("//");
                    String[] bb = b[1].split("/");

                    target = b[0] + "//" + bb[0] + "/" + target;
                }
            } else {
                int idx = base.lastIndexOf('/');
                if (idx >= 1 && base.charAt(idx - 1) == '/') {
                    target = base + '/' + target;
                } else {
                    target = base.substring(0, idx + 1) + target;
                }
            }
        }

        return target;
    }

    /**
     * divideMessage splits long text into parts that are sent as one multipart message. The
     * delivery list stays empty, so no delivery reports are asked for.
     */
    public void sendSms(Context context, String phoneNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> outMsgs = smsManager.divideMessage(message);

        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(1);
        ArrayList<PendingIntent> deliverablePendingIntents = new ArrayList<PendingIntent>(1);
        // The sent broadcast carries SMS_SENT_ACTION, which is what smsSentReceiver listens for.
        deliverablePendingIntents.add(PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_ACTION), 0));

        smsManager.sendMultipartTextMessage(phoneNumber, null, outMsgs, deliverablePendingIntents, deliveryIntents);

    }

    /**
     * Stores the order serial under params id 5001 and pops category 1114 with it.
     */
    public static void openPayView(String cooOrderSerial) {
        ContentParams params = new ContentParams(5001);
        params.putExtra("OrderSerial", cooOrderSerial);
        ActivityRouter.popCategory(1114, params);
    }

    /**
     * Starts category 1114 from the given context, with no params.
     */
    public static void openPayView(Context context) {
        ActivityRouter.startViewWithCallback(context, -1, 1114, null);
    }

    /**
     * Only type 1 stops the poller; any other type leaves it running.
     */
    @Override
    public void onInvisible(int type) {
        if (1 == type) {
            statusPoller.stop();
        }
    }

    public void onResult(String url) {
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Handles page errors and SSL errors, and turns command URLs into app actions.
     */
    class PayWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The whole content of this view is replaced by the error layout showing the
            // description, so the WebView leaves the screen.
            super.onReceivedError(view, errorCode, description, failingUrl);

            removeAllViews();
            addView(LayoutInflater.from(getContext()).inflate(AppResources.Layout.webLoadError, null),
                    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            ((TextView) findViewById(AppResources.Id.webLoadErrorText)).setText(description);
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load instead of going on.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The flag can only be turned on here, never turned off.
            orderSnUsed = url.indexOf(ORDER_SN_USED_PARAM) != -1 ? true : orderSnUsed;

            // Commands match as substrings anywhere in the URL, and the branches are tried in
            // order, so the first match wins. Returning true stops the WebView from loading the
            // command URL itself.
            if (url.indexOf(ConfigConstants.blankUrl + "QueryConsumeRecord") != -1) {
                ActivityRouter.popCategory(1107, null);
                return true;
            } else if (url.indexOf(ConfigConstants.blankUrl + "QueryCreditRecord") != -1) {
                ActivityRouter.popCategory(1112, null);
                return true;
            } else if (url.indexOf(ConfigConstants.blankUrl + "BackToClient") != -1) {
                if (PayWebView.this.orderSnUsed) {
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
                // Each part split on '&' is matched by its key, and only the text after the key is
                // kept and URL-decoded: "...SmsSend?SPNo=10&Text=a%20b" gives SPNo "10" and Text
                // "a b".
                String[] params = url.split("&");
                smsParams.clear();

                for (String param : params) {
                    String[] kv;

                    if (param.indexOf("Text=") != -1) {
                        kv = param.split("Text=", -1);
                        smsParams.put("Text", URLDecoder.decode(kv[1]));
                    } else if (param.indexOf("SPNo=") != -1) {
                        kv = param.split("SPNo=", -1);
                        smsParams.put("SPNo", URLDecoder.decode(kv[1]));
                    } else if (param.indexOf("ReturnUrl=") != -1) {
                        kv = param.split("ReturnUrl=", -1);
                        smsParams.put("ReturnUrl", URLDecoder.decode(kv[1]));
                    }
                }

                // The dialog appears as soon as any key was found, with the number as title and
                // the text as message; the SMS goes out only when the user confirms.
                if (!smsParams.isEmpty()) {
                    IntentFilter sendSmsIntentFilter = new IntentFilter();
                    sendSmsIntentFilter.addAction(SMS_SENT_ACTION);
                    final String spNo = smsParams.get("SPNo");
                    final String smsText = smsParams.get("Text");
                    AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                    b.setTitle(spNo);
                    b.setMessage(smsText);
                    b.setPositiveButton(17039370, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The receiver is registered just before sending so that it catches
                            // this send's result and then unregisters itself.
                            getContext().registerReceiver(smsSentReceiver, new IntentFilter(SMS_SENT_ACTION));
                            sendSms(getContext(), spNo, smsText);
                        }
                    });
                    b.setNegativeButton(17039360, null);
                    // The dialog cannot be closed with Back or by touching outside it; the user
                    // has to press a button.
                    b.setCancelable(false);
                    AlertDialog d = b.show();
                    d.setCanceledOnTouchOutside(false);
                }
                return true;

            } else if (url.indexOf(ConfigConstants.blankUrl + "DownApp") != -1) {
                // The download dialog's return value decides whether the WebView skips loading
                // this URL.
                return new DownloadDialog().show(PayWebView.this, getContext(), url);
            } else if (url.indexOf(ConfigConstants.blankUrl + "CallPhone") != -1) {
                String[] params = url.split("&");
                String phone = null;

                for (String param : params) {
                    if (param.indexOf("PhoneNo=") != -1) {
                        phone = URLDecoder.decode(param.split("PhoneNo=", -1)[1]);
                        break;
                    }
                }

                if (phone != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel://" + phone));
                    // A failure to start the dialer is swallowed, and the URL still counts as
                    // handled.
                    try {
                        ActivityRouter.getActivity().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                return true;
            } else if (url.indexOf(ConfigConstants.blankUrl + "CallAlipayOfExpressWay") != -1) {
                AlipayHelper.getInstance(getContext()).handleCallback(webView, url);
                return true;
            } else {
                // Any other URL gets the default handling, so the WebView loads it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // While key 2 has a pending state, every page start adds -24003 under that key.
            if (VirtualPayState.hasPending(2)) {
                VirtualPayState.addPending(2, -24003);
            }
        }
    }

    /**
     * Turns page script dialogs into native dialogs and drives the progress bar.
     */
    class PayChromeClient extends WebChromeClient {

        public void onCloseWindow(WebView window) {
            // A window close from script clears the view history.
            ActivityRouter.clearHistory(null);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The alert can only be closed with its button, which calls confirm and lets the page
            // script go on.
            AlertDialog.Builder b = new AlertDialog.Builder(getContext()).setMessage(message)
                    .setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setCancelable(false);
            AlertDialog d = b.show();
            d.setCanceledOnTouchOutside(false);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The positive button confirms and the neutral one cancels; since the dialog cannot be
            // dismissed otherwise, the script waits until one is pressed.
            final AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setMessage(message);
            b.setPositiveButton(17039370, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();

                }
            });
            b.setNeutralButton(17039360, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            b.setCancelable(false);
            final AlertDialog d = b.show();
            d.setCanceledOnTouchOutside(false);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar shows for values 0 to 99 and hides from 100: 45 shows it, 100 hides it.
            if (newProgress >= 0 && newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels with interruption and clears the field, so a second call does nothing.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Only session cookies are removed from the WebView's cookie manager; persistent ones stay.
     */
    private void clearCookies() {
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
    }

    /**
     * Copies each cookie of the Apache client into the WebView's cookie manager, keyed by domain
     * plus path and set as name=value only. With an empty store it returns false and leaves the
     * manager untouched.
     */
    private boolean syncCookies(DefaultHttpClient httpClient) {
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (cookies.size() <= 0) {
            return false;
        }
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie cookie = cookies.get(i);
            String domain_path = cookie.getDomain() + cookie.getPath();
            String cookieString = cookie.getName() + "=" + cookie.getValue();
            cookieManager.setCookie(domain_path, cookieString);
        }
        return true;
    }

    /**
     * Reads the whole body line by line and joins the lines with CRLF, then shows it as HTML with
     * payUrl as the base so relative links resolve against it. A read error keeps the lines read
     * so far, and the stream is closed in finally.
     */
    private void loadResponseBody(HttpResponse response) {
        InputStream in;
        try {
            in = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    total.append(line + "\r\n");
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

            String toLoad = total.toString();
            if (webView != null) {
                webView.loadDataWithBaseURL(payUrl, toLoad, "text/html", "utf-8", null);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
