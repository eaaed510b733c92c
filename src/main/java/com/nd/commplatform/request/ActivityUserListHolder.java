/*
 * Shows a list of addressers in a ListView and loads each row's user details lazily, one request
 * per row. The constructor wraps every AddresserItem in a ListUserItem, and show() builds a single
 * adapter and attaches it. When getView first meets a row in STATE_NONE, it sends a request for
 * that row and marks the row STATE_REQUESTED. The reply copies the NdUserInfo into every row whose
 * entry id equals the returned uin, marks those rows STATE_LOADED and refreshes the adapter. Only
 * loaded rows are bound and clickable, and a click opens a chat with that row's id.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.widget.NdUserListItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityUserListHolder implements View.OnClickListener  {
	private static final String TAG = "NdActivityUserListViewHolder";
	private ArrayAdapter<?> adapter;
	/**
	 * Holds one wrapper per entry of users, in the same order, so an adapter position is also an
	 * index into both lists.
	 */
	private List<ListUserItem> items = new ArrayList<ListUserItem>();
	
	private ListView listView;
	
	private List<AddresserItem> users;

	public ActivityUserListHolder(ListView listView, List<AddresserItem> users) {
		this.listView = listView;
		buildItems(users);
	}
	
	/**
	 * A null list leaves items empty, so the adapter reports zero rows; repeated ids are kept as
	 * separate rows.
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
		setupAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Built at most once, so repeated show() calls attach the same instance.
	 */
	private void setupAdapter() {
		if (adapter != null) {
			return;
		}
		
		// The ArrayAdapter's own resource and backing list are left empty; getCount and getView
		// below read items directly.
		adapter = new ArrayAdapter<Object>(
				listView.getContext(), 0, 0) {
			@Override
			public int getCount() {
				if (items != null) {
					return items.size();
				}
				return 0;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// convertView may be a recycled row from another position, so the click listener
				// and selectable flag are reset below before the row state decides them again.
				View userListItem = convertView;
				final Context context = listView.getContext();
				if (null == userListItem) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					userListItem = (NdUserListItem) inflater
							.inflate(
									AppResources.Layout.userListItem,
									null);

					// The holder and its DataItem are created once per inflated view, stored as
					// the tag, and reused for every row that view later shows. The accessors read
					// item.userInfo, which only loaded rows have when bind is called.
					userListItem.setTag(new UserListItemHolder(
							(NdUserListItem) userListItem, new DataItem<ListUserItem>() {
								@Override
								public String getCheckSum() {
									return item.userInfo.getCheckSum();
								}

								public String describeUser() {
									return DeviceUtil.getUserDescription(
											listView.getContext(),
											item.userInfo);
								}

								@Override
								public String getNickName() {
									// The entry's number, when present, is shown in place of the
									// nickname from the loaded user info.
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
									// Writes the checksum to both the user info and the entry's
									// name, so the two stay in step.
									item.userInfo.setCheckSum(checkSum);
									item.entry.setName(checkSum);
								}

								@Override
								public CharSequence getDisplayText() {
									return describeUser();
								}
							}));
				}
				userListItem.setOnClickListener(null);

				UserListItemHolder tag = (UserListItemHolder) userListItem
						.getTag();
				tag.setPosition(position);
				tag.setSelectable(false);

				ListUserItem item = ActivityUserListHolder.this.getItem(position);
				// The request is sent only from STATE_NONE, so each row asks once; redraws while
				// the reply is pending just clear the row.
				if (ListUserItem.STATE_NONE == item.state) {
					loadUserInfo(items.get(position));
					tag.clear();
					item.state = ListUserItem.STATE_REQUESTED;
				} else if (ListUserItem.STATE_REQUESTED == item.state) {
					tag.clear();
				} else if (ListUserItem.STATE_LOADED == item.state) {
					tag.setSelectable(true);
					tag.bind(item);
					userListItem.setOnClickListener(ActivityUserListHolder.this);
				}

				return userListItem;
			}

		};
	}
	
	private ListUserItem getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * The reply is matched by uin rather than by this item, so all rows sharing that id are filled
	 * from one reply. On an error the row stays STATE_REQUESTED, and getView does not ask again.
	 */
	private void loadUserInfo(final ListUserItem item) {
		ServiceClient client = ServiceClient.getInstance();
		NdCallbackListener callback = new NdCallbackListener() {

			public void onUserInfo(int error, NdUserInfo info) {
				if (error == 0 && null != info) {
					// found
					String uin = info.getUin();
					int size = items.size();
					for (int i = 0; i < size; i++) {
						ListUserItem listItem = items.get(i);
						if (uin.equals(listItem.entry.getId())) {
							listItem.userInfo = info;
							listItem.state = ListUserItem.STATE_LOADED;
						}
					}
					// The refresh makes getView rebind the newly loaded rows and give them the
					// click listener.
					adapter.notifyDataSetChanged();
				} else {
					ToastHelper.showErrorToast(this, listView.getContext(),
							error);
					Log.d(TAG, "get user info fail.");
				}
			}

			@Override
			public void callback(int error, Object result) {
				onUserInfo(error, (NdUserInfo) result);
			}
		};
		
		client.requestUserInfo(item.entry.getId(), 1, listView.getContext(),
				callback);
	}

	/**
	 * Per-row load state: STATE_NONE, then STATE_REQUESTED when the request goes out, then
	 * STATE_LOADED when a matching reply arrives.
	 */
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
		// The tag is the UserListItemHolder set in getView; its position indexes items, and only
		// loaded rows are marked selectable.
		UserListItemHolder<?> tag = (UserListItemHolder<?>) v.getTag();
		if (tag != null && tag.isSelectable()) {
			FriendChatOpener.openChatWith(items.get(tag.getPosition()).entry
					.getId());
		}
	}
}
