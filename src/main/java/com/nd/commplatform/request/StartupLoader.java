/*
 * Refreshes the start, pause and exit ad data. Each loader sends the screen size and a stored
 * last-modified stamp with its request; on a zero error code it replaces the matching
 * PlatformCacheManager lists and stores the new stamp in Preferences. The start loader then queues
 * image downloads, while the pause and exit loaders start their cleanup and download tasks after
 * every response, whether it succeeded or not.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.List;

public final class StartupLoader {
	
	public static void loadAll(Context context) {
		// The three requests are issued independently, and none of them uses another's result.
		loadStartData(context);
		loadPauseData(context);
		loadExitData(context);
	}
	
	public static void loadStartData(final Context context) {
		
		int screenWidth = ScreenUtils.getScreenWidth(context);
		int screenHeight = ScreenUtils.getScreenHeight(context);
		// Banner ads and activity notices each have their own stamp; when no stamp has been stored
		// yet, the default empty string is sent.
		final String adLastModified = Preferences.getInstance(context).getString("pref_key_start_ad_lastmodified", "");
		final String activityAdLastModified = Preferences.getInstance(context).getString("pref_key_start_activity_lastmodified", "");
		
		/*setup request*/
		StartAdRequest mStartAdRequest = new StartAdRequest();
		mStartAdRequest.execute(context, screenWidth, screenHeight, adLastModified, activityAdLastModified, new NdCallbackListener<StartConfigPage>() {
			
			public void callback(int errorcode, StartConfigPage entry) {
				if (errorcode == 0) {
					final String fLastModified = entry.getAdLastModified();
					final String fActivityLastModified = entry.getActivityAdLastModified();

					// Each section is refreshed only when the server's stamp differs from the
					// stored one. The new stamp is saved even if its list is empty, and in that
					// case the old cached items stay. For example, a new stamp with no ads keeps
					// the previous banners and skips this branch until the stamp changes again.
					if (!adLastModified.equals(fLastModified)) {
						Preferences.getInstance(context).putString("pref_key_start_ad_lastmodified", fLastModified);

						List<StartAdEntry> startAdList = entry.getAdList();
						if (startAdList != null && startAdList.size() > 0) {
							PlatformCacheManager cacheManager = PlatformCacheManager.getInstance(context);
							// Clearing before saving makes the cache hold exactly the new list,
							// with no duplicates left from earlier loads.
							cacheManager.clearBanners();
							for (StartAdEntry startAdEntry : startAdList) {
								cacheManager.saveBanner(startAdEntry);
							}
						}
					}
					
					if (!activityAdLastModified.equals(fActivityLastModified)) {
						Preferences.getInstance(context).putString("pref_key_start_activity_lastmodified", fActivityLastModified);

						List<ActivityStartAdEntry> activityAdList = entry.getActivityAdList();
						if (activityAdList != null && activityAdList.size() > 0) {
							PlatformCacheManager cacheManager = PlatformCacheManager.getInstance(context);
							cacheManager.clearTextNotices();
							for (ActivityStartAdEntry activityStartAdEntry : activityAdList) {
								cacheManager.saveTextNotice(activityStartAdEntry);
							}
						}
					}
					
					/*begin to download some picture*/
					List<String> imageList = PlatformCacheManager.getInstance(context).getImageUrls();
					// Images are queued on every successful response, whether or not either list
					// changed, using all the URLs now in the cache.
					ImageDownloader.getInstance().addTasks(imageList, SdCardImageCache.PageType.Start, null);
					ImageDownloader.getInstance().addTasks(imageList, SdCardImageCache.PageType.Start);
				}
			}
			
		});
	}

	public static void loadPauseData(final Context context) {
		
		int screenWidth = ScreenUtils.getScreenWidth(context);
		int screenHeight = ScreenUtils.getScreenHeight(context);
		String lastModifiedDate = Preferences.getInstance(context).getString("pref_key_pause_lastmodified", "");
		
		/*setup request*/
		PauseRequest mPauseRequest = new PauseRequest();
		mPauseRequest.execute(context, screenWidth, screenHeight, lastModifiedDate, new NdCallbackListener<PauseConfigPage>() {
			
			public void callback(int errorcode, PauseConfigPage entry) {
				if(errorcode == 0){
				
					List<PauseAdEntry> adList = entry.getAdList();
					List<PauseRankEntry> rankList = entry.getRank();
					
					// Unlike the start data, no stamp comparison is made here: a non-empty list
					// always replaces the cached one, and an empty or null list leaves the cache
					// untouched.
					if(adList != null && adList.size() > 0){
						PlatformCacheManager.getInstance(context).clearNotices();
						for(PauseAdEntry ad : adList){
							PlatformCacheManager.getInstance(context).saveNotice(ad);
						}
					}
					
					if(rankList != null && rankList.size() > 0){
						PlatformCacheManager.getInstance(context).clearLaunchItems();
						for(PauseRankEntry pauseRankEntry : rankList){
							PlatformCacheManager.getInstance(context).saveLaunchItem(pauseRankEntry);
						}
					}
					
					/*need to record last modified*/
					Preferences.getInstance(context).putString("pref_key_pause_lastmodified", entry.getLastModified());
				}
				
				// Cleanup and download scheduling run after every callback, including failed
				// requests with a non-zero error code.
				PausePageCleaner.startPauseCleanup(context);
				DownloadTaskScheduler.startPauseTasks(context);
			}
		});
	}

	public static void loadExitData(final Context context) {
		
		int screenWidth = ScreenUtils.getScreenWidth(context);
		int screenHeight = ScreenUtils.getScreenHeight(context);
		String lastModifiedDate = Preferences.getInstance(context).getString("pref_key_exit_lastmodified", "");
		
		/*setup request*/
		ExitRequest mExitRequest = new ExitRequest();
		mExitRequest.execute(context, screenWidth, screenHeight, lastModifiedDate, new NdCallbackListener<ExitConfigPage>() {
			
			public void callback(int errorcode, ExitConfigPage entry) {
				if(errorcode == 0){
				
					List<ExitAdEntry> adList = entry.getAdList();
					List<ExitRankEntry> rankList = entry.getRank();
					
					// As with the pause data, each non-empty list fully replaces its cached
					// counterpart, and the stamp is stored on any success.
					if(adList != null && adList.size() > 0){
						PlatformCacheManager.getInstance(context).clearAds();
						for(ExitAdEntry ad : adList){
							PlatformCacheManager.getInstance(context).saveAd(ad);
						}
					}
					
					if(rankList != null && rankList.size() > 0){
						PlatformCacheManager.getInstance(context).clearConfigs();
						for(ExitRankEntry exitRankEntry : rankList){
							PlatformCacheManager.getInstance(context).saveConfig(exitRankEntry);
						}
					}
					
					/*need to record last modified*/
					Preferences.getInstance(context).putString("pref_key_exit_lastmodified", entry.getLastModified());
				}
				
				// Exit cleanup and download tasks start regardless of the error code.
				PausePageCleaner.startExitCleanup(context);
				DownloadTaskScheduler.startExitTasks(context);
			}
		});
	}

}
