/*
 * Process-wide facade over one HttpConnector. Every request, query, cancel and release call is
 * forwarded to it, and each request returns an int session id that later calls use to reach that
 * request's response text, headers, length or connection. The instance is created on the first
 * getInstance call, and its constructor builds the static connector. The timeout setters write to
 * TimeoutConfig's static fields rather than to the connector. The many one-line methods near the
 * end are alternative names forwarding to a primary request overload or to cancelRequest(int), so
 * changing a primary method changes all of its aliases.
 */
package com.nd.commplatform.request;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequestManager {

	/**
	 * Holds the one instance returned by getInstance for the life of the process; nothing resets
	 * it, not even release.
	 */
	private static HttpRequestManager instance = null;
	
	/**
	 * Static, and assigned only by the private constructor, so it exists only once getInstance has
	 * run.
	 */
	private static HttpConnector connector;

	public static HttpRequestManager getInstance() {
		if (instance == null) {
			instance = new HttpRequestManager();
		}
		return instance;
	}

	private HttpRequestManager() {
		connector = new HttpConnector();
	}

	public String getVersion() {
		return "1.03";
	}

	/**
	 * Stores into TimeoutConfig rather than the connector, so whatever reads that static field
	 * sees the new value process-wide.
	 */
	public void setConnectTimeout(int connectTimeout) {
		TimeoutConfig.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		TimeoutConfig.readTimeout = readTimeout;
	}

	/**
	 * Unlike the two setters above, this value goes to the connector itself and is a long.
	 */
	public void setTimeout(long timeout) {
		connector.setTimeout(timeout);
	}
	
	public String getResponseText(int sessionId) {
		return connector.getResponseText(sessionId);
	}
	
	/**
	 * Maps a zero length to -1, so an empty body and an unknown length look the same to callers: 0
	 * becomes -1, while 512 stays 512.
	 */
	public long getContentLength(int sessionId){
		long contentLength = connector.getContentLength(sessionId);
		if(contentLength == 0) {
			contentLength = -1;
		}
		return contentLength;
	}
	
	/**
	 * NetHandler treats a non-null result here as the condition for still delivering response and
	 * progress messages for a session.
	 */
	public HttpURLConnection getConnection(int sessionId) {
		return connector.getConnection(sessionId);
	}

	public Map<String, List<String>> getResponseHeaders(int sessionId) {
		return connector.getResponseHeaders(sessionId);
	}

	/**
	 * Also the target of the send, submitRequest and requestDownload aliases that take String data
	 * and an isPost flag.
	 */
	public int request(String url, String data, boolean isPost, HashMap<String, Object> params, NetHandler handler, Context context) {
		return connector.request(url, data, isPost, params, handler, context);
	}
	
	public int request(String url, ResponseBuffer responseBuffer,
			HashMap<String, Object> headers, NetHandler handler, Context context) {
		return connector.request(url, responseBuffer, headers, handler, context);
	}

	public int request(String url, String data,
			HashMap<String, Object> headers, NetHandler handler, Context context) {
		return connector.request(url, data, headers, handler, context);
	}

	public int request(String url, byte[] data,
			HashMap<String, Object> headers, NetHandler handler, Context context) {
		return connector.request(url, data, headers, handler, context);
	}
	public int request(String url, byte[] data, String tag,
			HashMap<String, Object> headers, NetHandler handler, Context context) {
		return connector.request(url, data, tag, headers, handler, context);
	}

	public int request(String url, String data, ResponseBuffer responseBuffer,
			HashMap<String, Object> headers, NetHandler handler, Context context) {
		return connector.request(url, data, responseBuffer, headers, handler, context);
	}

	public int request(String url, byte[] data, ResponseBuffer responseBuffer,
			HashMap<String, Object> headers, NetHandler handler, Context context) {
		// The send, post, submit, execute and startRequest style aliases below all end in this
		// overload, so its signature and behaviour are shared by all of them.
		return connector.request(url, data, responseBuffer, headers, handler, context);
	}

	public int requestPost(String url, byte[] data, ResponseBuffer responseBuffer,
			HashMap<String, Object> headers, NetHandler handler, Context context) {
		return connector.requestPost(url, data, responseBuffer, headers, handler, context);
	}
	
	public int requestPut(String url, byte[] data, ResponseBuffer responseBuffer,
			HashMap<String, Object> headers, NetHandler handler, Context context) {
		return connector.requestPut(url, data, responseBuffer, headers, handler, context);
	}

	/**
	 * Attaches a handler to a running session by id; VirtualPayRequest calls it once it has read
	 * that session's response.
	 */
	public void setHandler(int sessionId, NetHandler handler) {
		connector.setHandler(sessionId, handler);
	}

	public void setCacheEnabled(boolean isCacheEnabled) {
		connector.setCacheEnabled(isCacheEnabled);
	}

	/**
	 * Every cancel-style alias below ends here and passes only the session id.
	 */
	public void cancelRequest(int sessionId) {
		connector.cancelRequest(sessionId);
	}

	// 发送请求的别名：POST数据包，响应写入responseBuffer
	public int send(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	/**
	 * Same forwarding as send above; each of these calls request(String, byte[], ResponseBuffer,
	 * ...) directly, so they must keep that parameter list.
	 */
	public int sendRequest(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	public int post(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	public int postRequest(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	public int submit(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	public int submitRequest(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	public int execute(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	public int sendAsync(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	public int startRequest(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, data, responseBuffer, headers, handler, context); }
	// 无数据的请求（GET），响应写入responseBuffer
	public int postRequest(String url, ResponseBuffer responseBuffer, HashMap<String, Object> headers, NetHandler handler, Context context) { return request(url, responseBuffer, headers, handler, context); }
	// 下载到文件data，完成后getResponseText返回文件路径
	public int send(String url, String data, boolean isPost, HashMap<String, Object> params, NetHandler handler, Context context) { return request(url, data, isPost, params, handler, context); }
	/**
	 * Both forward to the String-data, isPost overload, exactly like the send variant above.
	 */
	public int submitRequest(String url, String data, boolean isPost, HashMap<String, Object> params, NetHandler handler, Context context) { return request(url, data, isPost, params, handler, context); }
	public int requestDownload(String url, String data, boolean isPost, HashMap<String, Object> params, NetHandler handler, Context context) { return request(url, data, isPost, params, handler, context); }

	// 取消请求的别名：停止任务，不再向handler发送消息
	public void cancelRequest(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	/**
	 * Each of these, including bindListener and detachHandler, cancels the session; the handler
	 * argument is not passed on.
	 */
	public void cancel(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	public void detachHandler(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	public void unregister(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	public void detach(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	public void removeHandler(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	public void stopRequest(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	public void removeRequest(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	public void cancelSession(int sessionId, NetHandler handler) { cancelRequest(sessionId); }
	public void bindListener(int sessionId, NetHandler handler) { cancelRequest(sessionId); }

	public void closeConnection(int sessionId) {
		connector.closeConnection(sessionId);
	}

	/**
	 * Releases through the connector but keeps both instance and connector referenced, so later
	 * calls still reach that same connector object.
	 */
	public void release() {
		connector.release();
	}

}
