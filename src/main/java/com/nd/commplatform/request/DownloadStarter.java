/*
 * Starts a download through NdDownloadService and relays the service's ResultReceiver messages to
 * a DownloadCallback on the thread that called startDownload.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.nd.commplatform.service.NdDownloadService;

public class DownloadStarter {

	private String url;
	private String fileName;
	private long size;
	private String title;
	
	private ProgressReceiver receiver;
	
	final class ProgressReceiver extends ResultReceiver {
		private DownloadCallback callback;
		
		public ProgressReceiver(Handler handler, final DownloadCallback callback) {
			super(handler);
			this.callback = callback;
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Each status code maps to one callback method. Progress and failure read their values
			// from the bundle, and unknown codes are ignored.
			switch (resultCode) {
			case DownloadCallback.STATUS_START:
				this.callback.onStart();
				break;
			case DownloadCallback.STATUS_PROGRESS:
				long downloadSize = resultData.getLong(DownloadCallback.KEY_DOWNLOAD_SIZE);
				long totalSize = resultData.getLong(DownloadCallback.KEY_FILE_SIZE);
				this.callback.onProgress(downloadSize, totalSize);
				break;
			case DownloadCallback.STATUS_COMPLETE:
				this.callback.onComplete();
				break;
			case DownloadCallback.STATUS_FAILED:
				int reason = resultData.getInt(DownloadCallback.KEY_REASON);
				this.callback.onError(reason);
				break;
			}
		}
		
	}
	
	public DownloadStarter(String url, String fileName, long size, String title) {
		this.url = url;
		this.fileName = fileName;
		this.size = size;
		this.title = title;
	}
	
	public boolean startDownload(Context context, DownloadCallback callback) {
		if (null != callback) {
			// new Handler() binds to the calling thread's Looper, so startDownload must run on a
			// thread that has one. Without a callback no new receiver is created.
			receiver = new ProgressReceiver(new Handler(), callback);
		}
		NdDownloadService.startDownload(context, fileName, url, size, receiver, title);
		// Always returns true; errors arrive only through the callback.
		return true;
	}


}
