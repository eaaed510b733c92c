/*
 * Shows a fixed, non-scrolling list of addressers and fills in their user details in timed
 * batches. show() attaches an adapter that calls back into this class through createHolder and
 * bindHolder, and it starts loadUserInfos one second later. Each round asks for up to ten rows
 * still in STATE_NONE and shows the content's loading state while waiting. Matched rows become
 * STATE_LOADED, and the next round is scheduled. When no STATE_NONE row remains, the list is
 * refreshed and made visible. A click on a loaded row opens a chat with its id.
 */
package com.nd.commplatform.request;

import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.uap.widget.NdNonScrollListAdapter;
import com.nd.commplatform.uap.widget.NdNonScrollListView;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdUserListItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityUserNonScrollListHolder implements View.OnClickListener, NdNonScrollListAdapter.NdNonScrollListItemAdapter  {
	private static final String TAG = "NdActivityUserNonScrollListViewHolder";
	private NdNonScrollListAdapter adapter;
	private List<ListUserItem> items = new ArrayList<ListUserItem>();
	
	private NdNonScrollListView listView;
	private NdFrameInnerContent content;
	
	private List<AddresserItem> users;

	public ActivityUserNonScrollListHolder(NdFrameInnerContent content, NdNonScrollListView listView, List<AddresserItem> users) {
		this.content = content;
		this.listView = listView;
		buildItems(users);
	}
	
	/**
	 * A null list leaves items empty, and show() then starts no loading.
	 */
	private void buildItems(List<AddresserItem> users) {
		this.users = users;
		if (this.users != null) {
			int size = this.users.size();
			for (int i = 0; i < size; i++) {
				ListUserItem listUserItem = new ListUserItem();
				listUserItem.entry = this.users.get(i);
				
				items.add(listUserItem);
			}
		}
	}

	public void show() {
		createAdapter();
		// The listener is set on the list view itself; onClick reads a UserListItemHolder tag from
		// whatever view it receives.
		listView.setOnClickListener(this);
		listView.setListAdapter(adapter);
		// With no rows nothing is loaded, so the visibility change in loadUserInfos never runs.
		if (items.size() > 0) {
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadUserInfos();
				}
			}, 1000);
		}
	}
	
	private void loadUserInfos() {
		// Picks only STATE_NONE rows, the first ten in order. For example, 25 rows give batches of
		// 10, 10 and 5; the fourth round finds none, refreshes the list and shows it.
		final int PAGE_COUNT = 10;
		List<String> request = new ArrayList<String>();
		for (int i = 0, size = items.size(); i < size; i++) {
			ListUserItem listItem = items.get(i);
			if (listItem.state == ListUserItem.STATE_NONE) {
				if (request.size() < PAGE_COUNT) {
					request.add(listItem.entry.getId());
				} else {
					break;
				}
			}
		}
		// When no STATE_NONE row remains, the refresh is posted to the view's queue and the list
		// is made visible.
		if (request.size() <= 0) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			listView.setVisibility(View.VISIBLE);
			return;
		}
		
		NdCallbackListener callback = new NdCallbackListener() {
			public void onUsersLoaded(int error, List<NdUserInfo> infos) {
				// The loading state ends on both success and error.
				content.setLoading(false);
				if (error == 0 && null != infos) {
					int found = 0;
					for (int i = 0, size = infos.size(); i < size; i++) {
						NdUserInfo info = infos.get(i);
						int size1 = items.size();
						for (int j = 0; j < size1; j++) {
							ListUserItem listItem = items.get(j);
							if (listItem.state != ListUserItem.STATE_LOADED) {
								String uin = info.getUin();
								if (uin != null && uin.equals(listItem.entry.getId())) {
									listItem.userInfo = info;
									listItem.state = ListUserItem.STATE_LOADED;
									
									found++;
								}
							}
						}
					}
					for (int j = 0, size1 = items.size(); j < size1; j++) {
						ListUserItem listItem = items.get(j);
						// Requested ids that the reply did not contain move to STATE_REQUESTED.
						// The selection skips that state, so those rows stay cleared in
						// bindHolder.
						if (listItem.state == ListUserItem.STATE_NONE
								&& request.contains(listItem.entry.getId())) {
							listItem.state = ListUserItem.STATE_REQUESTED;
						}
					}
					// After success the next batch follows in one second; ids that the
					// reply omitted are not requested again.
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadUserInfos();
						}
					}, 1000);
				} else {
					// On error no state changes, so the same ids are picked again on the retry
					// five seconds later; this repeats until a call succeeds.
					ToastHelper.showErrorToast(this, listView.getContext(),
							error);
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadUserInfos();
						}
					}, 5000);
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void callback(int error, Object result) {
				onUsersLoaded(error, (List<NdUserInfo>) result);
			}
		};
		// This is paired with setLoading(false) at the start of the callback.
		content.setLoading(true);
		content.addListener(callback);
		ServiceClient client = ServiceClient.getInstance();
		client.queryUserInfos(request,
				true, false, false, listView.getContext(),
				callback);
	}
	
	private void createAdapter() {
		// Built at most once, so later calls reuse the same instance.
		if (adapter != null) {
			return;
		}
		
		adapter = new NdNonScrollListAdapter(listView.getContext(), items, AppResources.Layout.nonScrollUserListItem, this);
	}

	static class ListUserItem {
		public static final int STATE_NONE = 0; // none operate.
		public static final int STATE_REQUESTED = 1; // has send request message
		public static final int STATE_LOADED = 2; // has loaded user info
		
		public NdUserInfo userInfo;
		public AddresserItem entry;
		public int state = STATE_NONE;

		private ListUserItem() {}
	}

	@Override
	public void onClick(View v) {
		// The tag's position indexes items, and only loaded rows are made selectable.
		UserListItemHolder<?> tag = (UserListItemHolder<?>) v.getTag();
		if (tag != null && tag.isSelectable()) {
			FriendChatOpener.openChatWith(items.get(tag.getPosition()).entry
					.getId());
		}
	}

	@Override
	public void bindHolder(Object holder, Object object) {
		UserListItemHolder itemHolder = (UserListItemHolder) holder;
		ListUserItem item = (ListUserItem) object;
		// Only loaded rows are bound and made selectable; every other state clears the row.
		if (ListUserItem.STATE_LOADED == item.state) {
			itemHolder.setSelectable(true);
			itemHolder.bind(item);
		} else {
			itemHolder.clear();
		}
	}

	@Override
	public Object createHolder(View convertView) {
		NdUserListItem userListItem = (NdUserListItem) convertView;
		// The DataItem accessors read item.userInfo, which only the loaded rows that bindHolder
		// binds have. The entry number, when present, replaces the nickname, and setCheckSum
		// writes to both the user info and the entry name.
		return new UserListItemHolder<>(
				userListItem, new DataItem<ListUserItem>() {
					@Override
					public String getCheckSum() {
						return item.userInfo.getCheckSum();
					}

					public String describeUser() {
						return DeviceUtil.getUserDescription(
								listView.getContext(), item.userInfo);
					}

					@Override
					public String getNickName() {
						String number = item.entry.getNumber();
						if (number != null) {
							return number;
						}
						return item.userInfo.getNickName();
					}

					@Override
					public String getUin() {
						return item.userInfo.getUin();
					}

					@Override
					public void setCheckSum(String checkSum) {
						item.userInfo.setCheckSum(checkSum);
						item.entry.setName(checkSum);
					}

					@Override
					public CharSequence getDisplayText() {
						return describeUser();
					}
				});
	}
}
