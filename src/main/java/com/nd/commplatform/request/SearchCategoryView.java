/*
 * Shows a search menu of four rows titled with the recent-contact, mobile-phone, nickname and
 * stranger-header strings. bindView tags each row with an index from 0 to 3 and registers this
 * view as its click listener. onClick reads the tag to choose the row's action: the
 * recent-strangers list, NormalSearchFriendView with search type 0 or 1, or the advanced filter
 * page.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.widget.NdCategoryItem;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class SearchCategoryView extends NdFrameInnerContent implements
		View.OnClickListener {

	/**
	 * These tags let a single onClick tell the rows apart and also serve as its switch cases.
	 */
	private static final int FIRST_ITEM_ID = 0;
	private static final int SECOND_ITEM_ID = 1;
	private static final int THIRD_ITEM_ID = 2;
	private static final int FOURTH_ITEM_ID = 3;

	public SearchCategoryView(Context context) {
		super(context);
	}

	public SearchCategoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setupView() {
		Context context = getContext();
		this.refreshPending = true;
		this.focused = true;
		this.secondaryTitle = context
				.getString(Res.StringIds.NdMainPage_text_AddFriendSearchFriend);
		this.hasTitle = false;
		this.name = null;
		this.clickListener = null;
		this.allowBack = true;
		scrollable = true;
	}

	@Override
	protected void updateContent(boolean initPage, int firstVisibleItem) {
	}

	@Override
	protected View createView(LayoutInflater layoutInflater) {
		return layoutInflater.inflate(Res.Layout.NDSEARCHCATEGORYVIEW, null);
	}

	private NdCategoryItem firstItem;
	private NdCategoryItem secondItem;
	private NdCategoryItem thirdItem;
	private NdCategoryItem fourthItem;

	@Override
	protected void bindView(View view) {

		firstItem = (NdCategoryItem) view
				.findViewById(Res.Id.NdSearchCategory_Item1);
		firstItem.titleText
				.setText(Res.StringIds.nd_searchby_recentcontact);
		firstItem.setOnClickListener(this);
		firstItem.setTag(FIRST_ITEM_ID);

		secondItem = (NdCategoryItem) view
				.findViewById(Res.Id.NdSearchCategory_Item2);
		secondItem.titleText
				.setText(Res.StringIds.nd_searchby_mobilephone);
		secondItem.setOnClickListener(this);
		secondItem.setTag(SECOND_ITEM_ID);

		thirdItem = (NdCategoryItem) view
				.findViewById(Res.Id.NdSearchCategory_Item3);
		thirdItem.titleText
				.setText(Res.StringIds.nd_searchby_nickname);
		thirdItem.setOnClickListener(this);
		thirdItem.setTag(THIRD_ITEM_ID);

		fourthItem = (NdCategoryItem) view
				.findViewById(Res.Id.NdSearchCategory_Item4);
		fourthItem.titleText.setText(Res.StringIds.NdMainPage_text_StrangerHeader);
		fourthItem.setOnClickListener(this);
		fourthItem.setTag(FOURTH_ITEM_ID);
	}

	@Override
	public void onClick(View view) {
		// Only the four rows register this listener, and each gets an Integer tag in bindView
		// before any tap can happen.
		Integer tag = (Integer) view.getTag();
		switch (tag) {
		case FIRST_ITEM_ID:
			openFirstCategory();
			break;
		case SECOND_ITEM_ID:
			openSecondCategory();
			break;
		case THIRD_ITEM_ID:
			openThirdCategory();
			break;
		case FOURTH_ITEM_ID:
			openFourthCategory();
			break;
		}
	}

	private void openFirstCategory() {
		StrangerListView.openRecentStrangers();
	}

	private void openSecondCategory() {
		// The second and third rows share NormalSearchFriendView and differ only in the type
		// passed: 0 for the mobile-phone row and 1 for the nickname row.
		NormalSearchFriendView.setSearchType(0);
	}

	private void openThirdCategory() {
		NormalSearchFriendView.setSearchType(1);
	}

	private void openFourthCategory() {
		AdvanceSearchFilterView.openSearchPage();
	}
}
