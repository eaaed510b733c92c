/*
 * Wraps a user-list row with an optional section header above it. bind sets or hides the header
 * title first, then binds the section data through the parent holder, passing false as the second
 * argument.
 */
package com.nd.commplatform.request;

import android.view.View;

import com.nd.commplatform.widget.NdFriendSectionListItem;

public class FriendSectionHolder extends UserListItemHolder<FriendSection> {

	private NdFriendSectionListItem itemView2;
	
	public FriendSectionHolder(NdFriendSectionListItem itemView, DataItem<FriendSection> dataItem) {
		super(itemView.userItem, dataItem);
		itemView2 = itemView;
	}
	
	public void bind(FriendSection item, boolean showSection, String title) {
		setSectionTitle(showSection, title);
		super.bindData(item, false);
	}
	
	public void setSectionTitle(boolean show, String title) {
		if (show) {
			itemView2.header.titleView.setText(title);
			itemView2.header.setVisibility(View.VISIBLE);
		} else {
			itemView2.header.setVisibility(View.GONE);
		}
	}
}
