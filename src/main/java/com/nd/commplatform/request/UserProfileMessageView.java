/*
 * Shows a one-to-one message page with another user. It has a header with avatar, nickname and
 * emotion text, a paged message record list, and an input box with a send button. The target user
 * comes through ActivityRouter: startWithUserInfo stores it in ContentParams under callback id
 * 3011 and pops category 113. On the first update, loadUserInfo reads that entry back and
 * unregisters it, fills the header, and starts avatar and profile requests. The pager is then
 * attached with this page as its callback and refreshed. userInfo is set only in loadUserInfo, so
 * page loads and sends read its uin only after that.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBaseUserInfo;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdTinyMsgInfo;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdMessageRecordListItem;

public class UserProfileMessageView extends NdFrameInnerContent
	implements ListAdapterCallback<NdTinyMsgInfo> {
	
	private View profileEntry;
	private ImageView avatarView;
	private TextView emotionView;
	private TextView nicknameView;
	private EditText inputView;
	private Button sendButton;
	private ListView messageListView;
	
	private NdBaseUserInfo userInfo;
	/**
	 * Pager and list state for the message records; this page itself is the adapter callback
	 * passed to attach.
	 */
	private ListAdapterHelper<NdPageList<NdTinyMsgInfo>, NdTinyMsgInfo> messagePager
		= new ListAdapterHelper<NdPageList<NdTinyMsgInfo>, NdTinyMsgInfo>();
	private PageListDataSource<NdTinyMsgInfo> listState = new PageListDataSource<NdTinyMsgInfo>();
	
	public UserProfileMessageView(Context context) {
		super(context);
	}
	
	public UserProfileMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updateContent(boolean created, int reason) {
		if (created) {
			// userInfo is filled here, before the pager is attached and refreshed, because
			// loadPage reads its uin.
			loadUserInfo();
			messagePager.attach(super.getContext(), messageListView, this, listState);
			messagePager.refresh();
		}
		// Focus is dropped on every update, not only on creation; the null check covers updates
		// before bindView has set the field.
		if (null != inputView) {
			inputView.clearFocus();
		}
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(AppResources.StringIds.message_record_title);
		hasTitle = false;
		allowBack = true;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.message_record_content, null);
	}

	@Override
	protected void bindView(View view) {
		avatarView = (ImageView) findViewById(AppResources.Id.avatar);
		nicknameView = (TextView) findViewById(AppResources.Id.nickname);
		emotionView = (TextView) findViewById(AppResources.Id.emotion);
		// The emotion text is forced onto a single line.
		emotionView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		
		inputView = (EditText) findViewById(AppResources.Id.message_input);
		inputView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean isFocused) {
				// Losing focus on the input box hides the soft keyboard.
				if (!isFocused) {
					hideLoading();
				}
			}
		});
		
		sendButton = (Button) findViewById(AppResources.Id.send_button);
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendInput();
			}
		});
		
		messageListView = (ListView) findViewById(AppResources.Id.message_list);
		
		profileEntry = findViewById(AppResources.Id.profile_entry);
		profileEntry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The profile entry does nothing until userInfo has been loaded.
				if (null != userInfo) {
					FriendChatOpener.openChatWith(userInfo.getUin());
				}
			}
		});
	}

	private void sendInput() {
		String text = inputView.getText().toString();
		// Text that is empty or only whitespace is not sent and shows an empty-content toast
		// instead.
		if (null != text && !text.trim().equals("".trim())) {
			// The input is cleared right away, before the send request returns.
			inputView.setText(null);
			sendMessage(text);
		} else {
			ToastHelper.showToastByResId(getContext(), AppResources.StringIds.message_content_empty);
		}
	}
	
	private void sendMessage(final String text) {
		NdMsgContent ndMsgContent = new NdMsgContent();
		ndMsgContent.setContent(text);
		
		// Both outcomes clear the loading state, re-enable the button and hide the keyboard. A
		// nonzero code shows an error toast, and code 0 resets the record pager.
		NdCallbackListener listener = new NdCallbackListener() {
			public void onResult(int resultCode, String info) {
				setLoading(false);
				sendButton.setEnabled(true);
				ActivityRouter.hideKeyboard();
				if (0 != resultCode) {
					ToastHelper.showErrorToast(this, UserProfileMessageView.super.getContext(), resultCode);
				} else {
					messagePager.reset();
				}
			}

			@Override
			public void callback(int resultCode, Object result) {
				onResult(resultCode, (String) result);
			}
		};
		// Registered with this frame content the same way loadPage registers its page listener.
		addListener(listener);
		
		// The button stays disabled and loading stays on until onResult runs, so a second send
		// cannot start while one is pending.
		sendButton.setEnabled(false);
		setLoading(true);
		ServiceClient.getInstance().sendMessage(userInfo.getUin(), ndMsgContent,
				getContext(), listener);
	}
		
	/**
	 * Only hides the soft keyboard; the loading state set by sendMessage is not touched here.
	 */
	private void hideLoading() {
		ActivityRouter.hideKeyboard();
	}
	
	private void loadUserInfo() {
		// Reads the entry that startWithUserInfo stored under id 3011 and the "ndBaseUserInfo"
		// key.
		ContentParams params = ActivityRouter.getCallback(3011);
		if (null != params) {
			userInfo = (NdBaseUserInfo) params.getExtra("ndBaseUserInfo");
		}

		// The entry is unregistered whether or not it was found.
		ActivityRouter.unregisterCallbackById(3011);

		nicknameView.setText(userInfo.getNickName());
	
		NdCallbackListener avatarListener = new NdCallbackListener() {
			public void onResult(int resultCode, NdIcon icon) {
                // The default avatar is used when the result code is nonzero or when the icon or
                // its bitmap is missing.
                if(resultCode ==0 && icon!=null&&icon.getImg()!=null){
                    avatarView.setImageBitmap(icon.getImg());
                }else{
                    avatarView.setImageResource(AppResources.DrawableIds.default_avatar);
                }
			}

			@Override
			public void callback(int resultCode, Object result) {
				onResult(resultCode, (NdIcon) result);
			}
		};
		// The device's screen layout type is passed with the avatar request.
		int screenLayoutType = DeviceUtil.getScreenLayoutType(getContext());
		ServiceClient.getInstance().loadAvatar(userInfo.getUin(), userInfo.getCheckSum(), 
				screenLayoutType, getContext(), avatarListener);
		
		NdCallbackListener userInfoListener = new NdCallbackListener() {
			public void onResult(int resultCode, NdUserInfo ndUserInfo) {
				// On success only the emotion text is taken from the full profile; other codes
				// show an error toast.
				if (0 == resultCode) {
					emotionView.setText(ndUserInfo.getEmotion());
				} else {
					ToastHelper.showErrorToast(this, UserProfileMessageView.super.getContext(), resultCode);
				}
			}

			@Override
			public void callback(int resultCode, Object result) {
				onResult(resultCode, (NdUserInfo) result);
			}
		};
		ServiceClient.getInstance().queryUserInfo(userInfo.getUin(), 4, 
				getContext(), userInfoListener);
	}
	
	/**
	 * Pairs with loadUserInfo through callback id 3011 and the "ndBaseUserInfo" key, then opens
	 * this page by category id 113.
	 */
	public static void startWithUserInfo(NdBaseUserInfo userInfo) {
		ContentParams params = new ContentParams(3011);
		params.putExtra("ndBaseUserInfo", userInfo);
		ActivityRouter.popCategory(113, params);
	}

	@Override
	public View createItemView(LayoutInflater inflater) {
		NdMessageRecordListItem item = (NdMessageRecordListItem)inflater.inflate(
				AppResources.Layout.message_record_item, null);
		return item;
	}

	@Override
	public BaseHolder createItemHolder(View itemView) {
		TinyMessageItemHolder holder = new TinyMessageItemHolder((NdMessageRecordListItem)itemView);
		return holder;
	}

	@Override
	public void bindItem(BaseHolder holder, NdTinyMsgInfo item) {
		TinyMessageItemHolder tmih = (TinyMessageItemHolder)holder;
		// The row is left unchanged when the item, its uin or the logged-in uin is null.
		if (null != item && null != item.getUin() && 
				null != ServiceClient.getInstance().getLoginUin()) {
			tmih.setContent(item.getSendTime());
			// Messages whose uin matches the logged-in user are shown on the right; all others are
			// shown on the left.
			if (item.getUin().equals(ServiceClient.getInstance().getLoginUin())) {
				tmih.showRightMessage(item.getMsgContent().getContent());
			} else {
				tmih.showLeftMessage(item.getMsgContent().getContent());
			}
		}
	}

	@Override
	public void showEmptyView(View emptyView) {
		NdListBlankView view = (NdListBlankView)emptyView;
		view.showEmptyState(AppResources.drawable.list_blank);
	}

	@Override
	public void setBlankText(View emptyView, int reason) {
		NdListBlankView view = (NdListBlankView)emptyView;
		view.showHint(AppResources.StringIds.message_record_empty);
	}

	@Override
	public View createEmptyView(LayoutInflater inflater) {
		NdListBlankView emptyView
			= (NdListBlankView)inflater.inflate(AppResources.Layout.list_blank, null);
		return emptyView;
	}

	@Override
	public View createFooterView(LayoutInflater inflater) {
		NdListViewFooter footerView = (NdListViewFooter)inflater.inflate(AppResources.Layout.list_footer, null);
		return footerView;
	}

	@Override
	public void updateFooter(View footerView, int reason, int resultCode,
			boolean passedOnce) {
		NdListViewFooter f = (NdListViewFooter)footerView;
		// The footer progress is shown only when passedOnce is true.
		f.setProgressVisible(passedOnce);
	}

	/**
	 * Requests records for the loaded user; page 0 from the pager becomes page index 1 in the
	 * request.
	 */
	@Override
	public void loadPage(int page) {
		ServiceClient serviceClient = ServiceClient.getInstance();
		
		NdCallbackListener callbackListener = new NdCallbackListener() {
			public void onResult(int resultCode, NdPageList<NdTinyMsgInfo> list) {
				// Results are handed back to the pager unchanged, with no nickname rewriting.
				messagePager.onLoadComplete(this, resultCode, list);
			}

			@Override
			public void callback(int resultCode, Object result) {
				onResult(resultCode, (NdPageList) result);
			}
		};
		addListener(callbackListener);
		
		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(page + 1);
		pagination.setPageSize(listState.getPageSize());
		
		serviceClient.loadMessageRecords(userInfo.getUin(), pagination,
				getContext(), callbackListener);
		
	}

    /**
     * Record rows have no click action and no per-row reset, so both callbacks are empty.
     */
    @Override
    public void onItemClick(NdTinyMsgInfo item, BaseHolder holder) {
        // do nothing
    }

    @Override
    public void resetItem(BaseHolder holder) {
        // do nothing
    }
}
