/*
 * User hub that shows the nickname, emotion text, avatar and app icon, with entry points to
 * achievements, leaderboards, the forum, an app list, invites and a dynamic page. bindView
 * inflates two view stubs and shows one per orientation: loggedInView in portrait, loggedOutView
 * otherwise, checked again on each selectPage. updateContent points the property holders at the
 * login uin and refreshes user info from the SessionState2 cache or the network. On the first load
 * it also fetches the app icon and the module switches, which enable or gray out the leaderboard
 * (module 1) and achievement (module 2) entries. Switching account goes through one of two
 * confirmation dialogs.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdModuleSwitchInfo;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.widget.NdAchievementPropertyHolder;
import com.nd.commplatform.widget.NdAppPropertyItem;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdLeaderboardPropertyHolder;

import java.util.List;

public class UserCenterContent extends NdFrameInnerContent {

	/**
	 * Holders drive the achievement and leaderboard items in loggedOutView; updateContent updates
	 * their uin on every call.
	 */
	private NdAchievementPropertyHolder achievementHolder;
	private NdLeaderboardPropertyHolder leaderboardHolder;
	
	private View loggedInView;
	private ImageView avatarImageView;
	private TextView emotionTextView;
	private View accountView;
	private View guideView;
	private View feedbackView;
	private View settingsView;
	private View moduleTwoButtonView;
	private View moduleOneButtonView;
	private View bbsView;
	
	private View loggedOutView;
	private TextView emotionText;
	private ImageView bgIconView;
	private View helpView;
	private View inviteView;
	private View forumView;
	private View moreForumView;
	private View moreInviteView;
	
	private ImageView avatarView;
	private TextView nicknameText;
	private Button switchAccountButton;
	private Button hiddenActionButton;
	
	/**
	 * Null until taken from the cache or fetched; several click handlers do nothing while it is
	 * null.
	 */
	private NdUserInfo userInfo;
	/**
	 * The three callbacks are created in setupCallbacks at the end of bindView, and
	 * refreshUserInfo and notifyLoading pass them on later.
	 */
	private NdCallbackListener<NdIcon> avatarCallback;
	private NdCallbackListener<NdUserInfo> userInfoCallback;
	private NdCallbackListener<NdIcon> bgIconCallback;
	
	public UserCenterContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.userCenter, null);
	}

	@Override
	protected void bindView(View contentView) {
		switchAccountButton = (Button)findViewById(ResourceIds.Id.switchAccountButton);
		switchAccountButton.setText(ResourceIds.StringIds.switchAccount);
		switchAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSwitchAccountDialog();
			}
		});
		
		nicknameText = (TextView)findViewById(ResourceIds.Id.nicknameText);
		nicknameText.setText(ServiceClient.getInstance().getNickname());
		
		hiddenActionButton = (Button)findViewById(ResourceIds.Id.hiddenActionButton);
		// INVISIBLE rather than GONE, so the button keeps its space in the layout.
		hiddenActionButton.setVisibility(View.INVISIBLE);
		
		// Both stubs are inflated once here; a ViewStub leaves the hierarchy after inflating, so
		// this must not run twice.
		loggedInView = ((ViewStub)findViewById(ResourceIds.Id.loggedInStub)).inflate();
		loggedOutView = ((ViewStub)findViewById(ResourceIds.Id.loggedOutStub)).inflate();

		// Same orientation rule as selectPage, applied once at bind time.
		if (ActivityRouter.isPortrait()) {
			loggedInView.setVisibility(View.VISIBLE);
			loggedOutView.setVisibility(View.GONE);
		} else {
			loggedInView.setVisibility(View.GONE);
			loggedOutView.setVisibility(View.VISIBLE);
		}
		
		avatarImageView = (ImageView)findViewById(ResourceIds.Id.loggedInAvatar);
		emotionTextView = (TextView)findViewById(ResourceIds.Id.loggedInEmotion);
		emotionTextView.setHint(ResourceIds.StringIds.emotionHint);
		// Keeps long emotion text on one line.
		emotionTextView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		accountView = findViewById(ResourceIds.Id.loggedInAccount);
		accountView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EmotionEditView.launchEditor();
			}
		});
		// updateModuleTwoButton casts this view to Button, so the layout item must be a Button;
		// the same holds for moduleOneButtonView.
		moduleTwoButtonView = findViewById(ResourceIds.Id.loggedInAchievementButton);
		moduleTwoButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfo != null) {
					AppAchieveContent.launch(userInfo.getUin(), ServiceClient.getInstance().getAppId());
				}
			}
		});
		moduleOneButtonView = findViewById(ResourceIds.Id.loggedInLeaderboardButton);
		moduleOneButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfo != null) {
					RankContent.launch(userInfo.getUin(), ServiceClient.getInstance().getAppId());
				}
			}
		});
		bbsView = findViewById(ResourceIds.Id.loggedInForum);
		bbsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfo != null) {
					ForumActivity.openWithAppId(getContext(), ServiceClient.getInstance().getAppId());
				}
			}
		});
		guideView = findViewById(ResourceIds.Id.loggedInAppList);
		guideView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StrangerListView2.openAppList(ServiceClient.getInstance().getAppId());
			}
		});
		feedbackView = findViewById(ResourceIds.Id.loggedInInvite);
		feedbackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InviteFriendContent.launch(null, ServiceClient.getInstance().getAppId());
			}
		});
		settingsView = findViewById(ResourceIds.Id.loggedInDynamic);
		settingsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DynamicInfoListView.showDynamicPage();
			}
		});
		
		avatarView = (ImageView)findViewById(ResourceIds.Id.loggedOutAvatar);
		emotionText = (TextView)findViewById(ResourceIds.Id.loggedOutEmotion);
		emotionText.setHint(ResourceIds.StringIds.emotionHint);
		emotionText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		
		bgIconView = (ImageView)findViewById(ResourceIds.Id.loggedOutAppIcon);
		bgIconView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfo != null) {
					UserProfileLauncher.showGameMainView(ServiceClient.getInstance().getAppId());
				}
			}
		});
		
		helpView = findViewById(ResourceIds.Id.loggedOutAccount);
		helpView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EmotionEditView.launchEditor();
			}
		});
		// Both holders start enabled; loadModuleSwitches may disable them on the first load.
		achievementHolder = new NdAchievementPropertyHolder();
		achievementHolder.bindItem((NdAppPropertyItem)findViewById(ResourceIds.Id.loggedOutAchievement));
		achievementHolder.setUin(ServiceClient.getInstance().getLoginUin());
		achievementHolder.setEnabled(true);
		
		leaderboardHolder = new NdLeaderboardPropertyHolder();
		leaderboardHolder.bindItem((NdAppPropertyItem)findViewById(ResourceIds.Id.loggedOutLeaderboard));
		leaderboardHolder.setUin(ServiceClient.getInstance().getLoginUin());
		leaderboardHolder.setEnabled(true);
		
		forumView = findViewById(ResourceIds.Id.loggedOutForum);
		forumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfo != null) {
					ForumActivity.openWithAppId(getContext(), ServiceClient.getInstance().getAppId());
				}
			}
		});
		moreForumView = findViewById(ResourceIds.Id.loggedOutAppList);
		moreForumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StrangerListView2.openAppList(ServiceClient.getInstance().getAppId());
			}
		});
		inviteView = findViewById(ResourceIds.Id.loggedOutInvite);
		inviteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InviteFriendContent.launch(null, ServiceClient.getInstance().getAppId());
			}
		});
		moreInviteView = findViewById(ResourceIds.Id.loggedOutDynamic);
		moreInviteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DynamicInfoListView.showDynamicPage();
			}
		});
		
		// Callbacks are built after all views are bound, because each one writes into those views.
		setupCallbacks();
	}

	@Override
	protected void setupView() {
		refreshPending = false;
		focused = false;
		secondaryTitle = getContext().getString(ResourceIds.StringIds.userCenterTitle);
		hasTitle = false;
		allowBack = true;
		scrollable = true;
	}

	@Override
	protected void updateContent(boolean firstLoad, int page) {
		if (achievementHolder != null) {
			// Set again on every update, so a change of login uin is picked up.
			achievementHolder.setUin(ServiceClient.getInstance().getLoginUin());
		}
		if (leaderboardHolder != null) {
			leaderboardHolder.setUin(ServiceClient.getInstance().getLoginUin());
		}
		
		refreshUserInfo();
		// Passes firstLoad, so the app icon is fetched only on the first load.
		notifyLoading(firstLoad);
		if (firstLoad) {
			loadModuleSwitches();
		}
	}
	
	@Override
	public NdFrameInnerContent selectPage(int page) {
		// Checked on every page select, so a change of orientation swaps the visible block.
		if (ActivityRouter.isPortrait()) {
			loggedInView.setVisibility(View.VISIBLE);
			loggedOutView.setVisibility(View.GONE);
		} else {
			loggedInView.setVisibility(View.GONE);
			loggedOutView.setVisibility(View.VISIBLE);
		}
		return super.selectPage(page);
	}

	private void logout() {
		PlatformFacade.getInstance().logout(1, getContext());
		ActivityRouter.onLoginStateChanged(false);
		NdMiscCallbackListener.onSwitchAccount(-4);
	}
	
	private void showSwitchAccountDialog() {
		// Restart mode decides between the restart dialog and the in-place switch dialog.
		if (NdCommplatform.getInstance().isRestartWhenSwitchAccount()) {
			showRestartAccountDialog();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
			
			alertDialog.setTitle(getContext().getResources().getString(ResourceIds.StringIds.switchAccountTitle));
			alertDialog.setMessage(getContext().getResources().getString(ResourceIds.StringIds.switchAccountMessage));
			alertDialog.setPositiveButton(getContext().getResources().getString(ResourceIds.StringIds.switchAccountConfirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
					// Reports -50, clears the session, resets the login and then asks the router
					// to refresh with this content, in that order.
					NdMiscCallbackListener.onSwitchAccount(-50);
					PlatformFacade.getInstance().clearSession();
					ServiceClient.getInstance().resetLogin(getContext(), false);
					ActivityRouter.switchAccountAndRefresh(UserCenterContent.this);				
				}
			});
			alertDialog.setNegativeButton(getContext().getResources().getString(ResourceIds.StringIds.cancel), new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {					
				}
			});
			Dialog dialog = alertDialog.show();
			// Tapping outside does not close the dialog; only its two buttons do.
			dialog.setCanceledOnTouchOutside(false);
		}

	}
	
	private void showRestartAccountDialog() {
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		
		alertDialog.setTitle(getContext().getResources().getString(ResourceIds.StringIds.switchAccountTitle));
		alertDialog.setMessage(getContext().getResources().getString(ResourceIds.StringIds.restartAccountMessage));
		alertDialog.setPositiveButton(getContext().getResources().getString(ResourceIds.StringIds.restartConfirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				// Reports -51, resets the login and restarts the app; this path does not call
				// clearSession.
				NdMiscCallbackListener.onSwitchAccount(-51);
				ServiceClient.getInstance().resetLogin(getContext(), false);
				DeviceUtil.restartApp(getContext());
			}
		});
		alertDialog.setNegativeButton(getContext().getResources().getString(ResourceIds.StringIds.cancel), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		Dialog dialog= alertDialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	private void loadModuleSwitches() {
		SessionState2.getInstance().fetchModuleSwitches(getContext(), new NdCallbackListener<List<NdModuleSwitchInfo>>() {
			@Override
			public void callback(int errCode, List<NdModuleSwitchInfo> moduleSwitches) {
				// Only a null list ends the callback early; errCode is not read here.
				if (null == moduleSwitches) {
					return;
				}
				for (NdModuleSwitchInfo info : moduleSwitches) {
					// Ids 1 and 2 update both the holder and the portrait button; other ids are
					// ignored. For example {id 2, enable false} disables achievementHolder and
					// grays and disables the achievement button.
					switch (info.getMoudleId()) {
					case 1:
						leaderboardHolder.setEnabled(info.isEnable());
						updateModuleOneButton(info.isEnable());
						break;
					case 2:
						achievementHolder.setEnabled(info.isEnable());
						updateModuleTwoButton(info.isEnable());
						break;
					}
				}
			}
		});
	}
	
	private void refreshUserInfo() {
		// Cached info is used when present; otherwise the loading state stays on until
		// userInfoCallback fails or avatarCallback runs.
		userInfo = SessionState2.getInstance().getUserInfo();
		if (userInfo == null) {
			setLoading(true);
			SessionState2.getInstance().fetchUserInfo(userInfoCallback, getContext());
		} else {
			nicknameText.setText(ServiceClient.getInstance().getNickname());
			// A null or whitespace-only emotion clears both text views, so their hint shows.
			if (userInfo.getEmotion() == null || userInfo.getEmotion().trim().equals("".trim())) {
				emotionText.setText("");
				emotionTextView.setText("");
			} else {
				emotionText.setText(userInfo.getEmotion());
				emotionTextView.setText(userInfo.getEmotion());
			}
			
			// Requests the portrait at DeviceUtil's icon size, with the cached uin and checksum.
			ServiceClient.getInstance().fetchUserPortrait(userInfo.getUin(), userInfo.getCheckSum(), DeviceUtil.getIconSize(getContext()), getContext(), avatarCallback);
		}
	}
	
	private void notifyLoading(boolean isLoading) {
		if (!isLoading) {
			return;
		}
		// Passes the app id as a string, no checksum and a fixed 1.
		ServiceClient.getInstance().fetchAppIcon(String.valueOf(ServiceClient.getInstance().getAppId()), null, 1, getContext(), bgIconCallback);
	}
	
	private void setupCallbacks() {
		avatarCallback = new NdCallbackListener<NdIcon>() {
			@Override
			public void callback(int errCode, NdIcon avatarIcon) {
				// Loading ends on every avatar result; on failure both avatar views get the
				// default drawable.
				setLoading(false);
				if (errCode != 0 || avatarIcon == null || avatarIcon.getImg() == null) {
					avatarView.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
					avatarImageView.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
				} else {
					avatarView.setImageBitmap(avatarIcon.getImg());
					avatarImageView.setImageBitmap(avatarIcon.getImg());
				}
			}
		};
		addListener(avatarCallback);
		
		userInfoCallback = new NdCallbackListener<NdUserInfo>() {
			@Override
			public void callback(int errCode, NdUserInfo infoEntity) {
				// On failure only the loading state ends; the views keep what they showed.
				if (errCode != 0 || null == infoEntity) {
					setLoading(false);
					return;
				}
				
				userInfo = infoEntity;
				nicknameText.setText(ServiceClient.getInstance().getNickname());
				// Caching the info in SessionState2 lets the next refreshUserInfo skip the network
				// fetch.
				SessionState2.getInstance().setUserInfo(infoEntity);
				if (infoEntity.getEmotion() == null || infoEntity.getEmotion().trim().equals("".trim())) {
					emotionText.setText("");
					emotionTextView.setText("");
				} else {
					emotionText.setText(infoEntity.getEmotion());
					emotionTextView.setText(infoEntity.getEmotion());
				}
				
				// Uses the login uin here, where refreshUserInfo uses the cached info's uin.
				ServiceClient.getInstance().fetchUserPortrait(ServiceClient.getInstance().getLoginUin(), infoEntity.getCheckSum(), DeviceUtil.getIconSize(getContext()), getContext(), avatarCallback);
			}
		};
		addListener(userInfoCallback);
		
		bgIconCallback = new NdCallbackListener<NdIcon>() {
			@Override
			public void callback(int errCode, NdIcon bgIcon) {
				// On failure the app icon view keeps whatever image it already had.
				if (errCode == 0 && bgIcon != null && bgIcon.getImg() != null) {
					bgIconView.setImageBitmap(bgIcon.getImg());
				}
			}
		};
		addListener(bgIconCallback);
	}
	
	private void updateModuleOneButton(boolean enable) {
		Button button = (Button)moduleOneButtonView;
		if (null == button) {
			return;
		}
		// Disabled shows a grayed copy of the leaderboard icon as the top drawable and blocks
		// clicks; enabling restores the original drawable.
		if (!enable) {
			Drawable drawable = button.getResources().getDrawable(ResourceIds.DrawableIds.leaderboardIcon);
			button.setCompoundDrawablesWithIntrinsicBounds(null, BitmapUtil.toGrayDrawable(drawable), null, null);
			button.setEnabled(false);
		} else {
			button.setCompoundDrawablesWithIntrinsicBounds(null,
					button.getResources().getDrawable(ResourceIds.DrawableIds.leaderboardIcon), null, null);
			button.setEnabled(true);
		}
	}
	
	private void updateModuleTwoButton(boolean enable) {
		Button button = (Button)moduleTwoButtonView;
		if (null == button) {
			return;
		}
		// Same handling as updateModuleOneButton, but with the achievement icon.
		if (!enable) {
			Drawable drawable = button.getResources().getDrawable(ResourceIds.DrawableIds.achievementIcon);
			button.setCompoundDrawablesWithIntrinsicBounds(null, BitmapUtil.toGrayDrawable(drawable), null, null);
			button.setEnabled(false);
		} else {
			button.setCompoundDrawablesWithIntrinsicBounds(null,
					button.getResources().getDrawable(ResourceIds.DrawableIds.achievementIcon), null, null);
			button.setEnabled(true);
		}
	}
}
