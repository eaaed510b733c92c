/*
 * Provides a compose-message page with a receiver field, a message box limited to 140 characters
 * and a send action. The receiver is picked from the friend list. storeUserInfo puts the chosen
 * uin and nickname into a callback with id 3013, and loadUserInfo reads it back on a non-refresh
 * update whose argument is 114, then unregisters it. Sending is guarded by a listener kept under
 * key 102, so a tap while a send is in flight does nothing.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class MessageComposeContent extends NdFrameInnerContent {

	private static final String KEY_UIN = "Uin";
	private static final String KEY_NICKNAME = "Nickname";
	private String uin;
	private String nickname;
	
	private EditText nicknameField;
	private EditText messageInput;
	private ImageView pickButton;
	
	public MessageComposeContent(Context context) {
		super(context);
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.messageCompose, null);	
	}

	@Override
	protected void bindView(View contentView) {
		nicknameField = (EditText)findViewById(AppResources.Id.receiverName);
		// Tapping the name field behaves like the picker button and opens the friend list.
		nicknameField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickButton.performClick();
			}
		});
		
		messageInput = (EditText)findViewById(AppResources.Id.messageContent);
		
		pickButton = (ImageView)findViewById(AppResources.Id.receiverPicker);
		pickButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendListContent2.showFriendList();
			}
		});
		
		messageInput.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(140)	
		});
		
		//初始内容最少8行
		messageInput.setMinLines(8);
	}

	@Override
	protected void updateContent(boolean isRefresh, int arg1) {
		// Only this update reads the stored receiver; refreshes keep the current uin and nickname.
		if (!isRefresh && arg1 == 114) {			
			loadUserInfo();
		}
	}

	@Override
	protected void setupView() {
		allowBack = true;
		scrollable = false;
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(AppResources.StringIds.composeSecondaryTitle);
		hasTitle = true;
		name = getContext().getString(AppResources.StringIds.composeName);
		
		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {											
				// A listener under key 102 means a send is still pending; the send callback is
				// what removes it.
				if (getListener(102) != null) {
					return;
				}
				
				String message = messageInput.getText().toString();
				
				// The receiver is checked before the text, so with both missing the user sees only
				// the receiver prompt.
				if (null == uin) {
					ToastHelper.showToastByResId(getContext(), AppResources.StringIds.receiverRequired);
					return;
				}
				
				if (!DeviceUtil.checkNotEmpty(getContext(), message)) {
					return;
				}
				
				NdCallbackListener listener = new NdCallbackListener() {
					
					@Override
					public void callback(int code, Object obj) {
						removeListeners(102);
						setLoading(false);
						
						if (code == 0) {
							ToastHelper.showToastByResId(getContext(), AppResources.StringIds.messageSent);
							// On success the routing history is cleared with no callback; any
							// other code shows an error toast.
							ActivityRouter.clearHistory(null);
						} else {
							ToastHelper.showErrorToast(this, getContext(), code);
						}
					}
				};
				putListener(102, listener);
				setLoading(true);
				
				NdMsgContent msgContent = new NdMsgContent();
				msgContent.setContent(message);
				
				ServiceClient.getInstance().sendMessage(uin, msgContent, getContext(), listener);				
			}
		};
	}

	public static void storeUserInfo(String uin, String nickname) {
		// The callback id matches the one loadUserInfo looks up, which carries the picked receiver
		// back to this page.
		ContentParams callback = new ContentParams(3013);
		
		callback.putExtra(KEY_UIN, uin);
		callback.putExtra(KEY_NICKNAME, nickname);
		
		ActivityRouter.clearHistory(callback);
	}
	
	public static void openMainPage() {
		ActivityRouter.popCategory(110, null);
	}
	
	private void loadUserInfo() {
		ContentParams callback = ActivityRouter.getCallback(3013);
		if (null == callback) {
			return;
		}
		
		uin = (String)callback.getExtra(KEY_UIN);
		nickname = (String)callback.getExtra(KEY_NICKNAME);
		
		// Unregistering right after reading means a stored selection is applied only once.
		ActivityRouter.unregisterCallbackById(3013);
		
		showNickname();
	}
	
	private void showNickname() {
		nicknameField.setText(nickname);
	}
}
