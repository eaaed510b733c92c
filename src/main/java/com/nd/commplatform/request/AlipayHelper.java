/*
 * Handles payment instructions from a WebView page, which arrive as a URL whose query string
 * carries them. handleCallback parses that query. An availability check either runs a page
 * JavaScript function when the payment app package is installed or shows an error dialog. A pay
 * request starts a PayRequest and shows a progress dialog until jsHandler receives message 1 and
 * runs the page's completion function in the saved WebView. The helper is a singleton whose
 * context is replaced on every getInstance call, and its dialog, context and WebView fields are
 * shared across these steps.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayHelper {
    private static AlipayHelper instance;
    private ProgressDialog progressDialog = null;
    private Context context;
    private WebView webView;

    /**
     * Takes an update URL string from msg.obj, closes the progress dialog and offers that URL in
     * the update dialog.
     */
    private Handler callbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            String url = (String) msg.obj;
            showUpdateDialog(context, url);
        }

    };

    /**
     * For message code 1, msg.obj holds the page callback name; the handler closes the progress
     * dialog and runs that function in the WebView saved by handleCallback. Other codes are
     * ignored.
     */
    private Handler jsHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        dismissProgress();
                        String callback = (String) msg.obj;
                        // The name is concatenated into a javascript: URL, so it must pass
                        // isCallbackName. JavaScript is switched on before the script URL is
                        // loaded.
                        if (webView != null && isCallbackName(callback)) {
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.loadUrl("javascript:{" + callback + "()};");
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private AlipayHelper(Context context) {
        this.context = context;
    }

    /**
     * Keeps one instance but overwrites its context with the caller's each time, so dialogs and
     * package checks use the most recent context.
     */
    public static synchronized AlipayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AlipayHelper(context);
        }
        instance.context = context;

        return instance;
    }

    /**
     * Example: a query of availablecallbackfun=onReady&ispaycheck=1 runs onReady() if the package
     * is installed and otherwise shows the not-installed error. A query of
     * callparam=abc&opencallbackfun=onPaid starts a payment instead. The availability key takes
     * priority over the payment keys, and a URL with neither does nothing.
     */
    public void handleCallback(WebView webView, String url) {
        Log2.logInfo(url);

        Map<String, String> queryMap = this.parseQuery(url);

        String isPaycheck = queryMap.get("ispaycheck");
        String callParam = queryMap.get("callparam");
        String availableCallbackFun = queryMap.get("availablecallbackfun");
        String callbackFun = queryMap.get("opencallbackfun");

        if (!TextUtils.isEmpty(availableCallbackFun)) {
            if (this.isAlipayInstalled()) {
                if (webView != null && isCallbackName(availableCallbackFun)) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl("javascript:{" + availableCallbackFun + "()};");
                }
            } else {
                // Without ispaycheck, a missing package is silently ignored.
                if (!TextUtils.isEmpty(isPaycheck)) {
                    this.showErrorDialog(context,
                            context.getString(ResourceIds.StringIds.ALIPAY_NOT_INSTALLED));
                }
            }
        } else if (!TextUtils.isEmpty(callParam) && !TextUtils.isEmpty(callbackFun)) {
            // Saved so that jsHandler can run the completion callback in this WebView later.
            this.webView = webView;

            PayRequest payReq = new PayRequest();
            // The progress dialog is shown only when start returns true. The old dialog is
            // dismissed first, so a new one is built on the current context.
            boolean result = payReq.start(callParam, this.jsHandler, callbackFun, 1, context);
            if (result) {
                this.dismissProgress();
                this.showProgress(context, null,
                        context.getText(ResourceIds.StringIds.PROGRESS_MESSAGE), false);
            }
        }
    }

    /**
     * Accepts only dot-separated identifiers such as app.onPaid. Each part must be non-empty, must
     * not start with a digit, and may contain only letters, digits, _ or $. Rejected examples:
     * 1pay, a..b, pay().
     */
    private static boolean isCallbackName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so a name ending in a dot yields an empty last
        // part and fails.
        for (String part : name.split("\\.", -1)) {
            if (part.length() == 0 || Character.isDigit(part.charAt(0))) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes everything after the first ?, or the whole string if there is none, and splits it on &
     * and then on =. Only pieces that split into exactly two parts are kept, so a= and a=b=c are
     * dropped. A repeated key keeps its last value, and keys and values are URL-decoded.
     */
    private Map<String, String> parseQuery(String querystr) {
        Map<String, String> map = new HashMap<String, String>();
        int begin = querystr.indexOf("?");
        querystr = querystr.substring(begin + 1);

        String[] params = querystr.split("&");
        for (int i = 0; i < params.length; i++) {
            String[] kv = params[i].split("=");
            if (kv.length == 2) {
                map.put(URLDecoder.decode(kv[0]), URLDecoder.decode(kv[1]));
            }
        }

        return map;
    }

    /**
     * Walks every installed package and compares its name with the payment app's package name,
     * ignoring case; returns true on the first match.
     */
    private boolean isAlipayInstalled() {
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> pkgList = manager.getInstalledPackages(0);
        for (int i = 0; i < pkgList.size(); i++) {
            PackageInfo pI = pkgList.get(i);
            String pName = pI.packageName;

            if (pName.equalsIgnoreCase("com.alipay.android.app")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts a JSON update request and returns the updateUrl field of the reply. A JSON error while
     * building the request or parsing the reply is logged and gives null.
     */
    private String fetchUpdateUrl() {
        String result = null;

        try {
            JSONObject inJson = new JSONObject();
            inJson.put("action", "update");

            JSONObject dataJson = new JSONObject();
            dataJson.put("platform", "android");
            dataJson.put("version", "1.0.0");
            dataJson.put("partner", "");

            inJson.put("data", dataJson);

            HttpClient httpClient = new HttpClient(this.context);

            String message;
            synchronized (httpClient) {
                message = httpClient.post(inJson.toString(), "https://msp.alipay.com/x.htm");
            }
            JSONObject json = new JSONObject(message);
            result = json.getString("updateUrl");

        } catch (JSONException e) {
            Log2.logErrorThrowable(e);
        }

        return result;

    }

    /**
     * Reuses the existing dialog if there is one, so ctx only matters when a new dialog is
     * created. The dialog cannot be cancelled by the user, and a failing show is only logged.
     */
    private void showProgress(Context ctx, CharSequence title, CharSequence message,
            boolean indeterminate) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(ctx);
        }

        this.progressDialog.setTitle(title);
        this.progressDialog.setMessage(message);
        this.progressDialog.setIndeterminate(indeterminate);
        this.progressDialog.setCancelable(false);
        try {
            this.progressDialog.show();
        } catch (Exception e) {
            Log2.logErrorThrowable(e);
        }

    }

    /**
     * Clearing the field makes the next showProgress build a new dialog.
     */
    private void dismissProgress() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * OK opens the URL with an ACTION_VIEW intent when the URL is non-empty; Cancel just closes
     * the dialog.
     */
    private void showUpdateDialog(final Context context, final String url) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ResourceIds.DrawableIds.ICON);
        builder.setTitle(context.getResources().getString(ResourceIds.StringIds.UPDATE_TITLE));
        builder.setMessage(context.getResources().getString(ResourceIds.StringIds.UPDATE_MESSAGE));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(url)) {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(mIntent);
                }

            }
        });

        builder.setNegativeButton(context.getResources().getString(android.R.string.cancel), null);
        builder.show();
    }

    private void showErrorDialog(Context ctx, String string) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setIcon(ResourceIds.DrawableIds.ICON);
        builder.setTitle(ResourceIds.StringIds.ERROR_TITLE);
        builder.setMessage(string);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // If the dialog cannot be shown, the same message is shown as a toast instead.
        try {
            builder.show();
        } catch (Exception e) {
            ToastHelper.showToast(ctx, string);
            Log2.logErrorThrowable(e);
        }

    }

}
