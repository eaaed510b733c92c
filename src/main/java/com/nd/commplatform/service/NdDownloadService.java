/*
 * Android service shell that passes each lifecycle callback to a DownloadService object built in
 * onCreate. The static startDownload method forwards its arguments to
 * DownloadService.startDownloadService and never touches a service instance.
 */
package com.nd.commplatform.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.nd.commplatform.request.DownloadService;

public class NdDownloadService extends Service {
	private DownloadService delegate;
	public static void startDownload(Context context, String url, String requestId, long size, ResultReceiver receiver, String title) {
		DownloadService.startDownloadService(context, url, requestId, size, receiver, title);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Android calls onCreate before any bind or start callback, so the delegate exists before
		// those callbacks use it.
		delegate = new DownloadService(this);
		delegate.init();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return delegate.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return delegate.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		delegate.onStart(intent, startId);
	}
}
