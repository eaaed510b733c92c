package com.nd.commplatform.request;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads the ad page images (addresses from the server's ad lists) into SdCardImageCache, one
 * at a time off the UI thread, and reads them back from there.
 */
public class ImageDownloader {

	private static ImageDownloader instance = null;

	private final SdCardImageCache cache = new SdCardImageCache();

	/**
	 * One thread runs the downloads one at a time, in the order they were queued.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageDownloader");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Synchronized, so all callers share one instance, with its queue and cache.
	 */
	public static synchronized ImageDownloader getInstance() {
		if (instance == null) {
			instance = new ImageDownloader();
		}
		return instance;
	}

	/**
	 * The cached image of the address, or null while it is not downloaded.
	 */
	public Bitmap getBitmap(String url, SdCardImageCache.PageType pageType) {
		// This reads only the cache and never starts a download.
		return cache.loadImage(url, null, pageType);
	}

	public void addTasks(List<String> urls, SdCardImageCache.PageType pageType) {
		addTasks(urls, pageType, null);
	}

	/**
	 * Queues the download of each address (an image already cached is kept); callback (may be null) hears each
	 * result.
	 */
	public void addTasks(List<String> urls, final SdCardImageCache.PageType pageType,
			SdCardImageCache.DownloadCallback callback) {
		if (urls == null) {
			return;
		}
		// Without a callback, results are only logged.
		final SdCardImageCache.DownloadCallback listener = callback != null ? callback
				: new SdCardImageCache.DownloadCallback() {
					public void onResult(String url, boolean succeed) {
						Log2.logDebug("image " + url + (succeed ? " saved" : " failed"));
					}
				};
		// The list is copied, so a later change by the caller does not alter what is queued.
		for (final String url : new ArrayList<String>(urls)) {
			worker.execute(new Runnable() {
				public void run() {
					download(url, pageType, listener);
				}
			});
		}
	}

	private void download(String url, SdCardImageCache.PageType pageType,
			SdCardImageCache.DownloadCallback callback) {
		HttpURLConnection connection = null;
		try {
			// The status is not checked here. HttpURLConnection.getInputStream throws for error
			// statuses, which ends in the failure path.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TimeoutConfig.connectTimeout);
			connection.setReadTimeout(TimeoutConfig.readTimeout);
			InputStream in = connection.getInputStream();
			cache.saveImage(in, url, pageType, callback);
		} catch (Exception e) {
			Log2.logErrorThrowable(e);
			// A bad or null address, a timeout or an error status reach the callback as false.
			callback.onResult(url, false);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
