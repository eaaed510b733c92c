/*
 * Builds the current user's home page: avatar, mood line, score area, achievement and leaderboard
 * items, and buttons leading to the profile app list, the dynamic page and the friend list. The
 * user id and name are captured from ServiceClient once, in the constructor, and the click
 * handlers use those captured values. Each updateContent refreshes the mood text, title and avatar
 * from SessionState2's cached user info and rewrites the friends button with the current balance.
 * Only a restore enables both property holders and fetches module switches that can turn them off
 * again.
 */
package com.nd.commplatform.request;

import android.content.Context;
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
import com.nd.commplatform.widget.NdAchievementPropertyHolder;
import com.nd.commplatform.widget.NdAppPropertyItem;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdLeaderboardPropertyHolder;

import java.util.List;

public class UserCenterContent2 extends NdFrameInnerContent {
    protected ImageView avatarView;
    protected TextView emotionView;
    protected ImageView badgeView;
    protected View hiddenPanel;
    protected Button hiddenButton;
    protected View settingsArea;
    protected TextView scoreView;
    protected NdAchievementPropertyHolder achievementHolder;
    protected NdLeaderboardPropertyHolder leaderboardHolder;
    protected View profileEntry;
    protected View bindEntry;
    protected Button settingsButton;
    protected Button friendsButton;
    /**
     * Captured at construction; while null, taps on the profile entry and the friends button do
     * nothing.
     */
    private String userId;
    private String userName;
    private NdCallbackListener listener;

    public UserCenterContent2(Context context) {
        super(context);
        this.userId = ServiceClient.getInstance().getUserId();
        this.userName = ServiceClient.getInstance().getUserName();
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(ResourceIds.Layout.userCenter, null);
    }

