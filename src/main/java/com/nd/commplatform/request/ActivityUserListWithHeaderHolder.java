/*
 * Shows a message's addressers under a description header and loads their user details in batches
 * of up to ten. The constructor drops repeated ids and wraps each remaining addresser in a
 * ListUserItem; show() adds the header and then attaches the adapter. The first row drawn in
 * STATE_NONE starts loadUserInfos, and the canLoad flag keeps only one batch in flight. A
 * successful reply marks matched rows STATE_LOADED and unmatched requested rows STATE_MISSING,
 * then posts the next batch one second later. Loaded rows are bound and clickable, and a click
 * opens a chat with that row's id.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.uap.widget.NdActivityDescriptionExtView;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdUserListItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityUserListWithHeaderHolder implements View.OnClickListener  {
	private static final String TAG = "NdActivityUserListViewHolder";
	private ArrayAdapter<?> adapter;
	private List<ListUserItem> items = new ArrayList<ListUserItem>();
	
	private ListView listView;
	
	private List<AddresserItem> users;
	
	private NdActivityDescriptionExtView headerView;
	private DescriptionBinder headerHolder;
	
	private ListAddresser message;
	/**
	 * True while no batch is outstanding. loadUserInfos clears it before sending, and the delayed
	 * runnable after a successful reply sets it again.
	 */
	private boolean canLoad = true;
	
	private NdFrameInnerContent content;

	/**
	 * message must be non-null, because its addressers are read at once to build the rows.
	 */
	public ActivityUserListWithHeaderHolder(NdFrameInnerContent content, ListView listView, ListAddresser message
			) {
		this.content = content;
		this.message = message;
		this.listView = listView;
		buildItems(this.message.getAddressers());
	}
	
	private void buildItems(List<AddresserItem> users) {
		// Collects the ids already taken, so the first addresser with an id wins and later ones
		// are dropped. For example, ids a, b, a give the rows a, b.
		List<String> removeDuplicates = new ArrayList<String>();
		this.users = new ArrayList<AddresserItem>();
		for (AddresserItem entry : users) {
			String checkSum = entry.getId();
			if (!removeDuplicates.contains(checkSum)) {
				this.users.add(entry);
				removeDuplicates.add(checkSum);
			}
		}
		if (this.users != null) {
			int size = this.users.size();
			for (int i = 0; i < size; i++) {
				ListUserItem listUserItem = new ListUserItem();
				listUserItem.entry = this.users.get(i);
				
				items.add(listUserItem);
			}
		}
	}

	/**
	 * The header is added before the adapter is set, because on older Android versions ListView
	 * accepts header views only before setAdapter.
	 */
	public void show() {
		addHeader();
		
		setupListAdapter();
	}
	
	private void setupListAdapter() {
		createAdapter();
		listView.setAdapter(adapter);
		
	}

	private void addHeader() {
		LayoutInflater inflater = LayoutInflater.from(listView.getContext());
		headerView = (NdActivityDescriptionExtView)inflater.inflate(AppResources.Layout.activityDescriptionExt, null);
		headerView.setBackgroundResource(AppResources.DrawableIds.descriptionBackground);
		headerView.setPadding(5, 5, 7, 5);
		
		headerHolder = new DescriptionBinder(headerView, new DescriptionItem<BaseAddresser>(message) {
			@Override
			protected String getIconUrl() {
				return value.getSubtitle();
			}

			@Override
			protected String getDescription() {
				return value.getTitle();
			}
		});
		headerHolder.bindView();
		
		// Passing false makes the header non-selectable. The adapter's getView positions exclude
		// the header, so they still index items.
		listView.addHeaderView(headerView, null, false);
	}
	
	private void createAdapter() {
		// Built at most once, so later calls reuse the same instance.
		if (adapter != null) {
			return;
		}
		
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
				View userListItem = convertView;
				final Context context = listView.getContext();
				if (null == userListItem) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					userListItem = (NdUserListItem) inflater
							.inflate(
									AppResources.Layout.userListItem,
									null);
					// The background is set only on newly inflated views; recycled views already
					// carry it.
					userListItem.setBackgroundResource(AppResources.DrawableIds.userListItemBackground);
					

					// The holder and its DataItem are created once per inflated view and reused
					// through the tag. The accessors read item.userInfo, which only loaded rows
					// have when bind runs.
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
									// nickname.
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
									// Keeps the user info checksum and the entry name in step.
									item.userInfo.setCheckSum(checkSum);
									item.entry.setName(checkSum);
								}

								@Override
								public CharSequence getDisplayText() {
									return describeUser();
								}
							}));
				}
				// A recycled view may still carry the listener and selectable flag of another row,
				// so both are reset before the state decides them.
				userListItem.setOnClickListener(null);

				UserListItemHolder tag = (UserListItemHolder) userListItem
						.getTag();
				tag.setPosition(position);
				tag.setSelectable(false);

				ListUserItem item = ActivityUserListWithHeaderHolder.this.getItem(position);
				// The row is marked STATE_REQUESTED before loadUserInfos runs, but the batch still
				// includes it, because the selection skips only LOADED and MISSING rows. While a
				// batch is in flight, canLoad makes the call return at once.
				if (ListUserItem.STATE_NONE == item.state) {
					item.state = ListUserItem.STATE_REQUESTED;
					loadUserInfos();
					tag.clear();
				} else if (ListUserItem.STATE_REQUESTED == item.state
						|| ListUserItem.STATE_MISSING == item.state) {
					tag.clear();
				} else if (ListUserItem.STATE_LOADED == item.state) {
					tag.setSelectable(true);
					tag.bind(item);
					userListItem.setOnClickListener(ActivityUserListWithHeaderHolder.this);
				}
				

				return userListItem;
			}

		};
	}
	
	private ListUserItem getItem(int position) {
		return items.get(position);
	}
	
	private void loadUserInfos() {
		if (!canLoad) {
			return;
		}
		canLoad = false;
		// Walks items in order and takes the first ten ids that are neither loaded nor missing,
		// stopping at the eleventh. For example, 23 unresolved rows go out as batches of 10, 10
		// and 3.
		final int PAGE_COUNT = 10;
		final List<String> request = new ArrayList<String>();
		for (int i = 0, size = items.size(); i < size; i++) {
			ListUserItem listItem = items.get(i);
			if (listItem.state != ListUserItem.STATE_LOADED
					&& listItem.state != ListUserItem.STATE_MISSING) {
				if (request.size() < PAGE_COUNT) {
					request.add(listItem.entry.getId());
				} else {
					break;
				}
			}
		}
		// When nothing is left to ask for, loading is re-enabled and the list refreshed, so every
		// row shows its final state.
		if (request.size() <= 0) {
			canLoad = true;
			adapter.notifyDataSetChanged();
			return;
		}
		
		NdCallbackListener callback = new NdCallbackListener() {
			public void onUsersLoaded(int error, List<NdUserInfo> infos) {
				if (error == 0 && null != infos) {
					int found = 0;
					for (int i = 0, size = infos.size(); i < size; i++) {
						NdUserInfo info = infos.get(i);
						int size1 = items.size();
						for (int j = 0; j < size1; j++) {
							ListUserItem listItem = items.get(j);
							// Already loaded rows are skipped, so a repeated info in the reply
							// neither overwrites them nor counts them twice.
							if (listItem.state != ListUserItem.STATE_LOADED) {
								String uin = info.getUin();
								if (uin != null && uin.equals(listItem.entry.getId())) {
									listItem.userInfo = info;
									listItem.state = ListUserItem.STATE_LOADED;
									
									// found counts matched rows. With zero matches the refresh is
									// skipped, but the missing marks still stand and the next
									// batch is still posted.
									found++;
								}
							}
						}
					}
					// Requested rows the reply did not cover are not requested again.
					for (int j = 0, size1 = items.size(); j < size1; j++) {
						ListUserItem listItem = items.get(j);
						// Checks against this batch's captured request list, so rows from other
						// batches are untouched.
						if (listItem.state != ListUserItem.STATE_LOADED
								&& request.contains(listItem.entry.getId())) {
							listItem.state = ListUserItem.STATE_MISSING;
						}
					}
					if (found > 0) {
						adapter.notifyDataSetChanged();
					}
					// The next batch is chained one second after a successful one and continues
					// until every row is loaded or missing from a reply.
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							canLoad = true;
							loadUserInfos();
						}
					}, 1000);
				} else {
					ToastHelper.showErrorToast(this, listView.getContext(),
							error);
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void callback(int error, Object result) {
				onUsersLoaded(error, (List<NdUserInfo>) result);
			}
		};
		// The callback is registered with the content as well as passed to the query.
		content.addListener(callback);
		
		ServiceClient client = ServiceClient.getInstance();
		client.queryUserInfos(request,
				true, false, false, listView.getContext(),
				callback);
	}

	/**
	 * Per-row state: NONE, then REQUESTED once the row is drawn, then LOADED or MISSING after a
	 * reply.
	 */
	static class ListUserItem {
		public static final int STATE_NONE = 0; // none operate.
		public static final int STATE_REQUESTED = 1; // has send request message
		public static final int STATE_LOADED = 2; // has loaded user info
		public static final int STATE_MISSING = 3; // reply had no user info
		
		public NdUserInfo userInfo;
		public AddresserItem entry;
		public int state = STATE_NONE;

		private ListUserItem() {}
	}

	@Override
	public void onClick(View v) {
		// The tag's position indexes items, and only loaded rows are selectable.
		UserListItemHolder<?> tag = (UserListItemHolder<?>) v.getTag();
		if (tag != null && tag.isSelectable()) {
			FriendChatOpener.openChatWith(items.get(tag.getPosition()).entry
					.getId());
		}
	}
}
