package com.nd.commplatform.request;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP client behind HttpRequestManager. Each request runs on a worker thread; the id is returned
 * at once and the outcome reaches the request's NetHandler as messages carrying the id in arg1:
 * MSG_FINISH (arg2 = HTTP status) when the reply starts, MSG_RESPONSE (arg2 = percent) and
 * MSG_PROGRESS (obj = Long[]{read, total}) while a download is written, MSG_STATE (arg2 = bytes
 * read) when the reply is complete, MSG_ERROR (arg2 != 0, obj = the exception) when it failed.
 * A cancelled request sends nothing more.
 */
public class HttpConnector {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Ids start at 1 and are never reused.
	 */
	private final AtomicInteger nextId = new AtomicInteger(1);

	/**
	 * Only cancelRequest removes a task, so a finished request's length, headers and connection
	 * stay readable by id.
	 */
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<Integer, Task>();

	/** Saved file path (downloads) or reply text (requests without a ResponseBuffer), by id. */
	private final Map<Integer, String> responseTexts = new ConcurrentHashMap<Integer, String>();

	/**
	 * A cached pool runs every request on its own thread at once. Daemon threads do not keep the
	 * process alive.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpConnector-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * This is read when each request opens, so a change affects later requests only.
	 */
	private volatile boolean cacheEnabled = false;

	private class Task implements Runnable {
		int id;
		String url;
		String method;
		byte[] body;
		String contentType;
		HashMap<String, Object> headers;
		ResponseBuffer buffer;
		String savePath;
		Context context;
		volatile NetHandler handler;
		volatile HttpURLConnection connection;
		volatile boolean cancelled;
		volatile long contentLength;
		volatile Map<String, List<String>> responseHeaders;

		public void run() {
			// Status stays -1 when no reply arrives, and MSG_ERROR then carries -1.
			int status = -1;
			try {
				HttpURLConnection conn = open();
				// The connection is published before the check, so a cancel during open() is
				// caught here. A cancel after this point can disconnect it.
				connection = conn;
				if (cancelled) {
					return;
				}
				status = conn.getResponseCode();
				contentLength = conn.getContentLength();
				responseHeaders = conn.getHeaderFields();
				// MSG_FINISH is posted for every status, so an error reply gives MSG_FINISH, then
				// MSG_ERROR.
				post(NetHandler.MSG_FINISH, status, null);
				if (status < 200 || status > 299) {
					throw new IOException("HTTP " + status + " " + url);
				}
				InputStream in = conn.getInputStream();
				long read;
				try {
					read = savePath != null ? saveTo(in) : readAll(in, conn.getContentType());
				} finally {
					in.close();
				}
				post(NetHandler.MSG_STATE, (int) read, null);
			} catch (Exception e) {
				// The disconnect that a cancel causes lands here too; post drops it because
				// cancelled is set.
				post(NetHandler.MSG_ERROR, status, e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private HttpURLConnection open() throws IOException {
			URL address = new URL(url);
			// A connection from ProxyHelper is used when it gives one; null falls back to a direct
			// one.
			HttpURLConnection conn = context != null ? ProxyHelper.openConnection2(context, address) : null;
			if (conn == null) {
				conn = (HttpURLConnection) address.openConnection();
			}
			conn.setConnectTimeout(TimeoutConfig.connectTimeout);
			conn.setReadTimeout(TimeoutConfig.readTimeout);
			conn.setUseCaches(cacheEnabled);
			conn.setRequestMethod(method);
			if (headers != null) {
				for (Map.Entry<String, Object> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
				}
			}
			if (body != null) {
				// The body is written inside open(), so a cancel during the upload is only seen
				// after it ends.
				conn.setRequestProperty("Content-Type", contentType);
				conn.setDoOutput(true);
				// Fixed-length mode sends Content-Length and streams the body without buffering it
				// again.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			return conn;
		}

		private long readAll(InputStream in, String replyType) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			byte[] data = out.toByteArray();
			if (buffer != null) {
				buffer.setContentType(replyType);
				buffer.setData(data);
			} else {
				// The reply is decoded as UTF-8, whatever charset the reply declares.
				responseTexts.put(id, new String(data, ServiceConfig.charsetUtf8));
			}
			return data.length;
		}

		private long saveTo(InputStream in) throws IOException {
			File file = new File(savePath);
			if (savePath.endsWith("/") || file.isDirectory()) {
				String name = new URL(url).getPath();
				name = name.substring(name.lastIndexOf('/') + 1);
				file = new File(file, name.length() > 0 ? name : String.valueOf(id));
			}
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// The path is recorded before writing, so it is readable during the download and after
			// a failure, when the file may be partial.
			responseTexts.put(id, file.getAbsolutePath());
			long total = contentLength;
			long read = 0;
			int percent = -1;
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] chunk = new byte[BUFFER_SIZE];
				int n;
				// Cancelling stops after the current chunk and leaves the partial file.
				while ((n = in.read(chunk)) != -1 && !cancelled) {
					out.write(chunk, 0, n);
					read += n;
					// Example: total 20000, 8192 read gives 40. An unknown length (-1) gives -1,
					// so progress is posted for every chunk and MSG_RESPONSE never.
					int now = total > 0 ? (int) (read * 100 / total) : -1;
					if (now != percent || total <= 0) {
						percent = now;
						post(NetHandler.MSG_PROGRESS, 0, new Long[] { read, total });
						if (total > 0) {
							post(NetHandler.MSG_RESPONSE, percent, null);
						}
					}
				}
			} finally {
				out.close();
			}
			return read;
		}

		private void post(int what, int arg2, Object obj) {
			NetHandler h = handler;
			// After a cancel nothing is posted. The handler is read on each post, so setHandler
			// redirects the later messages.
			if (!cancelled && h != null) {
				h.obtainMessage(what, id, arg2, obj).sendToTarget();
			}
		}
	}

