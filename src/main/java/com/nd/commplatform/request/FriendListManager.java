/*
 * Maintains one owner's friend entries and fetches each friend's user info. addFriend and
 * refreshFriend queue a UserInfoLoader, and every flush re-requests all idle loaders. A successful
 * result copies the info into the matching item and marks it synced, while mergeFromServer
 * reconciles the list with a server FriendTable and marks changed or new entries. Changes reach
 * the FriendListManager2 passed in as notifyListener codes 1 (all pending loads done), 2 (removal)
 * and 3 (remark update), and getVisibleFriends exposes only synced items.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdUserInfo;

import java.util.ArrayList;
import java.util.List;

public class FriendListManager {
	
	class UserInfoLoader extends NdCallbackListener {
		private String uin;
		private Context context;
		private static final int STATE_IDLE = 0, STATE_LOADING = 1, STATE_DONE = 2;
		private int state = STATE_IDLE;

		public UserInfoLoader(String uin, Context context) {
			this.uin = uin;
			this.context = context;
		}

		public void cancel() {
			destroy();
		}

		/**
		 * Only an idle loader sends a request; a loading or finished one returns false, so
		 * repeated flushes never duplicate an in-flight request.
		 */
		public boolean request() {
			if (STATE_DONE == state || STATE_LOADING==state )
				return false;
			if (state == STATE_IDLE)
				state = STATE_LOADING;
			UserInfoRequest request = new UserInfoRequest();
			request.requestUserInfo(uin, "1", "1", "1", context, this);
			return true;
		}

		public void onResult(int code, NdUserInfo userInfo) {
			// On an error code or empty result the loader returns to idle, and the flush sends it
			// again together with any other idle loaders.
			if (code != 0) {
				state = STATE_IDLE;
				flushCallbacks();
				return;
			}
			if (userInfo == null) {
				state = STATE_IDLE;
				flushCallbacks();
				return;
			}

			applyUserInfo(userInfo);
			state = STATE_DONE;
			// A loader leaves the queue only on success, and flush returns false just when the
			// queue is now empty, so code 1 fires once, after the last pending load. With loaders
			// A and B, A finishing leaves B queued and notifies nothing; B finishing empties the
			// queue and notifies.
			callbacks.remove(this);
			if (!flushCallbacks())
				syncer.notifyListener(1);
		}

		@Override
		public void callback(int code, Object payload) {
			onResult(code, (NdUserInfo)payload);
		}
	}

	private List<FriendItem> items = new ArrayList<FriendItem>();
	private String ownerUin;
	private List<UserInfoLoader> callbacks = new ArrayList<UserInfoLoader>();
	private FriendListManager2 syncer;

	public FriendListManager(FriendListManager2 owner) {
		syncer = owner;
	}

	public void switchOwner(String newOwner) {
		cancelCallbacks();
		clearItems();
		ownerUin = newOwner;
	}

	public String getOwner() {
		return ownerUin;
	}

	public void addFriend(String uin, Context context) {
		FriendItem item = new FriendItem();
		// setName(null) stores "", so a new item's name differs from any non-empty server update
		// time in the next merge.
		item.setName(null);
		item.setInfo(null);
		item.setUin(uin);
		item.setState(FriendItem.STATE_ADDED);

		List<FriendItem> list = items;

		if (null == list) {
			list = new ArrayList<FriendItem>();
			items = list;
		}

		list.add(item);
		callbacks.add(new UserInfoLoader(uin, context));
		flushCallbacks();
	}

	public void refreshFriend(String uin, Context context) {
		// Unlike addFriend, this queues only an info load; the list and the item states stay as
		// they are.
		if (null == items)
			return;
		callbacks.add(new UserInfoLoader(uin, context));
		flushCallbacks();
	}

	private boolean flushCallbacks() {
		int size = callbacks.size();
		if (size == 0)
			return false;
		for (int i = 0; i < size; i++) {
			callbacks.get(i).request();
		}
		return true;
	}

	public void updateRemark(String uin, String newRemark) {
		List<FriendItem> list = items;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			FriendItem item = list.get(i);
			if (!item.getUin().equals(uin)) {
				continue;
			}

			FriendSection friend = item.getInfo();
			if (null != friend)
				friend.setRemark(newRemark);
			// Notifies for the first matching uin even when its info section is absent; no match
			// means no notification.
			syncer.notifyListener(3);
			break;
		}
	}

	public void cancelCallbacks() {
		int size = callbacks.size();
		for (int i = 0; i < size; i++) {
			callbacks.get(i).cancel();
		}
		callbacks.clear();
	}

	public void removeFriend(String uin) {
		int size = items.size();

		for (int i = 0; i < size; i++) {
			if (!items.get(i).getUin().equals(uin))
				continue;
			items.remove(i);
			break;
		}

		// Notifies code 2 whether or not a matching uin was found.
		syncer.notifyListener(2);
	}

	public void setItems(List<FriendItem> list) {
		if (null == list)
			list = new ArrayList<FriendItem>();
		items = list;
	}

	/**
	 * Removing each matched uin from table leaves the second loop, over table.getFriends(), to add
	 * the entries with no local item. For example, with items A (name "t1") and B, and a table
	 * with A "t2" and C "t3": B is marked deleted and removed, A is renamed "t2" and marked
	 * changed, C is added, dirty becomes [A, C] and the result is true. Additions alone return
	 * false.
	 */
	public boolean mergeFromServer(FriendTable table, List<String> dirty) {
		List<FriendItem> removeList = new ArrayList<FriendItem>();
		List<FriendItem> addList = new ArrayList<FriendItem>();
		List<FriendItem> list = items;
		int size = list.size();

		for (int i = 0; i < size; i++) {
			FriendItem item = list.get(i);
			String uin = item.getUin();
			FriendEntry entry = table.getFriend(uin);
			if (entry == null) {
				removeList.add(item);
				item.setState(FriendItem.STATE_DELETED);
				continue;
			}

			FriendSection detail = item.getInfo();
			// Items whose info has not arrived yet get an empty section to hold the remark.
			if (null == detail) {
				detail = new FriendSection();
				item.setInfo(detail);
			}
			detail.setRemark(entry.getComment());
			String nickName = item.getName();
			String updateTime = entry.getUpdateTime();
			// Here the item's name field holds the server update time; a differing value marks the
			// entry changed and dirty.
			if (null == nickName || !nickName.equals(updateTime)) {
				item.setName(updateTime);
				item.setState(FriendItem.STATE_CHANGED);
				dirty.add(uin);
			}

			table.removeFriend(uin);
		}

		for (FriendEntry entry : table.getFriends()) {
			if (entry == null)
				continue;
			FriendSection detail = new FriendSection();
			detail.setUin(entry.getUin());
			detail.setRemark(entry.getComment());
			FriendItem newItem = new FriendItem();
			newItem.setUin(entry.getUin());
			newItem.setName(entry.getUpdateTime());
			newItem.setState(FriendItem.STATE_ADDED);
			newItem.setInfo(detail);
			addList.add(newItem);
			dirty.add(entry.getUin());
		}

		items.removeAll(removeList);
		items.addAll(addList);
		return removeList.size() > 0;
	}

	public List<FriendItem> getItems() {
		return items;
	}

	private void clearItems() {
		items.clear();
	}

	public void updateUsers(List<NdUserInfo> userInfos) {
		int size = userInfos.size();
		for (int i = 0; i < size; i++) {
			applyUserInfo(userInfos.get(i));
		}
	}

	private void applyUserInfo(NdUserInfo userInfo) {

		List<FriendItem> list = items;
		int size = list.size();
		String uin = userInfo.getUin();

		for (int i = 0; i < size; i++) {
			FriendItem item = list.get(i);
			if (!uin.equals(item.getUin()))
				continue;
			FriendSection friend = item.getInfo();
			if (null == friend) {
				friend = new FriendSection();
				item.setInfo(friend);
			}
			copyUserInfo(friend, userInfo);
			item.setState(FriendItem.STATE_SYNCED);
			break;
		}
	}

	private static void copyUserInfo(FriendSection friend, NdUserInfo userInfo) {
		friend.setUin(userInfo.getUin());
		friend.setBornDay(userInfo.getBornDay());
		friend.setBornMonth(userInfo.getBornMonth());
		friend.setBornYear(userInfo.getBornYear());
		friend.setCheckSum(userInfo.getCheckSum());
		friend.setCity(userInfo.getCity());
		friend.setEmotion(userInfo.getEmotion());
		friend.setNickName(userInfo.getNickName());
		friend.setPoint(userInfo.getPoint());
		friend.setProvince(userInfo.getProvince());
		friend.setSex(userInfo.getSex());
		friend.setTrueName(userInfo.getTrueName());
	}

	public List<FriendSection> getVisibleFriends() {
		List<FriendSection> friends = new ArrayList<FriendSection>();

		List<FriendItem> items = this.items;

		if (null == items)
			return friends;

		int size = items.size();

		for (int i = 0; i < size; i++) {
			FriendItem item = items.get(i);

			if (item.getState() != FriendItem.STATE_SYNCED)
				continue;

			FriendSection info = item.getInfo();

			if (null == info)
				continue;

			// Adds clones rather than the stored sections themselves.
			friends.add((FriendSection)info.clone());
		}
		return friends;
	}
}