    @Override
    protected void bindView(View contentView) {
        this.avatarView = (ImageView) findViewById(ResourceIds.Id.userCenterAvatar);

        this.emotionView = (TextView) findViewById(ResourceIds.Id.userCenterEmotion);
        this.emotionView.setHint(ResourceIds.StringIds.emotionHint);
        this.emotionView.setTransformationMethod(SingleLineTransformationMethod.getInstance());

        this.badgeView = (ImageView) findViewById(ResourceIds.Id.userCenterBadge);

        // The hidden panel and button start gone, and nothing shown here makes them visible.
        this.hiddenPanel = findViewById(ResourceIds.Id.userCenterHiddenPanel);
        this.hiddenPanel.setVisibility(View.GONE);
        this.hiddenButton = (Button) findViewById(ResourceIds.Id.userCenterHiddenButton);
        this.hiddenButton.setVisibility(View.GONE);

        this.settingsArea = findViewById(ResourceIds.Id.userCenterSettingsArea);
        this.settingsArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Category 102 is popped with no callback params.
                ActivityRouter.popCategory(102, null);
            }
        });
        this.scoreView = (TextView) findViewById(ResourceIds.Id.userCenterScore);

        achievementHolder = new NdAchievementPropertyHolder();
        achievementHolder.bindItem((NdAppPropertyItem) findViewById(ResourceIds.Id.userCenterAchievement));

        leaderboardHolder = new NdLeaderboardPropertyHolder();
        leaderboardHolder.bindItem((NdAppPropertyItem) findViewById(ResourceIds.Id.userCenterLeaderboard));

        this.profileEntry = findViewById(ResourceIds.Id.userCenterProfileEntry);
        this.profileEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == userId) {
                    return;
                }
                // A null cached name is passed on as an empty string, while a null id has already
                // stopped the click before any page opens.
                final String userName = null == UserCenterContent2.this.userName ? ""
                        : UserCenterContent2.this.userName;
                FriendAppListView.openFriendAppList(userId, userName);
            }

        });

        // bindEntry and settingsButton are the same view, found by the same id; its click opens
        // the dynamic page.
        this.bindEntry = findViewById(ResourceIds.Id.userCenterDynamic);
        this.settingsButton = (Button) findViewById(ResourceIds.Id.userCenterDynamic);
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DynamicInfoListView.showDynamicPage();
            }
        });

        this.friendsButton = (Button) findViewById(ResourceIds.Id.userCenterFriends);
        this.friendsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null == userId) {
                    return;
                }
                // Opens the friend page with the flags true and false, reached only after the id
                // check above.
                FriendListContent.requestFriendPage(true, false);
            }
        });
    }

    @Override
    protected void updateContent(boolean restore, int flags) {
        // Module switches load only on restore; user info and the balance text refresh on every
        // update.
        if (restore) {
            loadModuleSwitches();
        }
        refreshUserInfo();
        // The balance is turned into a string for the format, e.g. a balance of 50 fills the
        // placeholder with "50".
        friendsButton.setText(getContext().getString(
                ResourceIds.StringIds.friendsButtonFormat,
                String.valueOf(ServiceClient.getInstance().getBalance())));
    }

    private void loadModuleSwitches() {
        // Both holders are enabled before the fetch, so they stay on if it returns null; the
        // callback can then disable them one by one without checking status.
        achievementHolder.setUin(ServiceClient.getInstance().getUserId());
        achievementHolder.setEnabled(true);
        leaderboardHolder.setUin(ServiceClient.getInstance().getUserId());
        leaderboardHolder.setEnabled(true);

        SessionState2.getInstance().fetchModuleSwitches(getContext(),
                new NdCallbackListener<List<NdModuleSwitchInfo>>() {
                    @Override
                    public void callback(int status, List<NdModuleSwitchInfo> switches) {
                        if (null == switches) {
                            return;
                        }
                        // Module 1 is the leaderboard, module 2 the achievements
                        for (NdModuleSwitchInfo info : switches) {
                            // Unknown module ids are ignored; if an id appears twice, the later
                            // entry's setting is the one left.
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
                });
    }

    /**
     * Uses only the cached user info; with none cached, the mood text, title and avatar keep what
     * they already show.
     */
    private void refreshUserInfo() {
        NdUserInfo userInfo = SessionState2.getInstance().getUserInfo();
        if (userInfo != null) {
            // A blank mood, e.g. three spaces, is set as empty text so the hint from bindView
            // shows instead.
            if (userInfo.getEmotion() == null
                    || userInfo.getEmotion().trim().equals("".trim())) {
                emotionView.setText("");
            } else {
                emotionView.setText(userInfo.getEmotion());
            }

            // Only a nonblank nickname replaces the title set in setupView, and notifyFinished
            // follows.
            if (userInfo.getNickName() != null
                    && !userInfo.getNickName().trim().equals("".trim())) {
                secondaryTitle = userInfo.getNickName();
                notifyFinished();
            }

            // The checksum from the user info is passed as loadAvatar's second argument.
            loadAvatar(userInfo.getUin(), userInfo.getCheckSum());
        }
    }

    @Override
    protected void setupView() {
        refreshPending = true;
        focused = true;
        secondaryTitle = ServiceClient.getInstance().getUserName();
        hasTitle = false;
        allowBack = true;
        scrollable = true;
    }

    /**
     * A null userId skips the request and a null second argument is sent as an empty string. The
     * listener is added with addListener rather than a fixed key, and it sets the avatar only when
     * both icon and bitmap are non-null, so a failed load keeps the current image.
     */
    protected void loadAvatar(String userId, String password) {
        if (null == userId) {
            return;
        }
        if (null == password) {
            password = "";
        }
        ServiceClient client = ServiceClient.getInstance();
        NdCallbackListener<NdIcon> listener = new NdCallbackListener<NdIcon>() {
            @Override
            public void callback(int status, NdIcon icon) {
                if (null == icon) {
                    return;
                }
                Bitmap bitmap = icon.getImg();
                if (bitmap != null) {
                    avatarView.setImageBitmap(bitmap);
                }
            }

        };
        addListener(listener);
        client.loadIcon(userId, password,
                DeviceUtil.getScreenLayoutType(getContext()), super.getContext(), listener);
    }

    /**
     * Opens this page by popping category 101 without params.
     */
    public static void showHomePage() {
        ActivityRouter.popCategory(101, null);
    }

}
