/*
 * Shows one user's profile: avatar, mood text, display title, achievement and leaderboard entries,
 * and rows and buttons that lead to other screens for that user. requestProfile and
 * requestProfileWithContext pass the uin under callback id 105. The first updateContent restores
 * that uin, resets the feature switches and loads the profile, using the locally known friend
 * record when ServiceClient has one and otherwise fetching it behind a loading state. Loaded data
 * sets the nickname, title and checksum, and the checksum drives the avatar fetch. Later updates
 * with status 204 re-read the friend's remark so an edit made on the remark screen shows in the
 * title.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdModuleSwitchInfo;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.request.Res.Id;
import com.nd.commplatform.request.Res.Layout;
import com.nd.commplatform.request.Res.StringIds;
import com.nd.commplatform.widget.NdAchievementPropertyHolder;
import com.nd.commplatform.widget.NdAppPropertyItem;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdLeaderboardPropertyHolder;

import java.util.List;

public class ProfileContent extends NdFrameInnerContent {

    private String uin;
    private String nickname;
    /**
     * Set from the loaded user info and passed both to the avatar fetch and to the dynamic-info
     * screen.
     */
    private String checkSum;

    /**
     * Receives the delete-friend result; it is created in setupListeners, which bindView runs
     * before wiring any click handler.
     */
    private NdCallbackListener actionListener;
    private NdCallbackListener userInfoListener;

    protected ImageView avatarView;
    private ImageView badgeView;
    protected TextView emotionView;
    protected View infoRow;
    protected View nicknameRow;
    protected Button deleteButton;
    protected View checkRow;
    protected NdAchievementPropertyHolder achievementHolder;
    protected NdLeaderboardPropertyHolder leaderboardHolder;
    protected View nickRow;
    protected View buttonRow;
    protected Button avatarEditButton;
    protected Button signatureEditButton;

    public ProfileContent(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(Layout.profile, null);
        return view;
    }

    @Override
    protected void bindView(View view) {
        // Listeners are built first so that actionListener and userInfoListener exist before any
        // button or load can use them.
        setupListeners();

        avatarView = (ImageView) findViewById(Id.avatar_image);
        badgeView = (ImageView) findViewById(Id.badge_image);
        badgeView.setVisibility(View.GONE);
        emotionView = (TextView) findViewById(Id.emotion_text);
        // The single-line transformation shows a multi-line mood text on one line.
        emotionView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        emotionView.setHint(StringIds.emotion_hint);
        infoRow = findViewById(Id.info_row);
        nicknameRow = findViewById(Id.remark_row);
        nicknameRow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clicks made while uin is still null are ignored; otherwise the remark editor
                // opens for this user.
                if (uin != null) {
                    NicknameEditContent.requestEditNickname(uin);
                }
            }
        });

        deleteButton = (Button) findViewById(Id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(StringIds.delete_friend_title);
                dialog.setMessage(StringIds.delete_friend_message);
                dialog.setPositiveButton(getContext().getText(StringIds.confirm),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only on the positive button; the outcome goes to
                                // actionListener, which clears the router history on success.
                                ServiceClient.getInstance().deleteFriend(uin, getContext(), actionListener);
                            }

                        });

                dialog.setNegativeButton(getContext().getText(StringIds.cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog dlg = dialog.show();
                // The dialog can only be closed by its buttons, not by a touch outside it.
                dlg.setCanceledOnTouchOutside(false);
            }
        });

        checkRow = findViewById(Id.check_row);
        infoRow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                UserInfoContent.requestUserInfo(uin);
            }
        });

        achievementHolder = new NdAchievementPropertyHolder();
        achievementHolder.bindItem((NdAppPropertyItem) findViewById(Id.achievement_item));

        leaderboardHolder = new NdLeaderboardPropertyHolder();
        leaderboardHolder.bindItem((NdAppPropertyItem) findViewById(Id.leaderboard_item));

        nickRow = findViewById(Id.app_row);
        nickRow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // nickname is only set once user info has been applied, so this row does nothing
                // until then.
                if (nickname != null) {
                    FriendAppListView.openFriendAppList(uin, nickname);
                }
            }
        });

        buttonRow = findViewById(Id.dynamic_button);

        avatarEditButton = (Button) findViewById(Id.dynamic_button);
        avatarEditButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Reads the title and checksum at click time, so it passes whatever the profile
                // load has set by then.
                DynamicInfoByUserView.openDynamicByUser(uin, secondaryTitle, checkSum);
            }
        });

        signatureEditButton = (Button) findViewById(Id.picker_button);
        signatureEditButton.setText(StringIds.picker_button_text);
        signatureEditButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                FriendPickerContent.openWithArgs(uin, secondaryTitle);
            }
        });
    }

    @Override
    protected void updateContent(boolean isFirstInitialization, int currentStatus) {
        // Later updates only react to status 204, the value requestEditNickname passes to
        // popCategory, and then refresh the title from the friend's remark.
        if (!isFirstInitialization) {
            if (204 == currentStatus) {
                syncSignature();
            }
            return;
        }

        // Order matters: both the switch holders and the profile load read uin, so restoreUin must
        // run first.
        restoreUin();
        refreshFeatureSwitches();
        refreshProfileIfUin();
    }

    private void refreshFeatureSwitches() {
        // Both entries start enabled with the uin. The module-switch reply can then disable either
        // one, and a null reply leaves both enabled.
        achievementHolder.setUin(uin);
        achievementHolder.setEnabled(true);
        leaderboardHolder.setUin(uin);
        leaderboardHolder.setEnabled(true);

        SessionState2.getInstance().fetchModuleSwitches(getContext(), new NdCallbackListener() {

            public void onModuleSwitchLoaded(int resultCode, List<NdModuleSwitchInfo> moduleSwitchInfos) {
                if (null == moduleSwitchInfos) {
                    return;
                }

                for (NdModuleSwitchInfo info : moduleSwitchInfos) {
                    // Module id 1 controls the leaderboard entry and id 2 the achievement entry;
                    // any other id is ignored.
                    switch (info.getMoudleId()) {
                        case 1:
                            leaderboardHolder.setEnabled(info.isEnable());
                            break;
                        case 2:
                            achievementHolder.setEnabled(info.isEnable());
                            break;
                        default:
                            break;
                    }
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void callback(int resultCode, Object response) {
                onModuleSwitchLoaded(resultCode, (List<NdModuleSwitchInfo>) response);
            }
        });
    }

    private void syncSignature() {
        // A remark that differs from the current title replaces it, and an empty remark falls back
        // to the nickname. For example, clearing a remark of "Ann" restores the nickname as the
        // title. A null remark or a missing friend changes nothing.
        FriendSection section = ServiceClient.getInstance().findFriend(uin);
        if (section != null) {
            String remark = section.getRemark();
            if (remark != null && !remark.equals(secondaryTitle)) {
                String remarkInDisplay;
                if (!remark.equals("")) {
                    remarkInDisplay = remark;
                    secondaryTitle = remarkInDisplay;
                } else {
                    secondaryTitle = nickname;
                }
                notifyFinished();
            }
        }
    }

    private void refreshProfileIfUin() {
        if (null != uin) {
            loadProfile();
        }
    }

    private void setupListeners() {
        actionListener = new NdCallbackListener() {

            @Override
            public void callback(int resultCode, Object response) {
                // On success the router history is cleared; the result code is then handed to the
                // toast helper.
                if (resultCode == 0) {
                    ActivityRouter.clearHistory(null);
                }
                ToastHelper.showErrorToast(this, getContext(), resultCode);
            }
        };
        addListener(actionListener);

        userInfoListener = new NdCallbackListener() {

            public void onUserInfoLoaded(int resultCode, final NdUserInfo userInfo) {
                // The loading state set by loadProfile is cleared first, so it goes away on error
                // as well as on success. An error shows a toast, and a null result changes
                // nothing.
                setLoading(false);
                if (resultCode != 0) {
                    ToastHelper.showErrorToast(this, getContext(), resultCode);
                    return;
                }

                if (null == userInfo) {
                    return;
                }

                applyUserInfo(userInfo);
            }

            @Override
            public void callback(int resultCode, Object response) {
                onUserInfoLoaded(resultCode, (NdUserInfo) response);
            }
        };
        addListener(userInfoListener);
    }

    private void loadProfile() {
        // A locally known friend is shown at once with no network request. A non-blank remark then
        // overrides the nickname title that applyUserInfo has just set, which is why the remark
        // check comes after that call.
        FriendSection section = ServiceClient.getInstance().findFriend(uin);
        if (section != null) {
            applyUserInfo(section);
            if (section.getRemark() != null && !section.getRemark().trim().equals("".trim())) {
                secondaryTitle = section.getRemark();
                notifyFinished();

            }
        } else {
            // Unknown users are fetched from the service with 5 as the second argument, and
            // userInfoListener applies the result.
            setLoading(true);
            ServiceClient.getInstance().fetchProfile(uin, 5, getContext(), userInfoListener);
        }


    }

    private void applyUserInfo(NdUserInfo userInfo) {
        // A blank mood text leaves the view's previous text or its hint in place.
        if (userInfo.getEmotion() != null && !userInfo.getEmotion().trim().equals("".trim())) {
            emotionView.setText(userInfo.getEmotion());
        }
        nickname = userInfo.getNickName();
        // The nickname becomes the title here, so any caller that prefers a remark must set it
        // after this call.
        secondaryTitle = nickname;
        notifyFinished();
        checkSum = userInfo.getCheckSum();
        // Uses the uin field rather than anything from userInfo, so the avatar always matches the
        // profile being shown.
        loadAvatar(uin, checkSum);
    }

    protected void loadAvatar(String uin1, String checkSum1) {
        // With no uin there is no request; a null checksum is sent as an empty string.
        if (null == uin1) {
            return;
        }

        if (null == checkSum1) {
            checkSum1 = "";
        }

        ServiceClient serviceClient = ServiceClient.getInstance();
        NdCallbackListener callback = new NdCallbackListener() {

            public void onIconLoaded(int resultCode, NdIcon icon) {
                if (null == icon) {
                    return;
                }

                Bitmap avatarBitmap = icon.getImg();
                // A result with no icon or no bitmap leaves the current avatar image unchanged.
                if (null != avatarBitmap) {
                    avatarView.setImageBitmap(avatarBitmap);
                }
            }

            @Override
            public void callback(int resultCode, Object response) {
                onIconLoaded(resultCode, (NdIcon) response);
            }
        };
        addListener(callback);

        // The device's screen layout type is sent with the request, alongside the uin and
        // checksum.
        final int screenLayoutType = DeviceUtil.getScreenLayoutType(getContext());
        serviceClient.fetchAvatar(uin1, checkSum1, screenLayoutType,
                super.getContext(), callback);
    }

    @Override
    protected void setupView() {
        refreshPending = true;
        focused = true;
        hasTitle = true;
        name = getContext().getString(StringIds.send_message);
        // The title button opens message composition for the user shown.
        clickListener = new View.OnClickListener() {

            public void onClick(View v) {
                ComposeMessageContent.openCompose(uin);
            }

        };
    }

    public static void requestProfile(String uin) {
        ContentParams params = new ContentParams(105);
        params.putExtra("uin", uin);
        // popCategory switches within the current frame, while requestProfileWithContext starts a
        // view from the given context with the same params.
        ActivityRouter.popCategory(202, params);
    }

    public static void requestProfileWithContext(String uin, Context context) {
        ContentParams params = new ContentParams(105);
        params.putExtra("uin", uin);
        ActivityRouter.startViewWithCallback(context, 1, 202, params);
    }

    private void restoreUin() {
        // When no id-105 params exist, uin stays null and the later load steps skip their
        // requests.
        ContentParams params = ActivityRouter.getCallback(105);
        if (null != params) {
            uin = (String) params.getExtra("uin");
            ActivityRouter.unregisterCallbackById(105);
        }
    }

}
