/*
 * Shows the friend list as a section panel inside a frame content page. createView inflates the
 * panel, and it is the only place friendPanel is assigned, so bindView and updateContent depend on
 * it having run. bindView wires item clicks. The first updateContent (created true) sets up the
 * adapter, registers an observer with ServiceClient that pushes changed friend groups into the
 * panel, and installs this page as its own invisible listener. onInvisible later undoes the
 * registration and releases the panel.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.friend.NdFriendSectionPanel;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

public class FriendListContent2
	extends NdFrameInnerContent
	implements NdFrameInnerContent.OnInvisibleListener {
	
	private NdFriendSectionPanel friendPanel;
	private FriendListObserver friendListener;
	
	public FriendListContent2(Context context) {
		super(context);
	}
	
	public FriendListContent2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void updateContent(boolean created, int reason) {
		// Only the first update does setup; later updates leave the adapter and observer as they
		// are.
		if (created) {
			friendPanel.setupAdapter();
			
			friendListener = new FriendListObserver() {
				@Override
				public void onFriendsChanged(List<FriendSection> groups) {
					// The pushed list is copied into an array of the same size because setItems
					// takes an array.
					FriendSection[] backGroups = new FriendSection[groups.size()];
					groups.toArray(backGroups);
					updateFriends(backGroups);
				}
			};
			// The observer stays registered until onInvisible with reason 1.
			ServiceClient.getInstance().registerObserver(friendListener);
			
			// Without this, onInvisible is never called and the observer is never unregistered.
			setInvisibleListener(this);
		}
	}
	
	private void updateFriends(FriendSection[] friends) {
		friendPanel.setItems(friends);
	}

	@Override
	protected void setupView() {
		Context ctx = super.getContext();

		refreshPending = true;
		focused = false;
		secondaryTitle = ctx.getString(AppResources.StringIds.friend_list_title);
		hasTitle = true;
		name = ctx.getString(AppResources.StringIds.friend_list_close);
		// The close action clears router history; the cast of null selects the ContentParams
		// overload of clearHistory.
		clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
                ActivityRouter.clearHistory((ContentParams)null);
			}
		};

		allowBack = true;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		friendPanel = (NdFriendSectionPanel)inflater.inflate(AppResources.Layout.friend_section_panel, null);
		return friendPanel;
	}

	@Override
	protected void bindView(View view) {
		friendPanel.setItemClickListener(new NdFriendSectionPanel.ItemClickListener() {
			@Override
			public void onItemClick(FriendSection item) {
				String nickName = item.getNickName();
				String remarkName = item.getRemark();
				// A remark replaces the nickname only when it is non-null and not blank, so a
				// remark of "  " keeps the nickname.
				if (null != remarkName && ! remarkName.trim().equals("")) {
					nickName = remarkName;
				}
				MessageComposeContent.storeUserInfo(item.getUin(), nickName);
			}
		});
		setBackgroundResource(AppResources.drawable.friend_list_background);
	}

	@Override
	public void onInvisible(int reason) {
		// Only reason 1 unregisters the observer and releases the panel; a cached page keeps
		// indexing.
		if (null != friendListener && 1 == reason) {
			ServiceClient.getInstance().unregisterObserver(friendListener);
		}
		
		if (null != friendPanel && 1 == reason) {
			friendPanel.release();
		}
	}
	
	public static void showFriendList() {
		// Opens this page by category id 114 with no parameters.
		ActivityRouter.popCategory(114, null);
	}
}
