package com.nd.commplatform.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the download of the pause and exit page images of the stored ads (the images
 * PausePageCleaner keeps), so the pages can show them.
 */
public class DownloadTaskScheduler {

	public static void startPauseTasks(Context context) {
		List<String> urls = new ArrayList<String>();
		List<PauseAdEntry> ads = PlatformCacheManager.getInstance(context).getPopupList();
		// A missing list counts as empty, so the downloader is still called, with no addresses.
		for (PauseAdEntry ad : ads == null ? new ArrayList<PauseAdEntry>() : ads) {
			// Ads without an image address are skipped. The same address may be queued twice if
			// two ads share it.
			if (!TextUtils.isEmpty(ad.getImageUrl())) {
				urls.add(ad.getImageUrl());
			}
		}
		ImageDownloader.getInstance().addTasks(urls, SdCardImageCache.PageType.Pause);
	}

	public static void startExitTasks(Context context) {
		List<String> urls = new ArrayList<String>();
		// Exit ads go through the same filtering as the pause ads above.
		List<ExitAdEntry> ads = PlatformCacheManager.getInstance(context).getAllAds();
		for (ExitAdEntry ad : ads == null ? new ArrayList<ExitAdEntry>() : ads) {
			if (!TextUtils.isEmpty(ad.getImageUrl())) {
				urls.add(ad.getImageUrl());
			}
		}
		ImageDownloader.getInstance().addTasks(urls, SdCardImageCache.PageType.Exit);
	}
}
