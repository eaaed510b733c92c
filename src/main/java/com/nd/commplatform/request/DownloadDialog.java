/*
 * Parses an ampersand-separated parameter string that describes a downloadable package, shows a
 * confirmation dialog with its name, version and size, and on confirmation passes the package to
 * ApkDownloader. show drives the flow and stores the frame content and context in fields that
 * buildSizeMessage, getNetworkType3 and startDownload later read, so those helpers rely on show
 * having run first. When the package is large and the device is not on Wi-Fi, the message gets an
 * extra mobile-network warning. Download results come back through a listener that shows a toast
 * when storage runs out.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class DownloadDialog {

    private Context context;
    private NdFrameInnerContent frameContent;

    /**
     * Default app id; it is kept whenever the parameters carry no appID or the appID value fails
     * to parse.
     */
    private int appId = -1;

    /**
     * Needed because the single-argument URLDecoder.decode used below is deprecated.
     */
    @SuppressWarnings("deprecation")
    public boolean show(NdFrameInnerContent content, Context context,
            String paramStrBuf) {
        this.frameContent = content;
        this.context = context;
        boolean sdcardMounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        // Downloads need external storage, so the method stops here with only a toast; it still
        // returns true, as it does on every path.
        if (!sdcardMounted) {
            ToastHelper.showToastByResId(this.context,
                    ResourceIds.StringIds.sdcardUnavailable);
            return true;
        }

        int appid = appId;
        String url = null;
        String strName = null;
        long packageSize = 0;
        String version = null;
        // Each piece such as "url=http%3A..." is matched by the first key it contains, and split
        // with limit -1 keeps the text after that key, so "name=Foo" yields "Foo".
        String[] split_param = paramStrBuf.split("&");
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < split_param.length; ++i) {
            String strVal = split_param[i];
            if (strVal.indexOf("name=") != -1) {
                strVal = strVal.split("name=", -1)[1];
                data.put("name", strVal);
            } else if (strVal.indexOf("url=") != -1) {
                strVal = strVal.split("url=", -1)[1];
                data.put("url", strVal);
            } else if (strVal.indexOf("package=") != -1) {
                strVal = strVal.split("package=", -1)[1];
                data.put("package", strVal);
            } else if (strVal.indexOf("appID=") != -1) {
                strVal = strVal.split("appID=", -1)[1];
                // Values that fail to parse are ignored, leaving appid at the field default and
                // packageSize at 0.
                try {
                    appid = Integer.parseInt(strVal);
                } catch (Exception e) {

                }
            } else if (strVal.indexOf("packagesize=") != -1) {
                strVal = strVal.split("packagesize=", -1)[1];
                try {
                    packageSize = Integer.parseInt(strVal);
                } catch (Exception e) {

                }
            } else if (strVal.indexOf("version=") != -1) {
                strVal = strVal.split("version=", -1)[1];
                try {
                    version = strVal;
                } catch (Exception e) {

                }
            }
        }

        strName = data.get("name");
        // Only a non-blank name is decoded; a null or blank name passes through unchanged.
        if (strName != null && !strName.trim().equals("".trim())) {
            strName = URLDecoder.decode(strName);
        }

        String rawUrl = data.get("url");
        url = rawUrl == null ? null : URLDecoder.decode(rawUrl);

        final String appName = strName;
        final String downloadUrl = url;
        final String packageName = data.get("package");
        final int downloadAppId = appid;

        // Without a decoded URL there is nothing to download, so no dialog is shown.
        if (url == null || url.trim().equals("".trim())) {
            return true;
        }

        AlertDialog.Builder makeAlertDialog = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so the user has to choose one of the two buttons.
        makeAlertDialog
                .setTitle(ResourceIds.StringIds.downloadDialogTitle)
                .setCancelable(false)
                .setPositiveButton(ResourceIds.StringIds.downloadConfirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                startDownload(downloadUrl, appName,
                                        packageName, downloadAppId);
                            }
                        })
                .setNegativeButton(ResourceIds.StringIds.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Cancel does nothing more; the button click alone closes the
                                // dialog.
                                return;
                            }
                        });

        // The text is rendered as HTML, which is why buildSizeMessage escapes the name and
        // version.
        String msssage = buildSizeMessage(appName, version, packageSize);
        makeAlertDialog.setMessage(Html.fromHtml(msssage));
        AlertDialog dialog = makeAlertDialog.show();
        dialog.setCanceledOnTouchOutside(false);
        return true;
    }

    /**
     * Picks the largest unit the size exceeds: 3145728 becomes "3MB" and 1536 becomes "1.5KB",
     * while exactly 1024 is not over the KB threshold and shows "1024B"; zero or negative sizes
     * show "--".
     */
    private String buildSizeMessage(String name, String version,
            long packageSize) {
        StringBuilder sb = new StringBuilder();
        long TFMByte = 1048576;
        long TFKByte = 1024;
        DecimalFormat df = new DecimalFormat("##.##");
        if (packageSize > TFMByte) {
            sb.append(df.format((double)packageSize / TFMByte));
            sb.append("MB");
        } else if (packageSize > TFKByte) {
            sb.append(df.format((double)packageSize / TFKByte));
            sb.append("KB");
        } else if (packageSize <= 0) {
            sb.append("--");
        } else {
            sb.append(packageSize);
            sb.append("B");
        }

        if (null == version) {
            version = "--";
        }
        version = TextUtils.htmlEncode(version);
        if (name != null) {
            name = TextUtils.htmlEncode(name);
        }

        // The warning is appended to the format string itself, so it is part of the text
        // String.format fills in, with the name, version and size as the arguments.
        StringBuilder finalMsgBuilder = new StringBuilder(context.getString(
                ResourceIds.StringIds.downloadInfoFormat));
        if (isLargeFileOnMobile(packageSize)) {

            finalMsgBuilder.append(context.getString(
                    ResourceIds.StringIds.mobileNetworkWarning));
        }
        return String.format(finalMsgBuilder.toString(), name, version,
                sb.toString());
    }

    private boolean isLargeFileOnMobile(long packageSize) {
        // The threshold is 20971520 bytes; anything other than "wifi", including "other" when
        // nothing is connected, counts as not on Wi-Fi.
        if (packageSize >= 20 * 1024 * 1024
                && !getNetworkType3().equalsIgnoreCase("wifi")) {
            return true;
        }
        return false;
    }

    // 获取网络类型3
    private String getNetworkType3() {
        // Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile data reports
        // "wifi".
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = null;
        nwInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nwInfo != null && nwInfo.isAvailable() && nwInfo.isConnected()) {
            return "wifi";
        }

        nwInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (nwInfo != null && nwInfo.isAvailable() && nwInfo.isConnected()) {

            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // Only GPRS gets its own name; every other mobile type maps to "other".
            return toNetworkName(telephonyManager.getNetworkType());
        }
        return "other";
    }

    // 网络名称
    private static String toNetworkName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            default:
                return "other";
        }
    }

    private void startDownload(String url, String info, String packageName,
            int appid) {
        // The callback value is read as a download status only when the code is 0; a status of 8
        // shows the insufficient-storage toast.
        NdCallbackListener<Integer> callbackListener = new NdCallbackListener<Integer>() {
            @Override
            public void callback(int code, Integer length) {
                switch (code) {
                    case 0:
                        int downloadCode = length;
                        if (downloadCode == 8) {
                            ToastHelper.showToastByResId(context,
                                    ResourceIds.StringIds.insufficientStorage);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // The listener is registered with the frame content before the download starts.
        frameContent.addListener(callbackListener);

        ApkDownloader.downloadApk(false, false, url, context, info, appid,
                packageName, callbackListener);
    }
}
