/*
 * Gives one entry point to several local stores: start configs and activities, pause ads and
 * ranks, exit ads and pages, analytics events and purchase orders. getInstance keeps a single
 * instance built from the first Context passed in, and contexts passed later are ignored. Most
 * methods pass straight through to one DAO. The pick methods query a filtered list and choose
 * entries at random by weight through WeightedRandom, returning null when nothing is chosen.
 * Whether PackageChecker.isGameCenterInstalled returns true changes the filter used for the launch
 * item and the exit page.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.nd.commplatform.entry.NdBuyInfo;

import java.util.ArrayList;
import java.util.List;

public class PlatformCacheManager {
	
	private static PlatformCacheManager instance = null;
	private Context context;
	
	/**
	 * Stores StartAdEntry rows; queryBanners, saveBanner, clearBanners and getImageUrls use it.
	 */
	private ConfigDao bannerDao;
	/**
	 * Stores ActivityStartAdEntry rows, which are also read by getImageUrls.
	 */
	private ActivityDao textNoticeDao;
	/**
	 * Stores AnalyticsEvent rows; saveImage, getImages and clearImages all go to it.
	 */
	private AnalyticsProvider imageDao;
	/**
	 * Stores ExitAdEntry rows, together with their installed and image-downloaded flags.
	 */
	private AdProvider adDao;
	/**
	 * Stores ExitRankEntry pages, which getConfig picks from.
	 */
	private AdPageProvider configDao;
	
	/**
	 * Stores PauseAdEntry rows for the popup, notice and recommend getters.
	 */
	private PauseAdDao noticeDao;
	/**
	 * Stores PauseRankEntry rows, which getLaunchItem picks from.
	 */
	private PauseRankDao launchDao;
	/**
	 * Stores purchase orders and returns them as BuyRecord objects.
	 */
	private OmissiveOrderDao buyRecordDao;
	
	/**
	 * All eight stores are built here from the same context. The constructor is public, so callers
	 * can also make an instance apart from the shared one.
	 */
	public PlatformCacheManager(Context context) {
		this.context = context;
		adDao = new AdProvider(context);
		noticeDao = new PauseAdDao(context);
		launchDao= new PauseRankDao(context);
		configDao = new AdPageProvider(context);
		bannerDao = new ConfigDao(context);
		textNoticeDao = new ActivityDao(context);
		imageDao = new AnalyticsProvider(context);
		buyRecordDao = new OmissiveOrderDao(context);
	}
	
	/**
	 * Synchronized so that two threads calling first at the same time cannot both build an
	 * instance.
	 */
	public synchronized static PlatformCacheManager getInstance(Context context) {
		if (null == instance) {
			instance = new PlatformCacheManager(context);
		}
		
		return instance;
	}
	
	public List<StartAdEntry> queryBanners(long timeNow) {
		return bannerDao.queryConfigs(timeNow);
	}
	
	public void clearBanners() {
		bannerDao.deleteAll();
	}
	
	public void saveBanner(StartAdEntry bannerEntry) {
		bannerDao.insertConfig(bannerEntry);
	}
	
	public List<ActivityStartAdEntry> queryTextNotices(long timeNow) {
		return textNoticeDao.queryActivities(timeNow);
	}
	
	public void saveTextNotice(ActivityStartAdEntry action) {
		textNoticeDao.insertActivity(action);
	}
	
	public void clearTextNotices() {
		textNoticeDao.deleteAll();
	}
	
	/**
	 * Collects every non-empty image URL, first from each stored start config (background, then
	 * primary) and then from each activity. Duplicates are kept, and the list is empty rather than
	 * null when nothing is stored.
	 */
	public List<String> getImageUrls() {
		List<String> imageUrls = new ArrayList<String>();
		List<StartAdEntry> bgImages = bannerDao.getConfigs();
		List<ActivityStartAdEntry> textNotices = textNoticeDao.getActivities();
		
		if (bgImages != null && bgImages.size() > 0) {
			for (StartAdEntry entry : bgImages) {
				if (!TextUtils.isEmpty(entry.getBackgroundImageUrl()))
					imageUrls.add(entry.getBackgroundImageUrl());
				
				if (!TextUtils.isEmpty(entry.getPrimaryImageUrl()))
					imageUrls.add(entry.getPrimaryImageUrl());
			}
		}
		if (textNotices != null && textNotices.size() > 0) {
			for (ActivityStartAdEntry entry : textNotices) {
				if (!TextUtils.isEmpty(entry.getActivityImageUrl()))
					imageUrls.add(entry.getActivityImageUrl());
			}
		}
		return imageUrls;
	}
	
	public void saveNotice(PauseAdEntry entry) {
		noticeDao.insertAd(entry);
	}

	public List<PauseAdEntry> getRecommendList(){
		return noticeDao.queryAds(3, null, null);
	}
	public List<PauseAdEntry> getPopupList(){
		return noticeDao.queryAds(0, null, null);
	}
	
	public void updatePopupFlag(String key, boolean isInstalled) {
		noticeDao.setInstalled(key, isInstalled);
	}
	
	public void clearPopups() {
		noticeDao.clearInstalled();
	}
	
	public void updateNoticeFlag(String key, boolean isInstalled) {
		noticeDao.setImageDownloaded(key, isInstalled);
	}
	
	public void clearNotices() {
		noticeDao.deleteAll();
	}
	
	public void saveLaunchItem(PauseRankEntry entry) {
		launchDao.insertRank(entry);
	}
	
	public PauseAdEntry getTopPopup() {
		// Draws one entry from queryAds(1, null, null), weighted by item rank; returns null if the
		// query is empty or the draw returns nothing.
		List<PauseAdEntry> list = noticeDao.queryAds(1, null, null);
		
		if (list != null && list.size() > 0) {
			// A raw List is used because pickWeighted returns the chosen payload objects, which
			// are then cast back to PauseAdEntry.
			List items = new ArrayList<WeightedRandom.WeightedItem>();
			for (PauseAdEntry entry : list) {
				items.add(new WeightedRandom.WeightedItem(entry, entry.getItemRank()));
			}
			
			items = WeightedRandom.pickWeighted(items, 1);
			
			if (items != null && items.size() > 0)
				return (PauseAdEntry)items.get(0);
		}
		return null;
	}
	
	public PauseAdEntry getTopNotice() {
		List<PauseAdEntry> list = noticeDao.queryAds(2, null, null);
		
		if (list != null && list.size() > 0) {
			List items = new ArrayList<WeightedRandom.WeightedItem>();
			for (PauseAdEntry entry : list) {
				items.add(new WeightedRandom.WeightedItem(entry, entry.getItemRank()));
			}
			
			items = WeightedRandom.pickWeighted(items, 1);
			if (items != null && items.size() > 0)
				return (PauseAdEntry)items.get(0);
		}
		return null;
	}
	
	public PauseAdEntry getFirstFlaggedPopup() {
		// Same weighted draw as the other pickers, but the query passes "1" as its third filter
		// argument.
		List<PauseAdEntry> list = noticeDao.queryAds(4, null, "1");
		
		if (list != null && list.size() > 0) {
			List items = new ArrayList<WeightedRandom.WeightedItem>();
			for (PauseAdEntry entry : list) {
				items.add(new WeightedRandom.WeightedItem(entry, entry.getItemRank()));
			}
			
			items = WeightedRandom.pickWeighted(items, 1);
			
			if (items != null && items.size() > 0)
				return (PauseAdEntry)items.get(0);
		}
		return null;
	}
	
	public PauseRankEntry getLaunchItem() {
		String url = null;
		// url stays null unless the check returns true, in which case "2" is passed to queryRanks.
		// Here the weights come from page rank, not item rank.
		boolean gameCenterInstalled = PackageChecker.isGameCenterInstalled(context);
		if(gameCenterInstalled){
			url = "2";
		}
		List<PauseRankEntry> list = launchDao.queryRanks(url);
		
		if (list != null && list.size() > 0) {
			List items = new ArrayList<WeightedRandom.WeightedItem>();
			for (PauseRankEntry entry : list) {
				items.add(new WeightedRandom.WeightedItem(entry, entry.getPageRank()));
			}
			
			items = WeightedRandom.pickWeighted(items, 1);
			
			if (items != null && items.size() > 0)
				return (PauseRankEntry)items.get(0);
		}
		
		return null;
	}
	
	public PauseAdEntry getCurrentNotice() {
		// Sets both filter arguments ("0" and "1"), whereas getRecommendList uses the same first
		// argument with no filters.
		List<PauseAdEntry> list = noticeDao.queryAds(3, "0", "1");
		
		if (list != null && list.size() > 0) {
			List items = new ArrayList<WeightedRandom.WeightedItem>();
			for (PauseAdEntry entry : list) {
				items.add(new WeightedRandom.WeightedItem(entry, entry.getItemRank()));
			}
			
			items = WeightedRandom.pickWeighted(items, 1);
			
			if (items != null && items.size() > 0)
				return (PauseAdEntry)items.get(0);
		}
		
		return null;
	}
	
	public void clearLaunchItems() {
		launchDao.deleteAll();
	}

	public void saveAd(ExitAdEntry entry) {
		adDao.insertAd(entry);
	}
	
	public void saveConfig(ExitRankEntry config) {
		configDao.insertAdPage(config);
	}
	
	public List<ExitAdEntry> getAdList() {
		return adDao.queryAds(2, null, null);
		
	}
	public List<ExitAdEntry> getAllAds() {
		return adDao.queryAds(0, null, null);
		
	}
	
	public void clearAds() {
		adDao.deleteAll();
	}
	
	public void clearAdFlags() {
		adDao.resetInstalled();
	}
	
	public void updateAdFlag(String adId, boolean isInstalled) {
		adDao.updateInstalled(adId, isInstalled);
	}
	
	public void updateConfigFlag(String url, boolean isInstalled) {
		adDao.updateImageDownloaded(url, isInstalled);
	}
	
	public ExitRankEntry getConfig() {
		String isInstalled = null;
		// The filter is "1" only when the check returns true and null otherwise; the page is then
		// drawn by its page rank.
		boolean gameCenterInstalled = PackageChecker.isGameCenterInstalled(context);
		if(gameCenterInstalled){
			isInstalled = "1";
		}
		List<ExitRankEntry> pages = configDao.queryAdPages(isInstalled);
		
		if (pages != null && pages.size() > 0) {
			List items = new ArrayList<WeightedRandom.WeightedItem>();
			for (ExitRankEntry exitEntry : pages) {
				items.add(new WeightedRandom.WeightedItem(exitEntry, exitEntry.getPageRank()));
			}
			
			items = WeightedRandom.pickWeighted(items, 1);
			
			if (items != null && items.size() > 0)
				return (ExitRankEntry)items.get(0);
		}
		
		return null;
	}
	
	public List<ExitAdEntry> getStartAds() {
		// Asks pickWeighted for four ads from queryAds(2, "0", "1"), weighted by item rank. It
		// always returns a list, which is empty when nothing is stored or drawn.
		List<ExitAdEntry> startAdEntries = adDao.queryAds(2, "0", "1");
		List<ExitAdEntry> adList = new ArrayList<ExitAdEntry>();
		if (startAdEntries != null && startAdEntries.size() > 0) {
			List list = new ArrayList<WeightedRandom.WeightedItem>();
			for (ExitAdEntry entry : startAdEntries) {
				list.add(new WeightedRandom.WeightedItem(entry, entry.getItemRank()));
			}
			
			list = WeightedRandom.pickWeighted(list, 4);
			
			if (list != null && list.size() > 0) {
				// The returned list holds the entries themselves, so it is read directly as
				// ExitAdEntry.
				for (ExitAdEntry entry : (List<ExitAdEntry>) list) {
					adList.add(entry);
				}
			}
		}
		
		return adList;
	}
	
	public ExitAdEntry getTopAd() {
		List<ExitAdEntry> exitAdEntries = adDao.queryAds(1, null, null);
		
		if (exitAdEntries != null && exitAdEntries.size() > 0) {
			List list = new ArrayList<WeightedRandom.WeightedItem>();
			for (ExitAdEntry entry : exitAdEntries) {
				list.add(new WeightedRandom.WeightedItem(entry, entry.getItemRank()));
			}
			
			list = WeightedRandom.pickWeighted(list, 1);
			
			if (list != null && list.size() > 0)
				return (ExitAdEntry)list.get(0);
		}
		
		return null;
	}
	
	public ExitAdEntry getFlaggedAd() {
		// Single weighted pick over queryAds(3, null, "1").
		List<ExitAdEntry> exitAdEntries = adDao.queryAds(3, null, "1");
		
		if (exitAdEntries != null && exitAdEntries.size() > 0) {
			List list = new ArrayList<WeightedRandom.WeightedItem>();
			for (ExitAdEntry entry : exitAdEntries) {
				list.add(new WeightedRandom.WeightedItem(entry, entry.getItemRank()));
			}
			
			list = WeightedRandom.pickWeighted(list, 1);
			
			if (list != null && list.size() > 0)
				return (ExitAdEntry)list.get(0);
		}
		
		return null;
	}
	
	public void clearConfigs() {
		configDao.deleteAll();
	}
	
	public Uri saveImage(AnalyticsEvent event) {
		return imageDao.insertEvent(event);
	}
	
	public List<AnalyticsEvent> getImages() {
		return imageDao.queryEvents();
	}
	
	public void clearImages() {
		imageDao.clearOldEvents();
	}

	/**
	 * Orders go in as NdBuyInfo, come back out of getBuyRecords as BuyRecord, and are removed one
	 * at a time by order id.
	 */
	public void saveBuyInfo(NdBuyInfo info) {
		buyRecordDao.insertOrder(info);
	}
	
	public List<BuyRecord> getBuyRecords() {
		return buyRecordDao.getOrders();
	}
	
	public void deleteBuyRecord(String orderId) {
		buyRecordDao.deleteOrder(orderId);
	}
}
