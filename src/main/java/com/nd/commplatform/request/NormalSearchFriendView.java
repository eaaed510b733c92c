/*
 * A user search screen: an EditText for the keyword above a paged ListView of strangers.
 * setSearchType stores the public type 0 or 1 under id 3001 and opens category 3003. On reload,
 * loadArguments maps it to the service search type 1 or 2 and picks a matching title, and the
 * ListAdapterHelper is attached without requesting a page. The title button's listener checks the
 * input and resets the helper for a new keyword. loadPage sends the input's current text and
 * search type to ServiceClient.searchUsers. Each returned page has its nicknames rewritten for
 * display before the helper receives it.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdStrangerUserInfo;
import com.nd.commplatform.internal.request.Res.ColorIds;
import com.nd.commplatform.internal.request.Res.DrawableIds;
import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdUserListItem;

import java.util.List;

public class NormalSearchFriendView extends NdFrameInnerContent 
							implements ListAdapterCallback<NdStrangerUserInfo> {

	@Override
	protected void setupView() {
		Context context = getContext();
		refreshPending = true;
		focused = true;
		hasTitle = true;
		{
			name = context.getString(StringIds.ga);
		}
		// A blank input shows a toast. A trimmed keyword equal to the last accepted one does
		// nothing. Any other keyword resets the helper and is stored. For example, after "bob", an
		// input of " bob " trims to "bob" and is ignored.
		clickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				String newKeyword = searchInput.getText().toString();
				if (null == newKeyword || "".equals(newKeyword.trim())) {
					ToastHelper.showToastByResId(getContext(), StringIds.jD);
				} else {
					newKeyword = newKeyword.trim();
					if ("".equals(newKeyword) || keyword.equals(newKeyword)) {
						return;
					}
					
					// The reset comes before the keyword update. The listener does not request a
					// page itself.
					pageLoader.reset();
					keyword = newKeyword;
				}
			}
		};
		
		allowBack = true;
		scrollable = false;
	}

	@Override
	protected void updateContent(boolean reload, int state) {
		if (reload) {
			loadArguments();
			
			pageLoader.attach(getContext(), listView, this, pageConfig);
		}
		// Runs on every update, reload or not, so the input never keeps focus and the keyboard is
		// closed when the screen is shown.
		searchInput.clearFocus();
		ActivityRouter.hideKeyboard();
	}
	
	private static final String TAG = "NdNormalSearchFriendView";
	
	private ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo> pageLoader = 
			new ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo>();
	private PageListDataSource<NdStrangerUserInfo> pageConfig = 
			new PageListDataSource<NdStrangerUserInfo>();
	
	/**
	 * Public values accepted by setSearchType. They differ from the service values 1 and 2 kept in
	 * searchType.
	 */
	public static final int SEARCH_TYPE_FIRST = 0;
	public static final int SEARCH_TYPE_SECOND = 1;
	
	public static final String SEARCH_TYPE_KEY = "NormalSearchType";
	
	/**
	 * The service-side search type, 1 or 2, set by loadArguments.
	 */
	private int searchType;
	
	/**
	 * The last accepted search text. bindView seeds it from the input, and the click listener
	 * compares new text against it.
	 */
	private String keyword = "";

	private ListView listView;
	private EditText searchInput;
	
	public NormalSearchFriendView(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		// One layout holds both the search input and the list; bindView locates them by id.
		return inflater.inflate(Layout.aL, null, false);
	}
	
	@Override
	protected void bindView(View contentView) {
		searchInput = (EditText) contentView.findViewById(Id.cp);
		// The starting keyword matches whatever text the input already holds, so pressing the
		// button without edits changes nothing.
		keyword = searchInput.getText().toString();
		
		listView = (ListView) contentView.findViewById(Id.cq);
		
		contentView.setBackgroundResource(ColorIds.A);
	}
	
	public BaseHolder createItemHolder(View itemView) {
		// Adapts each stranger to the holder's data interface. Name, uin and checksum are read
		// from and written to the base user info, and the display text is the DeviceUtil stranger
		// description.
		return new UserListItemHolder<NdStrangerUserInfo>((NdUserListItem) itemView,
				new DataItem<NdStrangerUserInfo>() {
					@Override
					public CharSequence getDisplayText() {
						return getDescription();
					}

					public String getDescription() {
						return DeviceUtil.getStrangerDescription(getContext(), item);
					}

					@Override
					public String getNickName() {
						return item.getBaseUserInfo().getNickName();
					}

					@Override
					public String getUin() {
						return item.getBaseUserInfo().getUin();
					}

					@Override
					public void setCheckSum(String checkSum) {
						item.getBaseUserInfo().setCheckSum(checkSum);
					}

					@Override
					public String getCheckSum() {
						return item.getBaseUserInfo().getCheckSum();
					}
				});
	}

	public void onItemClick(NdStrangerUserInfo item, BaseHolder holder) {
		// Tapping a result opens a chat with that user's uin.
		FriendChatOpener.openChatWith(item.getBaseUserInfo().getUin());
	}

	public void resetItem(BaseHolder holder) {
		((UserListItemHolder<?>) holder).clear();
	}

	public void bindItem(BaseHolder holder, NdStrangerUserInfo item) {
		((UserListItemHolder<NdStrangerUserInfo>) holder).bind(item);
	}

	public void showEmptyView(View contentView) {
		((NdListBlankView) contentView).showEmptyState(0);
	}

	public void setBlankText(View contentView, int errorCode) {
		((NdListBlankView) contentView).showHint(StringIds.jC);
	}

	public View createEmptyView(LayoutInflater inflater) {
		return (NdListBlankView) inflater.inflate(Layout.L, null);
	}

	public View createFooterView(LayoutInflater inflater) {
		return (NdListViewFooter) inflater.inflate(Layout.ak, null);
	}

	public void updateFooter(View footerView, int errCode, int count, boolean hasMore) {
		((NdListViewFooter) footerView).setProgressVisible(hasMore);
	}

	public void loadPage(int pageIndex) {
		ServiceClient service = ServiceClient.getInstance();
		
		NdCallbackListener<NdPageList<NdStrangerUserInfo>> listener = 
				new NdCallbackListener<NdPageList<NdStrangerUserInfo>>() {
			@Override
			public void callback(int error, NdPageList<NdStrangerUserInfo> list) {
				// Nicknames are rewritten before the helper sees the page, so the list shows the
				// display names.
				pageLoader.onLoadComplete(this, error, fillDisplayNames(list));
			}
		};
		addListener(listener);
		
		NdPagination pagination = new NdPagination();
		// Argument 0 requests page index 1; pageConfig supplies the page size the helper also
		// uses.
		pagination.setPageIndex(pageIndex + 1);
		pagination.setPageSize(pageConfig.getPageSize());
		
		// Sends the live input text, not the stored keyword, so text typed after the last button
		// press is what gets searched.
		service.searchUsers(searchInput.getText().toString(), searchType, pagination, getContext(), listener);
	}
	
	/**
	 * Rewrites each nickname in place to DeviceUtil.getDisplayName of the uin and the server
	 * nickname, then returns the same page. A null page or a null list is passed through
	 * untouched.
	 */
	private NdPageList<NdStrangerUserInfo> fillDisplayNames(NdPageList<NdStrangerUserInfo> pageList) {
		if (null == pageList) {
			return pageList;
		}			
		List<NdStrangerUserInfo> list = pageList.getList();
		if (null == list) {
			return pageList;
		}
		
		int count = list.size();
		
		for (int i = 0; i < count; ++i) {
			NdStrangerUserInfo userInfo = list.get(i);
			userInfo.getBaseUserInfo().setNickName(DeviceUtil.getDisplayName(
							userInfo.getBaseUserInfo().getUin(), userInfo.getBaseUserInfo().getNickName()));
		}
		
		return pageList;
	}
	
	public View createItemView(LayoutInflater inflater) {
		NdUserListItem item = (NdUserListItem) inflater.inflate(Layout.bj, null);
		item.setBackgroundResource(DrawableIds.bJ);
		return item;
	}
	
	private void loadArguments() {
		// Defaults to the second type when no bundle or no type extra is present.
		int type = SEARCH_TYPE_SECOND;
		ContentParams params = ActivityRouter.getCallback(3001);
		if (params != null) {
			Integer typeObj = (Integer) params.getExtra(SEARCH_TYPE_KEY);
			if (typeObj != null) {
				type = typeObj.intValue();
			}
			// Unlike the other views, id 3001 is unregistered only when a bundle was found.
			ActivityRouter.unregisterCallbackById(3001);
		}

		// Maps 0 to service type 1 and every other value to 2. For example, setSearchType(0) leads
		// to searchType 1 and the gd title.
		if (SEARCH_TYPE_FIRST == type) {
			searchType = 1;
		} else if (SEARCH_TYPE_SECOND == type) {
			searchType = 2;
		} else {
			searchType = 2;
		}
		
		if (2 == searchType) {
			secondaryTitle = super.getContext().getString(StringIds.gc);
		} else if (1 == searchType) {
			secondaryTitle = super.getContext().getString(StringIds.gd);
		}
		
		// Follows the title change so the new secondary title can be shown.
		notifyFinished();
	}
	
	public static void setSearchType(int type) {
		// Any value other than the two public constants is ignored, and nothing is opened.
		if (!(SEARCH_TYPE_FIRST == type) && !(SEARCH_TYPE_SECOND == type)) {
			return;
		}
		
		ContentParams params = new ContentParams(3001);
		params.putExtra(SEARCH_TYPE_KEY, type);
		ActivityRouter.popCategory(3003, params);
	}
}
