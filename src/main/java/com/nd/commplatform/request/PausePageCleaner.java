package com.nd.commplatform.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the cached pause and exit page images that no stored ad uses any more.
 */
public class PausePageCleaner {

	public static void startPauseCleanup(Context context) {
		List<String> urls = new ArrayList<String>();
		List<PauseAdEntry> ads = PlatformCacheManager.getInstance(context).getPopupList();
		// A null list counts as no ads, so the cleaner gets an empty list of images still in use.
		for (PauseAdEntry ad : ads == null ? new ArrayList<PauseAdEntry>() : ads) {
			// Ads without an image URL add nothing to the list.
			if (!TextUtils.isEmpty(ad.getImageUrl())) {
				urls.add(ad.getImageUrl());
			}
		}
		new SdCardImageCache().clearStaleImages(urls, SdCardImageCache.PageType.Pause);
	}

	/**
	 * Same as startPauseCleanup, for the exit page ads and their images.
	 */
	public static void startExitCleanup(Context context) {
		List<String> urls = new ArrayList<String>();
		List<ExitAdEntry> ads = PlatformCacheManager.getInstance(context).getAllAds();
		for (ExitAdEntry ad : ads == null ? new ArrayList<ExitAdEntry>() : ads) {
			if (!TextUtils.isEmpty(ad.getImageUrl())) {
				urls.add(ad.getImageUrl());
			}
		}
		new SdCardImageCache().clearStaleImages(urls, SdCardImageCache.PageType.Exit);
	}
}