	private int start(String url, String method, byte[] body, String contentType, ResponseBuffer buffer,
			String savePath, HashMap<String, Object> headers, NetHandler handler, Context context) {
		Task task = new Task();
		task.id = nextId.getAndIncrement();
		task.url = url;
		task.method = method;
		task.body = body;
		task.contentType = contentType != null ? contentType : "application/octet-stream";
		task.buffer = buffer;
		task.savePath = savePath;
		task.headers = headers;
		task.handler = handler;
		task.context = context;
		tasks.put(task.id, task);
		executor.execute(task);
		return task.id;
	}

	private static byte[] toBytes(String data) {
		try {
			// Null data stays null, which makes the request a GET without a body.
			return data == null ? null : data.getBytes(ServiceConfig.charsetUtf8);
		} catch (UnsupportedEncodingException e) {
			return data.getBytes();
		}
	}

	private static String methodFor(Object data) {
		// Any non-null data, even empty, makes a POST.
		return data == null ? "GET" : "POST";
	}

	/** Downloads url into the file savePath (into a directory when it ends with "/"). */
	public int request(String url, String savePath, boolean isPost, HashMap<String, Object> params,
			NetHandler handler, Context context) {
		// params go out as request headers. isPost only sets the method; no body is sent.
		return start(url, isPost ? "POST" : "GET", null, null, null, savePath, params, handler, context);
	}

	public int request(String url, ResponseBuffer responseBuffer, HashMap<String, Object> headers,
			NetHandler handler, Context context) {
		return start(url, "GET", null, null, responseBuffer, null, headers, handler, context);
	}

	public int request(String url, String data, HashMap<String, Object> headers, NetHandler handler,
			Context context) {
		return start(url, methodFor(data), toBytes(data), null, null, null, headers, handler, context);
	}

	public int request(String url, byte[] data, HashMap<String, Object> headers, NetHandler handler,
			Context context) {
		return start(url, methodFor(data), data, null, null, null, headers, handler, context);
	}

	/** Posts data with the content type tag. */
	public int request(String url, byte[] data, String tag, HashMap<String, Object> headers,
			NetHandler handler, Context context) {
		return start(url, methodFor(data), data, tag, null, null, headers, handler, context);
	}

	public int request(String url, String data, ResponseBuffer responseBuffer, HashMap<String, Object> headers,
			NetHandler handler, Context context) {
		return start(url, methodFor(data), toBytes(data), null, responseBuffer, null, headers, handler, context);
	}

	public int request(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers,
			NetHandler handler, Context context) {
		return start(url, methodFor(data), data, null, responseBuffer, null, headers, handler, context);
	}

	public int requestPost(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers,
			NetHandler handler, Context context) {
		// An empty body still sends Content-Length: 0 with the POST or PUT.
		return start(url, "POST", data != null ? data : new byte[0], null, responseBuffer, null, headers, handler,
				context);
	}

	public int requestPut(String url, byte[] data, ResponseBuffer responseBuffer, HashMap<String, Object> headers,
			NetHandler handler, Context context) {
		return start(url, "PUT", data != null ? data : new byte[0], null, responseBuffer, null, headers, handler,
				context);
	}

	/** Sets the connect and the read timeout of later requests, in milliseconds. */
	public void setTimeout(long timeout) {
		// TimeoutConfig is static, so this also applies to other instances and to ImageDownloader,
		// for connections opened later.
		TimeoutConfig.connectTimeout = (int) timeout;
		TimeoutConfig.readTimeout = (int) timeout;
	}

	public void setCacheEnabled(boolean isCacheEnabled) {
		cacheEnabled = isCacheEnabled;
	}

	public void setHandler(int sessionId, NetHandler handler) {
		Task task = tasks.get(sessionId);
		if (task != null) {
			task.handler = handler;
		}
	}

	/** The saved file path of a download, or the reply text of a request without a ResponseBuffer. */
	public String getResponseText(int sessionId) {
		return responseTexts.get(sessionId);
	}

	public long getContentLength(int sessionId) {
		Task task = tasks.get(sessionId);
		// This is 0 for an unknown or cancelled id, and -1 while the server gave no length.
		return task != null ? task.contentLength : 0;
	}

	/** The connection of a request that is neither cancelled nor released, else null. */
	public HttpURLConnection getConnection(int sessionId) {
		Task task = tasks.get(sessionId);
		return task != null ? task.connection : null;
	}

	public Map<String, List<String>> getResponseHeaders(int sessionId) {
		Task task = tasks.get(sessionId);
		return task != null ? task.responseHeaders : null;
	}

	public void cancelRequest(int sessionId) {
		// Removing the task makes the getters return null or 0, but responseTexts keeps its entry
		// until release.
		Task task = tasks.remove(sessionId);
		if (task != null) {
			task.cancelled = true;
			HttpURLConnection conn = task.connection;
			if (conn != null) {
				// Disconnecting from this thread makes the worker's blocked read throw; its error
				// is not posted.
				conn.disconnect();
			}
		}
	}

	public void closeConnection(int sessionId) {
		Task task = tasks.get(sessionId);
		// This does not mark the task cancelled, so the worker still posts MSG_ERROR for the
		// broken read.
		if (task != null && task.connection != null) {
			task.connection.disconnect();
		}
	}

	public void release() {
		// Iterating a ConcurrentHashMap's keys while cancelRequest removes them does not throw.
		for (Integer id : tasks.keySet()) {
			cancelRequest(id);
		}
		responseTexts.clear();
	}
}
