/*
 * Lists invitable friends page by page and lets the user pick up to 10 of them. Once any friend is
 * picked, an invite button appears in the title area, and it opens the invite screen with the
 * picks and the invite description. On a click update the view reads its arguments, attaches the
 * helper and refreshes; on other updates it resets the selection and redraws the rows. loadPage
 * wraps each server page through FriendEntry2.wrapPageList before passing it to the helper. The
 * selected map is shared by onItemClick, resetSelection and collectSelected, and notifyLoading
 * keeps the button in line with whether that map is empty.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdInviteFriendListItem;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendContent extends NdFrameInnerContent implements
		ListAdapterCallback<FriendEntry2<NdFriendUserInfo>> {
	private ListAdapterHelper<NdPageList<FriendEntry2<NdFriendUserInfo>>, FriendEntry2<NdFriendUserInfo>> loader = new ListAdapterHelper<NdPageList<FriendEntry2<NdFriendUserInfo>>, FriendEntry2<NdFriendUserInfo>>();
	private PageListDataSource<FriendEntry2<NdFriendUserInfo>> dataSet = new PageListDataSource<FriendEntry2<NdFriendUserInfo>>();
	private ListView listView;
	private TextView emptyText;
	private int appId = ServiceClient.getInstance().getAppId();

	/**
	 * Keyed by the hashCode of the friend's uin string, so two uins with equal hashes share one
	 * slot.
	 */
	private SparseArray<FriendEntry2<NdFriendUserInfo>> selected = new SparseArray<FriendEntry2<NdFriendUserInfo>>();
	private String inviteDesc;

	public InviteFriendContent(Context context) {
		super(context);
	}

	public InviteFriendContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updateContent(boolean isClick, int descriptionId) {
		if (isClick) {
			readArguments();
			loader.attach(super.getContext(), listView, this, dataSet);
			loader.refresh();
		} else {
			// A non-click update runs resetSelection and then redraws the rows so they show the
			// new selection state.
			resetSelection();
			loader.notifyDataChanged();
		}
	}
	

	
	/**
	 * Clears the whole map and hides the invite button as soon as it finds one enabled entry; a
	 * map holding only entries that are not enabled is kept as it is.
	 */
	private void resetSelection() {
		final int size = selected.size();
		for (int index = 0; index < size; index++) {
			final FriendEntry2<NdFriendUserInfo> friend = selected.valueAt(index);
			if (friend.isEnabled()) {
				selected.clear();
				notifyLoading(false);
				break;
			}
		}
	}

	@Override
	protected void setupView() {
		final Context context = super.getContext();
		refreshPending = true;
		focused = true;
		secondaryTitle = context
				.getString(AppResources.StringIds.inviteFriendTitle);
		hasTitle = false;
		allowBack = true;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.inviteFriendList, null);
	}

	@Override
	protected void bindView(View v) {
		// Both views must be found here, because loadPage and showCountHint use them later.
		listView = (ListView) v.findViewById(AppResources.Id.listView);
		emptyText = (TextView) v.findViewById(AppResources.Id.hintText);
	}

	@Override
	public View createItemView(LayoutInflater inflater) {
		return (NdInviteFriendListItem) inflater.inflate(
				AppResources.Layout.inviteFriendListItem, null);
	}

	public BaseHolder createItemHolder(View v) {
		// The model marks a friend as invitable when its entry is not enabled, and reports it as
		// invited when its selected flag is set. invite() flips that flag. The friend's emotion
		// string is the display text.
		return new InviteFriendHolder<FriendEntry2<NdFriendUserInfo>>(
				(NdInviteFriendListItem) v, new InviteModel<FriendEntry2<NdFriendUserInfo>>() {

					@Override
					public boolean isInvitable() {
						return !item.isEnabled();
					}

					@Override
					public String getCheckSum() {
						return item.info.getBaseUserInfo().getCheckSum();
					}
					
					@Override
					public void setCheckSum(String checkSum) {
						item.info.getBaseUserInfo().setCheckSum(checkSum);					
						
					}

					@Override
					public CharSequence getDisplayText() {
						return getEmotion();
					}

					public String getEmotion() {
						return item.info.getEmotion();
					}
					
					@Override
					public String getNickName() {
						return item.info.getBaseUserInfo().getNickName();
					}

					@Override
					public String getUin() {
						return item.info.getBaseUserInfo().getUin();
					}

					@Override
					public boolean isInvited() {
						return item.isSelected();
					}

					@Override
					public void invite() {
						item.selected = !item.isSelected();						
					}});
	}

	public void onItemClick(FriendEntry2<NdFriendUserInfo> item, BaseHolder holder) {
		// Blocks only new additions. With 10 already selected, tapping an unselected friend whose
		// entry is not enabled shows the toast, while tapping a selected friend still goes through
		// and deselects it.
		if (!item.isEnabled() && !item.isSelected() && isSelectionFull()) {
			ToastHelper.showToastByResId(getContext(), AppResources.StringIds.inviteLimitReached);
			return;
		}

		final InviteFriendHolder<FriendEntry2<NdFriendUserInfo>> itemHolder = (InviteFriendHolder<FriendEntry2<NdFriendUserInfo>>) holder;		
		// The map changes only when the holder reports that the invite toggled; after the toggle,
		// isSelected gives the new state.
		if (itemHolder.invite()) {
			final int key = item.info.getBaseUserInfo().getUin()
					.hashCode();
			if (item.isSelected()) {
				selected.put(key, item);
			} else {
				selected.remove(key);
			}
			// The button is shown while at least one friend is selected and hidden once the map is
			// empty.
			notifyLoading(selected.size() > 0);
		}
	}

	private boolean isSelectionFull() {
		// 10 is the most friends that can be invited at once.
		return selected.size() >= 10;
	}

	@Override
	public void resetItem(BaseHolder holder) {
		final InviteFriendHolder<FriendEntry2<NdFriendUserInfo>> itemHolder = (InviteFriendHolder<FriendEntry2<NdFriendUserInfo>>) holder;
		itemHolder.reset();
	}

	@Override
	public void bindItem(BaseHolder holder, FriendEntry2<NdFriendUserInfo> item) {
		final InviteFriendHolder<FriendEntry2<NdFriendUserInfo>> itemHolder = (InviteFriendHolder<FriendEntry2<NdFriendUserInfo>>) holder;
		itemHolder.bind(item);
	}

	@Override
	public void showEmptyView(View v) {
		((NdListBlankView) v)
				.showEmptyState(0);
	}

	@Override
	public void setBlankText(View view, int pageStatus) {
		((NdListBlankView) view)
				.showHint(AppResources.StringIds.noFriendHint);
	}

	@Override
	public View createEmptyView(LayoutInflater inflater) {
		return (NdListBlankView) inflater
				.inflate(AppResources.Layout.listBlankView, null);
	}

	@Override
	public View createFooterView(LayoutInflater inflater) {
		return (NdListViewFooter) inflater.inflate(
				AppResources.Layout.listViewFooter, null);
	}

	@Override
	public void updateFooter(View v, int error, int pageCount, boolean hasNext) {
		((NdListViewFooter) v).setProgressVisible(hasNext);
	}

	@Override
	public void loadPage(int index) {
		final ServiceClient client = ServiceClient.getInstance();
		final NdCallbackListener listener = new NdCallbackListener() {
			@Override
			public void callback(int code, Object obj) {
				onPageLoaded(code, (NdPageList<NdFriendUserInfo>) obj);
			}

			void onPageLoaded(int code, NdPageList<NdFriendUserInfo> obj) {
				// The helper works with FriendEntry2 items, so the raw page is wrapped first; a
				// null page stays null.
				loader.onLoadComplete(this, code, wrapPageList(obj));
				// Code 0 counts as success; the hint is shown only when the server reports
				// friends.
				if (code == 0) {
					if (obj != null && obj.getTotalCount() > 0) {
						showCountHint();
					}
				}
			}
		};
		addListener(listener);

		final NdPagination page = new NdPagination();
		page.setPageIndex(index + 1);
		page.setPageSize(dataSet.getPageSize());

		client.getInvitableFriends(page, appId, super.getContext(), listener);
	}

	private void showCountHint() {
		// Only makes the hint visible; nothing here hides it again.
		if (emptyText.getVisibility() == View.GONE) {
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only when the wanted state differs from hasTitle. Turning on sets the button label and
	 * click listener; turning off only clears hasTitle and leaves name and clickListener as they
	 * were. notifyFinished runs only after such a change.
	 */
	private void notifyLoading(boolean button) {
		if (hasTitle != button) {
			hasTitle = button;
			if (hasTitle) {
				name = getContext().getString(
						AppResources.StringIds.inviteButton);
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selection is collected when the button is tapped, so the invite gets
						// the selection as it stands then.
						InviteFriendContent2.openInviteFriends(collectSelected(), inviteDesc);
					}
				};
			}
			notifyFinished();
		}
	}

	/**
	 * SparseArray.valueAt walks keys in ascending order, so the list follows uin hash order, not
	 * the order of tapping.
	 */
	private List<FriendEntry2<NdFriendUserInfo>> collectSelected() {		
		final List<FriendEntry2<NdFriendUserInfo>> list = new ArrayList<FriendEntry2<NdFriendUserInfo>>();
		final int size = selected.size();
		for (int index = 0; index < size; index++) {
			final FriendEntry2<NdFriendUserInfo> friend = selected.valueAt(index);
			list.add(friend);
		}
		return list;
	}
	
	private static NdPageList<FriendEntry2<NdFriendUserInfo>> wrapPageList(
			NdPageList<NdFriendUserInfo> page) {
		return FriendEntry2.wrapPageList(page);
	}

	/**
	 * Reads the extras stored under key 117. inviteDesc becomes null if absent, and a missing app
	 * keeps the current appId. The params are removed so they apply once.
	 */
	private void readArguments() {
		final ContentParams contentParams = ActivityRouter
				.getParams(117);
		if (null != contentParams) {
			inviteDesc = (String) contentParams.getExtra(KEY_INVITE_DESC);
			final Integer app = (Integer) contentParams.getExtra(KEY_APP);
			if (null != app) {
				appId = app.intValue();
			}
		}
		ActivityRouter.removeParams(117);
	}
	
	private static final String KEY_INVITE_DESC = "inviteDesc";
	private static final String KEY_APP = "app";

	/**
	 * Stores the invite description and app under the keys readArguments reads, then shows the
	 * content.
	 */
	public static void launch(String inviteDesc, int app) {
		final ContentParams contentParams = new ContentParams(
				117);
		contentParams.putExtra(KEY_INVITE_DESC, inviteDesc);
		contentParams.putExtra(KEY_APP, app);
		ActivityRouter.showContent(3008, contentParams);
	}

	/**
	 * Same arguments, started from the given context instead.
	 */
	public static void launch(Context context, String inviteDesc, int app) {
		final ContentParams contentParams = new ContentParams(
				117);
		contentParams.putExtra(KEY_INVITE_DESC, inviteDesc);
		contentParams.putExtra(KEY_APP, app);
		ActivityRouter.startContent(context, -1, 3008, contentParams);
	}
}
