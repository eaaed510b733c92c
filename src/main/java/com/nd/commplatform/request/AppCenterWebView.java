/*
 * Builds the app-center page URL and wires a WebView so the page can drive the client. buildUrl
 * appends the platform, a back flag, the system version, the user id and nickname when logged in,
 * an MD5 check value, a current-app flag, the network kind and the app id to the service URL.
 * setupWebView stores the WebView and installs handlers: URLs carrying the platform tag plus a
 * command name are caught and turned into native screens or a download dialog, while page errors
 * swap in the error view. The download dialog feeds startDownload, whose callback is registered
 * with the owning frame before the download begins.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class AppCenterWebView {

	private static final String LOG_TAG = "GameWebView";
	private Context context;
	private View rootView;
	private WebView webView;
	/**
	 * Starts at -1 and is not reassigned in this class; the DownApp handler uses it as the app id
	 * when the URL has no parseable appID.
	 */
	private int appId = -1;
	/**
	 * Owning frame; startDownload registers its download callback with it.
	 */
	private NdFrameInnerContent frameContent;

	public AppCenterWebView(NdFrameInnerContent parent) {
		frameContent = parent;
		context = parent.getContext();
	}

	/**
	 * Inflates the app-center layout with no parent and keeps it as rootView; the caller attaches
	 * it.
	 */
	public View inflateView(LayoutInflater li) {
		rootView = li.inflate(Res.layout.view_app_center, null);
		return rootView;
	}

	/**
	 * index is sent as id unless it is zero, and gameType only picks back=false (for -1) or
	 * back=true. Example, logged out, index 0, gameType -1: service URL +
	 * ?pt=android&back=false&fv=<version>&ct=<md5>&iscurrent=<flag>&network=<kind>&appid=<app id>.
	 */
	public String buildUrl(int index, int gameType) {
		boolean isLogined = ServiceClient.getInstance().isLogined();

		StringBuffer buffer = new StringBuffer(ServiceClient.getInstance().getServiceUrl(
				ConfigConstants.encodedValue));

		if (0 != index) {
			buffer.append("?id=");
			buffer.append(index);
			buffer.append("&pt=android");
		} else {
			buffer.append("?pt=android");
		}

		if (-1 == gameType) {
			buffer.append("&back=false");
		} else {
			buffer.append("&back=true");
		}

		buffer.append("&fv=");
		buffer.append(DeviceUtil.getSystemVersion());

		// When logged in, uid and un are added; a null id or nickname is logged and sent as an
		// empty value rather than dropped.
		if (isLogined) {
			String userId = ServiceClient.getInstance().getUserId();
			if (null == userId) {
				Log.d("App Center", "Invalid User ID.");
				userId = "";
			}
			buffer.append("&uid=");
			buffer.append(userId);

			String nickName = ServiceClient.getInstance().getUserNickName();
			if (null != nickName) {
				// The one-argument URLEncoder.encode uses the platform default charset, so spaces
				// become + and non-ASCII bytes follow that charset.
				nickName = URLEncoder.encode(nickName);
			} else {
				Log.d("App Center", "Invalid User Nick Name.");
				nickName = "";
			}
			buffer.append("&un=");
			buffer.append(nickName);
		}

		// ct= is appended before the digest is built, so if MD5 or UTF-8 is unavailable the URL
		// still carries an empty ct= and building continues.
		try {
			buffer.append("&ct=");
			buffer.append(buildSignature());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int isCurrent = 0;
		// iscurrent is 1 only when index equals the service's app id, so index 0 gives 0 unless
		// the app id is also 0.
		if (index == ServiceClient.getInstance().getAppId()) {
			isCurrent = 1;
		} else {
			isCurrent = 0;
		}

		buffer.append("&iscurrent=");
		buffer.append(isCurrent);

		buffer.append("&network=");
		buffer.append(getNetworkName());

		buffer.append("&appid=");
		buffer.append(ServiceClient.getInstance().getAppId());

		return buffer.toString();
	}

	// MD5 of platform, system version and (when logged in) user id, joined by a separator
	private static String buildSignature() throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		String symbol = "@!#";
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(symbol);
		stringBuilder.append("android");
		stringBuilder.append(symbol);
		stringBuilder.append(DeviceUtil.getSystemVersion());

		if (ServiceClient.getInstance().isLogined()) {
			String userId = ServiceClient.getInstance().getUserId();
			if (null == userId) {
				Log.d("App Center", "Invalid User ID.");
				userId = "";
			}
			stringBuilder.append(symbol);
			stringBuilder.append(userId);
		}

		// The hashed text has the shape @!#android@!#<version>[@!#<user id>]@!#ACMESOFT@!#, so the
		// digest changes with login state, system version and user.
		stringBuilder.append(symbol);
		stringBuilder.append("ACMESOFT");
		stringBuilder.append(symbol);

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] itemString = stringBuilder.toString().getBytes("utf-8");
		md.update(itemString, 0, itemString.length);
		byte[] md5Str = md.digest();

		// Stays null only if digest() returned null; otherwise HexUtils turns the digest bytes
		// into text.
		String result = null;
		if (null != md5Str) {
			result = HexUtils.bytesToHex(md5Str);
		}

		return result;
	}

	/**
	 * Wi-Fi wins when it is both available and connected; otherwise a connected mobile link is
	 * classed by its telephony network type, and anything else, including no connection, is
	 * reported as other.
	 */
	private String getNetworkName() {
		String result = null;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (null != nInfo && nInfo.isAvailable() && nInfo.isConnected()) {
			result = "wifi";
		} else {
			nInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (null != nInfo && nInfo.isAvailable() && nInfo.isConnected()) {
				TelephonyManager telMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int netType = telMgr.getNetworkType();
				result = mapNetworkType(netType);
			} else {
				result = "other";
			}
		}

		return result;
	}

	/**
	 * Only GPRS gets its own label; every other network type maps to other.
	 */
	private static String mapNetworkType(int netType) {
		String result = "other";

		switch (netType){
		case TelephonyManager.NETWORK_TYPE_GPRS:
			result = "gprs";
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Splits on & and takes the first segment containing param=; the value is what follows it.
	 * Example: ...&appID=12&uin=7 with param appID gives 12. A matching segment with nothing after
	 * the = ends the search and yields null, as does no match.
	 */
	private String getUrlParam(final String url, final String param) {
		String[] paramPair = url.split("&");
		Map<String, String> fileds = new HashMap<String, String>();

		for (String item : paramPair) {
			if (-1 != item.indexOf(param + "=")) {
				String[] pairRet = item.split(param + "=");
				if (pairRet.length > 1) {
					fileds.put(param, pairRet[1]);
				}
				break;
			}
		}
		return fileds.get(param);
	}

	/**
	 * Only asks the WebView to refresh its drawable state; type is not used and nothing is
	 * reloaded. Needs setupWebView to have stored webView first.
	 */
	public void refreshWebView(int type) {
		webView.refreshDrawableState();

	}

	/**
	 * root is the error view shown on load failure and progressBar tracks page loading;
	 * isLoadError is not read. The WebView is kept in the webView field for refreshWebView.
	 */
	public void setupWebView(final View root, final WebView web,
			final ProgressBar progressBar, boolean isLoadError) {
		// Starts with the error view hidden and the page visible; onReceivedError reverses this.
		root.setVisibility(View.GONE);
		web.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		web.setVisibility(View.VISIBLE);
		web.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);

		webView = web;

		if (null == web) {
			return;
		}

		// Any download the page starts is handed to the system as an ACTION_VIEW intent for its
		// URL instead of being fetched here.
		web.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Log.d(LOG_TAG, mimetype);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				web.getContext().startActivity(intent);
			}
		});

		web.setWebViewClient(new WebViewClient() {

			// The page sends commands to the client as specially tagged URLs
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Commands are matched by substring in this order and the first hit returns true
				// so the WebView does not navigate; BackToClient clears the router history.
				if (-1 != url.indexOf(ConfigConstants.platformTag + "BackToClient")) {
					ActivityRouter.clearHistory(null);
					return true;
				}

				if (-1 != url.indexOf(ConfigConstants.platformTag + "GoLeaderBoard")) {
					// A missing appID is passed as 0 and a missing uin as null.
					String appIdParam = getUrlParam(url, "appID");
					RankContent.launch(getUrlParam(url, "uin"),
							Integer.parseInt(appIdParam == null ? "0" : appIdParam));
					return true;
				}

				if (-1 != url.indexOf(ConfigConstants.platformTag + "GoAchievement")) {
					String appIdParam = getUrlParam(url, "appID");
					AppAchieveContent.launch(getUrlParam(url, "uin"),
							Integer.parseInt(appIdParam == null ? "0" : appIdParam));
					return true;
				}

				if (-1 != url.indexOf(ConfigConstants.platformTag + "GoWhoPlay")) {
					String appIdParam = getUrlParam(url, "appID");
					StrangerListView2.openAppList(Integer.parseInt(
							appIdParam == null ? "0" : appIdParam));
					return true;
				}

				if (-1 != url.indexOf(ConfigConstants.platformTag + "GoBBS")) {
					String appIdParam = getUrlParam(url, "appID");
					Integer appId = Integer.valueOf(appIdParam == null ? "0" : appIdParam);
					ForumActivity.openWithAppId(context, appId);
					return true;
				}

				if (-1 != url.indexOf(ConfigConstants.platformTag + "GoInviteFriend")) {
					InviteContent.sendInviteApp(ServiceClient.getInstance().getAppId());
					return true;
				}

				if (-1 != url.indexOf(ConfigConstants.platformTag + "DownApp")) {
					// Downloading needs mounted external storage; otherwise a toast is shown and
					// the URL is still consumed.
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						ToastHelper.showToastByResId(context, Res.string.sdcard_unavailable);
						return true;
					}
					
					// Defaults for fields the URL may omit: appID falls back to the appId field,
					// size to 0 and version to null; a non-numeric appID or packagesize leaves the
					// default in place.
					int appID = appId;
					String version = null;
					long packageSize = 0;
					String[] paramPair = url.split("&");
					Map<String, String> fileds = new HashMap<String, String>();

					// Each &-segment goes to the first key it contains, tested in this order; the
					// -1 split limit keeps an empty trailing value, so index 1 exists even for
					// name= with nothing after it.
					for (String item : paramPair) {
						if (-1 != item.indexOf("name=")) {
							String[] pairRet = item.split("name=", -1);
							fileds.put("name", pairRet[1]);
						} else if (-1 != item.indexOf("url=")) {
							String[] pairRet = item.split("url=", -1);
							fileds.put("url", pairRet[1]);
						} else if (-1 != item.indexOf("package=")) {
							String[] pairRet = item.split("package=", -1);
							fileds.put("package", pairRet[1]);
						} else if (-1 != item.indexOf("appID=")) {
							String[] idString = item.split("appID=");
							try {
								appID = Integer.parseInt(idString[1]);
							} catch (Exception e) {
							}
						} else if (-1 != item.indexOf("packagesize=")) {
							String[] sizeString = item.split("packagesize=");
							try {
								packageSize = Integer.parseInt(sizeString[1]);
							} catch (Exception e) {
							}
						} else if (-1 != item.indexOf("version=")) {
							String[] versionStr = item.split("version=");
							try {
								version = versionStr[1];
							} catch (Exception e) {
							}
						}
					}

					final String name;
					String tempName = fileds.get("name");
					// Only a non-blank name is URL-decoded; a null or blank name is passed on
					// unchanged.
					if (null == tempName || tempName.trim().equals("".trim())) {
						name = tempName;
					} else {
						name = URLDecoder.decode(tempName);
					}

					String tempUrl = fileds.get("url");
					if (null != tempUrl) {
						tempUrl = URLDecoder.decode(tempUrl);
					}
					// Without a non-blank url there is nothing to download, so the command is
					// swallowed with no dialog.
					if (null == tempUrl || tempUrl.trim().equals("".trim())) {
						return true;
					}
					final String downloadUrl = tempUrl;
					final String packageInfo = fileds.get("package");
					final int downloadAppId = appID;

					// The dialog cannot be dismissed by back or an outside touch; Download starts
					// the transfer and Cancel just closes it.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(Res.string.download_title)
							.setCancelable(false)
							.setPositiveButton(Res.string.download, 
									new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										startDownload(downloadUrl, name,
												packageInfo, downloadAppId);
									}
								})
							.setNegativeButton(Res.string.cancel, 
									new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
					// The message is parsed as HTML, so the formatted string resource can carry
					// markup.
					String message = buildDownloadMessage(name, version, packageSize);
					builder.setMessage(Html.fromHtml(message));
					AlertDialog dialog = builder.show();
					dialog.setCanceledOnTouchOutside(false);
					return true;
				}

				// URLs without a command tag fall through to the default handling, which lets the
				// WebView load them.
				return super.shouldOverrideUrlLoading(web, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Swaps to the error view and shows the WebView's error description there.
				root.setVisibility(View.VISIBLE);
				web.setVisibility(View.GONE);
				((TextView) root.findViewById(Res.id.error_text))
						.setText(description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		// Enables JavaScript so the page's alert and confirm calls reach the handlers below.
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				// A window close from the page clears the router history, the same as
				// BackToClient.
				ActivityRouter.clearHistory(null);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is visible for 0 to 99 and hidden at 100 or any other value.
				if (0 <= newProgress && newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Alerts become a native dialog; OK confirms the JsResult so the page's script
				// resumes.
				new AlertDialog.Builder(context).setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setCancelable(true).show().setCanceledOnTouchOutside(false);
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				// Cancel sits on the neutral button; with the dialog not cancelable, one of the
				// two buttons settles the JsResult.
				builder.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						});
				builder.setCancelable(false);
				AlertDialog dialog = builder.show();
				dialog.setCanceledOnTouchOutside(false);
				return true;
			}
		});
	}

	private void startDownload(final String downloadUrl, 
			final String name, final String packageInfo, final int downloadAppId) {
		// Registered with the owning frame before downloadApk runs; only code 0 with info 0x08
		// shows the download notice, and other results are ignored.
		NdCallbackListener callback = new NdCallbackListener() {
			@Override
			public void callback(int code, Object info) {
				handleResult(code, (Integer) info);
			}
			
			public void handleResult(int code, Integer result) {
				switch (code) {
				case 0:
					if (result == 0x08){
						ToastHelper.showToastByResId(context, Res.string.download_notice);
					}
					break;
				default:
					break;
				}
			}
		};
        frameContent.addListener(callback);
        ApkDownloader.downloadApk(false, false, downloadUrl, context, name, downloadAppId, packageInfo, callback);
	}
	
	/**
	 * Size shows in MB above 1 MiB, KB above 1 KiB, bytes from 1 to 1024, and -- for zero or less,
	 * with up to two decimals. Examples: 1572864 gives 1.5MB, 2048 gives 2KB, 1024 gives 1024B.
	 * download_info is formatted with name, version and size in that order, and the mobile data
	 * warning is appended to the format when it applies.
	 */
	private String buildDownloadMessage(String name, String version, long packageSize) {
		StringBuilder strBuilder = new StringBuilder();
		long m = 1024 * 1024;
		long k = 1024;
		DecimalFormat decimalFormat = new DecimalFormat("##.##");

		if (packageSize > m) {
			strBuilder.append(decimalFormat.format((double) packageSize / m));
			strBuilder.append("MB");
		} else if (packageSize > k) {
			strBuilder.append(decimalFormat.format((double) packageSize / k));
			strBuilder.append("KB");
		} else if (packageSize <= 0){
			strBuilder.append("--");
		} else {
			strBuilder.append(packageSize);
			strBuilder.append("B");
		}
		
		if (null == version) {
			version = "--";
		}

		StringBuilder formatBuff = new StringBuilder(context.getString(Res.string.download_info));
		if (shouldWarnMobileData(packageSize)) {
			formatBuff.append(context.getString(Res.string.download_mobile_data_warning));
		}

		return String.format(formatBuff.toString(), name, version,
				strBuilder.toString());
	}
	
	/**
	 * True for packages of at least 20 MiB (20971520 bytes) while not on Wi-Fi, including when
	 * getNetworkName reports other.
	 */
	private boolean shouldWarnMobileData(long packageSize) {
		if (packageSize >= 20 * 1024 * 1024
				&& !getNetworkName().equalsIgnoreCase("wifi")) {
			return true;
		}

		return false;
	}
	
	
}
