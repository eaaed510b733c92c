/*
 * Shows another user's profile by reusing the UserCenterContent2 widgets. openUserInfo stores the
 * uin under id 3006 and opens 3009, either through popCategory or by starting a view from a given
 * context. On reload, loadArguments takes the uin. When one exists, the achievement and
 * leaderboard holders are bound to it and enabled, then narrowed by the module switches fetched
 * from SessionState2. The user info is queried at the same time, and its reply sets the nickname
 * title, the avatar and the emotion text. bindView hides or rewires the inherited controls so the
 * clicks act on the viewed user.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdModuleSwitchInfo;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;

import java.util.List;

public class UserInfoView extends UserCenterContent2 {
	
	private NdUserInfo userInfo;

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(Layout.ba, null);
	}
	
	@Override
	protected void updateContent(boolean reload, int state) {
		if (reload) {
			loadArguments();
			refreshContent();
		}
	}
	
	private void refreshContent() {
		// With no uin nothing is bound or requested, and the inherited widgets keep their current
		// state.
		if (null == uin) {
			return;
		}
		refreshHolders();
		loadUserInfo();
	}
	
	private void refreshHolders() {
		// Both holders start enabled. The module switch reply below may then turn either one off.
		achievementHolder.setUin(uin); achievementHolder.setEnabled(true);
		leaderboardHolder.setUin(uin); leaderboardHolder.setEnabled(true);
		
		SessionState2.getInstance().fetchModuleSwitches(
				getContext(), new NdCallbackListener<List<NdModuleSwitchInfo>>() {
			@Override
			public void callback(int error, List<NdModuleSwitchInfo> moduleList) {
				// A null list leaves both holders enabled. Module ids other than 1 and 2 are
				// ignored.
				if (null == moduleList) {
					return;
				}
				for (NdModuleSwitchInfo moduleInfo : moduleList) {
					switch (moduleInfo.getMoudleId()) {
					case 1:
						leaderboardHolder.setEnabled(moduleInfo.isEnable());
						break;
					case 2:
						achievementHolder.setEnabled(moduleInfo.isEnable());
						break;
					}
				}
			}
		});
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		{
			secondaryTitle = nickName;
		}
		hasTitle = true;
		name = super.getContext().getString(StringIds.kc);
		// The title button opens the add-friend screen for the loaded user. It does nothing until
		// the user info reply has arrived.
		clickListener = new View.OnClickListener() { // add to friends
			
			public void onClick(View v) {
				if (userInfo != null) {
					AddFriendView.openAddFriend(userInfo.getUin());
				}
			}
		};
		allowBack = true;
		scrollable = true;
	}
	
	private String uin;
	public static final String UIN_KEY = "Uin";
	private String nickName;
	
	private View contentView;
	
	/**
	 * Unregisters id 3006 even when absent; without a bundle the previous uin is kept.
	 */
	private void loadArguments() {
		ContentParams params = ActivityRouter.getCallback(3006);
		if (params != null) {
			uin = (String) params.getExtra(UIN_KEY);
		}
		ActivityRouter.unregisterCallbackById(3006);
	}
	
	public UserInfoView(Context context) {
		super(context);
	}

	@Override
	protected void bindView(View contentView) {
		super.bindView(contentView);
		
		this.contentView = findViewById(Id.cU);
		// Tapping this area requests the user info through UserInfoContent, but only once a uin is
		// known.
		this.contentView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (null == uin) {
					return;
				}
				UserInfoContent.requestUserInfo(uin);
			}
		});
		
		// The inherited layout is adjusted here: the friends button, badge, bind entry and hidden
		// button are hidden, the settings area loses its click action, and hiddenPanel is shown.
		friendsButton.setVisibility(View.GONE);
		badgeView.setVisibility(View.GONE);
		settingsArea.setOnClickListener(null);
		
		hiddenPanel.setVisibility(View.VISIBLE);
		bindEntry.setVisibility(View.GONE);
		hiddenButton.setVisibility(View.GONE);
		
		// Opens the viewed user's app list, passing the nickname so that screen can build its
		// title.
		profileEntry.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (null == userInfo) {
					return;
				}
				FriendAppListView.openFriendAppList(userInfo.getUin(), userInfo.getNickName());
			}
		});
		
		hiddenPanel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (userInfo != null) {
					UserInfoContent2.showUserInfo(userInfo.getUin());
				}
			}
		});
		
		emotionView.setHint(StringIds.fY);
		scoreView.setHint(StringIds.fY);
	}
	
	private void showEmotion() {
		emotionView.setText(userInfo.getEmotion());
	}
	
	private void loadUserInfo() {
		ServiceClient service = ServiceClient.getInstance();
		
		NdCallbackListener<NdUserInfo> listener = new NdCallbackListener<NdUserInfo>() {
			
			@Override
			public void callback(int error, NdUserInfo info) {
				// Cleared before any checks, so the loading state ends on every reply, including
				// errors.
				setLoading(false);
				
				// An error shows a toast, but a non-null info that arrives with it is still
				// applied.
				if (error != 0) {
					ToastHelper.showErrorToast(this, emotionView.getContext(), error);
				}
				
				if (null == info) {
					return;
				}
				
				// Storing the reply enables the click handlers that check userInfo for null.
				userInfo = info;
				secondaryTitle = userInfo.getNickName();
				notifyFinished(); // update the title
				
				loadAvatar(userInfo.getUin(), userInfo.getCheckSum());
				showEmotion();
			}
		};
		addListener(listener);
		
		// Loading is switched on before the request, and the listener switches it off.
		setLoading(true);
		service.queryUserInfo(uin, 5, getContext(), listener);
	}
	
	public static void openUserInfo(String uin) {
		ContentParams params = new ContentParams(3006);
		params.putExtra(UIN_KEY, uin);
		ActivityRouter.popCategory(3009, params);
	}
	
	public static void openUserInfo(String uin, Context context) {
		ContentParams params = new ContentParams(3006);
		params.putExtra(UIN_KEY, uin);
		ActivityRouter.startViewWithCallback(context, 1, 3009, params);
	}
}
