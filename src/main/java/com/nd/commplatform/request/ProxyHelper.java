/*
 * Opens HttpURLConnections routed by the device's network state. Over Wi-Fi, or when neither Wi-Fi
 * nor mobile is connected, it connects directly, first letting an XML hosts file on external
 * storage claim the host. Over mobile data it goes through the system default proxy, shaped by the
 * upper-cased APN extra info. isProxyEnabled answers the same Wi-Fi-then-mobile question as a
 * boolean. The preferred-APN helpers read the telephony carriers provider to build a Proxy from
 * the preferred APN's proxy host and port.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProxyHelper {

	
	/**
	 * Returns null if anything throws, including a missing ConnectivityManager, so callers must
	 * handle a null connection.
	 */
	public static HttpURLConnection openConnection2(Context context, URL url) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected goes
			// direct.
			NetworkInfo network = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(network != null && network.isAvailable() && network.isConnected()) {
				Log.d("net", "connect by wifi");
				return openDirectConnection(context, url);
			}
			network = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(network != null && network.isAvailable()
					&& network.isConnected()) {
				Log.d("net", "connect by mobile");
				return openMobileConnection(context,url);
			}
			Log.d("net", "connect by other");
			return openDirectConnection(context, url);
		}catch(Exception e) {
			e.printStackTrace();
			Log.d("net", "connect errpr");
		}
		return null;
		
	}
	
	//判断是否通过移动网络代理连接
	public static boolean isProxyEnabled(Context context) {
		  Log.d("net", " isProxy ");
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(network != null && network.isAvailable() && network.isConnected())
				return false;
			network = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(network != null && network.isAvailable()
					&& network.isConnected())
			{
				// Only the presence of a default proxy host matters here; the APN type is not
				// consulted.
				if(android.net.Proxy.getDefaultHost()!= null)
					return true;
				
				return false;
			}
			else
				return false;
	}
	
	private static HttpURLConnection openDirectConnection(Context context,URL url)throws IOException{
		// A null result means no hosts-file entry applied, so the URL is opened with the system's
		// usual routing.
		HttpURLConnection conn = openHostsFileConnection(context, url);
		if(conn == null)
			return (HttpURLConnection) url.openConnection();
		else 
			return conn;
	}
	private static HttpURLConnection openMobileConnection(Context context, URL url) throws IOException {
		String extraInfo = getApnType(context);
		String proxyHost = android.net.Proxy.getDefaultHost();
		// Without a default proxy host, the mobile path falls back to the direct path, hosts file
		// included.
		if(proxyHost != null){
			if( extraInfo != null && extraInfo.startsWith("CMWAP")) {
				// CMWAP sends the request to the proxy host and port as if it were the server, and
				// url.getFile() keeps path and query: a request for /a?b=1 on host h goes to the
				// proxy for /a?b=1, with X-Online-Host set to h.
				URL proxyUrl = new URL(url.getProtocol(),
								   proxyHost,
								   android.net.Proxy.getDefaultPort(),
								   url.getFile());
				HttpURLConnection connection = (HttpURLConnection) proxyUrl.openConnection();
				connection.setRequestProperty("X-Online-Host", url.getHost());
				connection.setDoInput(true);
				return connection;
			}else if( extraInfo != null && (extraInfo.startsWith("UNIWAP") || extraInfo.startsWith("G3WAP"))){
					// These APN types use a standard HTTP proxy and leave the URL unchanged.
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
										new InetSocketAddress(android.net.Proxy.getDefaultHost(),
												android.net.Proxy.getDefaultPort()));
					HttpURLConnection connection = (HttpURLConnection) 
									url.openConnection(proxy);
					return connection;
			}else if( extraInfo != null && extraInfo.startsWith("CTWAP")) {
				 Proxy proxy = new Proxy(Proxy.Type.HTTP,
						 new InetSocketAddress(android.net.Proxy.getDefaultHost(),
						  						android.net.Proxy.getDefaultPort()));
				 HttpURLConnection connection = (HttpURLConnection) 
					 url.openConnection(proxy);
					 return connection;
			}
			// Fallback for APN types not matched above, a null APN included, built the same way as
			// the UNIWAP and CTWAP branches.
			Proxy proxy;
			proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(android.net.Proxy.getDefaultHost(),
					android.net.Proxy.getDefaultPort()));
				HttpURLConnection connection = (HttpURLConnection) 
								url.openConnection(proxy);
	
			return connection;
		}
		else 
			return openDirectConnection(context, url);
		}
	
	private static HttpURLConnection openHostsFileConnection(Context context ,URL url) {
		// The hosts file is consulted only when external storage is mounted; otherwise null sends
		// the caller to a plain connection.
		boolean isSdCardExit = Environment.getExternalStorageState()
				 							.equals(Environment.MEDIA_MOUNTED);
		if(!isSdCardExit)
			return null;
		String sdCardPath = Environment.getExternalStorageDirectory().getPath();
		if(sdCardPath == null || sdCardPath.equals(""))
			sdCardPath = "/sdcard";
		StringBuilder builder = new StringBuilder(sdCardPath);
		builder.append(File.separator).append("91commplatform_hosts.xml");
		
		File hostsFile = new File(builder.toString());
		if(!hostsFile.exists())
			return null;
		try {
			FileInputStream inputStream = new FileInputStream(hostsFile);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			String name = null,proxyHostIp = null;
			// Scans start tags in document order; the first tag whose name attribute matches the
			// URL host, ignoring case, wins, and later duplicates are never read.
			while(eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType){
					case XmlPullParser.START_TAG:
						name = parser.getAttributeValue(null, "name");
						if(name != null && name.equalsIgnoreCase(url.getHost())){
							// nextText needs the element to hold only text; a nested tag raises
							// XmlPullParserException, which is caught below and yields null.
							proxyHostIp = parser.nextText();
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							// Empty text leaves the connection plain; non-empty text is sent as a
							// request header named http.proxyHost, while the connection still
							// targets the URL's own host.
							if(!TextUtils.isEmpty(proxyHostIp))
								conn.setRequestProperty("http.proxyHost",	
										proxyHostIp);
							return conn;
						}
						break;
				}
				
				eventType = parser.next();
				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when no tag matches or parsing fails, so the caller opens the URL normally.
		return null;
	}
	
	public static String getApnType(Context context) {
		// Starts as no, so with no active or available network the result is NO rather than null;
		// an empty extra info gives null, and cmwap gives CMWAP.
		String apnType = "no";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {	
			
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(info!= null && info.isAvailable())
				apnType = info.getExtraInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(TextUtils.isEmpty(apnType)) {
				apnType = null;
		} else 
	    	apnType = apnType.toUpperCase();
	    return apnType;
	}
	
	
	
	private static Uri carriersUri = Uri.parse("content://telephony/carriers");
	private static final String PREFER_APN_URI_STRING = "content://telephony/carriers/preferapn";
	private static final Uri PREFER_APN_URI = Uri.parse(PREFER_APN_URI_STRING);

	private static String getPreferApnId(Context context) {
		String result = null;
		// Returns the _id of the first row in the preferred-APN table, or null when the table has
		// no rows.
		Cursor c = context.getContentResolver().query(PREFER_APN_URI, new String[]{"_id"}, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			result = c.getString(0);
		}
		c.close();
		return result;
	}
	
	private static Proxy getProxy(Context context) {
		ApnInfo info = getPreferApn(context);
		Proxy proxyInfo = null;
		// A Proxy is built only when a preferred APN row matched with a proxy host and a positive
		// port; otherwise the result is null.
		if (info != null && info.apnName != null) {
			if (info.proxyHost != null && info.proxyPort > 0) {
				proxyInfo = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(info.proxyHost, info.proxyPort));
			}
		}
		return proxyInfo;
	}
	
	private static ApnInfo getPreferApn(Context context) {
		String apnId = getPreferApnId(context);
		String[] apnTable = new String[]{"_id,apn,type,proxy,port,current"};
		String where = "";
		// Without a preferred APN id, no query is made and null is returned; with id 5 the filter
		// begins _id =5 and then requires non-empty, non-null current, proxy and port.
		if (apnId != null) {
			where += "_id =" + apnId + " and ";
		} else {
			return null;
		}
		where += " current<>'' "; 
		where += 	" and proxy<>'' and port<>''";
		where += 	" and  current is not null  and proxy is not null and port is not null";
		Cursor c = context.getContentResolver().query(carriersUri, apnTable, where, null, null);
		// Returned even when no row matches, with every field null or 0, so getProxy's apnName
		// check is what detects a miss.
		ApnInfo info = new ApnInfo();
		if (c != null && c.moveToNext()) {
			info.apnId = c.getString(c.getColumnIndex("_id"));
			info.apnName = c.getString(c.getColumnIndex("apn"));
			info.apnType = c.getString(c.getColumnIndex("type"));
			info.proxyHost = c.getString(c.getColumnIndex("proxy"));
			info.proxyPort = c.getInt(c.getColumnIndex("port"));
			c.close();
		}
		return info;
	}
	
	/**
	 * Holder for one carriers row; only getPreferApn fills it.
	 */
	static class ApnInfo {
		String apnId;
		String apnName;
		String apnType; 
		String proxyHost;
		int proxyPort;

		private ApnInfo() {
		}
	}
	
}
