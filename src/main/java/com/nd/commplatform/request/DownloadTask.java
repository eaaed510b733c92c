/*
 * Wraps one HTTP download to a file path. startDownload registers a single TaskListener on a
 * NetHandler, asks HttpRequestManager for the download and keeps the returned task id. The
 * listener drops events for other ids and passes the rest to a DownloadListener2, keyed by the
 * URL.
 */
package com.nd.commplatform.request;

import android.content.Context;

public class DownloadTask {

	private Context context;

	private String url;

	private String filePath;

	/**
	 * Stays 0 until startDownload stores the id returned by the request manager.
	 */
	private int taskId = 0;

	private DownloadListener2 listener;

	private NetHandler request;

	private TaskListener requestListener;

	final class TaskListener implements NetHandler.OnStartListener, NetHandler.OnStateListener,
			NetHandler.OnErrorListener, NetHandler.OnProgressListener {

		public void onError(int taskId, int state, Exception ex) {
			// Only a non-zero state is reported as a failure.
			if (taskId == DownloadTask.this.taskId && state != 0 && null != listener) {
				listener.onFailed(url);
			}
		}

		/**
		 * Any state event for this task is reported as completion, and the request is then stopped
		 * to release it.
		 */
		public void onState(int taskId, int state) {
			if (taskId == DownloadTask.this.taskId) {
				if (null != listener) {
					listener.onComplete(url, filePath);
				}
				releaseTask(DownloadTask.this.taskId);
			}
		}

		public void onProgress(int taskId, long size, long total) {
			if (taskId == DownloadTask.this.taskId && null != listener) {
				listener.onProgress(url, size, total);
			}
		}

		public void onStart(int taskId, int state) {
			// A non-zero start state means the request did not start, and it is reported as a
			// failure.
			if (state != 0 && taskId == DownloadTask.this.taskId) {
				if (null != listener) {
					listener.onFailed(url);
				}
			}
		}
	}

	public DownloadTask(Context context, String url, String filePath) {
		this.context = context;
		this.url = url;
		this.filePath = filePath;
	}

	public void setListener(DownloadListener2 listener) {
		this.listener = listener;
	}

	public int startDownload() {
		request = new NetHandler();
		requestListener = new TaskListener();

		request.setOnStartListener(requestListener);
		request.setOnErrorListener(requestListener);
		request.setOnStateListener(requestListener);
		request.setOnProgressListener(requestListener);

		taskId = HttpRequestManager.getInstance().requestDownload(url, filePath, false,
				null, request, context);
		return taskId;
	}

	private void releaseTask(int taskId) {
		try {
			HttpRequestManager.getInstance().stopRequest(taskId, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so DownloadService can stop a request knowing only its id.
	 */
	public static void cancelTask(int taskId) {
		try {
			HttpRequestManager.getInstance().stopRequest(taskId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
