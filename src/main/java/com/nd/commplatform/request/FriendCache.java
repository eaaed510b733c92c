/*
 * Keeps two views of the last loaded friend list, an ordered copy and a uin map, each guarded by
 * its own lock, plus a separate list of selected uins. unregister empties both views and marks the
 * cache unloaded; readers get either copies or single lookups.
 */
package com.nd.commplatform.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton cache of the latest friend list, filled by FriendBgManager before it announces the list;
 * lookups by uin use the map.
 */
public class FriendCache extends FriendListObserver {

	private List<FriendSection> cachedList = new ArrayList<FriendSection>();
	private HashMap<String, FriendSection> cacheMap = new HashMap<String, FriendSection>();
	/**
	 * Set by any fill, even one with a null list, and reset by unregister; it is read and written
	 * without a lock.
	 */
	private boolean loaded = false;
	private List<String> selectedUins = new ArrayList<String>();
	private static FriendCache INSTANCE = new FriendCache();

	protected FriendCache() {
	}

	public static FriendCache getInstance() {
		return INSTANCE;
	}

	public void unregister() {
		loaded = false;

		synchronized (cachedList) {
			cachedList.clear();
		}
		synchronized (cacheMap) {
			cacheMap.clear();
		}
	}

	private void fillCache(List<FriendSection> friends) {
		// A null list still counts as loaded and leaves both views empty.
		loaded = true;

		int size = 0;

		if (null != friends)
			size = friends.size();

		synchronized (cachedList) {
			cachedList.clear();
			if (null != friends)
				cachedList.addAll(friends);
		}

		synchronized (cacheMap) {
			cacheMap.clear();
			if (null != friends) {
				for (int i = 0; i < size; i++) {
					FriendSection userInfo = friends.get(i);
					// With duplicate uins the list keeps both sections while the map keeps the
					// later one.
					cacheMap.put(userInfo.getUin(), userInfo);
				}
			}
		}
	}

	public void setSelected(List<String> uins) {
		synchronized (selectedUins) {
			// Replaces the whole selection; null means an empty selection.
			selectedUins.clear();
			if (null != uins)
				selectedUins.addAll(uins);
		}
	}

	public FriendSection getFriend(String uin) {
		synchronized (cacheMap) {
			return cacheMap.get(uin);
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public List<FriendSection> getAll() {
		// The copy is taken under the lock, so callers can iterate or change it while a fill runs.
		List<FriendSection> list = new ArrayList<FriendSection>();
		synchronized (cachedList) {
			list.addAll(cachedList);
		}
		return list;
	}

	public boolean isSelected(String uin) {
		synchronized (selectedUins) {
			return selectedUins.contains(uin);
		}
	}

	public int selectedCount() {
		synchronized (selectedUins) {
			return selectedUins.size();
		}
	}

	@Override
	public void onFriendsChanged(List<FriendSection> friends) {
		fillCache(friends);
	}
}
