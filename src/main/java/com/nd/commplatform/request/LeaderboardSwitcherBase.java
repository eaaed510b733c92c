/*
 * Drives the tab headers and the rank summary at the top of the leaderboard screen. Two TabViews
 * sets are bound from separately inflated headers. bindUserInfo then wires one shared user-info
 * header into both sets, so each set ends up with a primary and a secondary radio group.
 * showPrimaryTabs or showSecondaryTabs puts one set's root into the container, copies the selected
 * indices from the previously shown set and makes it current. The index getters, the click handler
 * and the checked-change handler all read that current set, and showRank later fills the title,
 * score and avatar from a loaded rank.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdUserRankInfo;

/**
 * Acts as its own click and checked-change listener, registering itself on the close and report
 * buttons and on the radio groups of whichever tab set is shown.
 */
public class LeaderboardSwitcherBase implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Holds the widgets of one tab set; the fields are filled partly from the set's own header and
     * partly by bindUserInfo, so not every field lies under root.
     */
    class TabViews {

        public View root;

        public Button closeButton;

        public Button reportButton;

        public RadioGroup primaryGroup;

        public RadioButton primaryOptionOne;

        public RadioButton primaryOptionTwo;

        public RadioGroup secondaryGroup;

        public RadioButton secondaryOptionOne;

        public RadioButton secondaryOptionTwo;

        public RadioButton secondaryOptionThree;

        private TabViews() {
        }
    }

    private static final String TAG = "NdLeaderboardSwitcherViewBase";

    private ViewGroup container;

    private TabViews primaryTabs;

    private TabViews secondaryTabs;

    /**
     * Set by the show methods and null until one of them runs; while null the index getters return
     * 0 and setButtonsEnabled does nothing.
     */
    private TabViews currentTabs;

    private ViewGroup userInfoContainer;

    private LeaderboardSwitcherView owner;

    private ImageView avatarView;

    private View rankHint;

    private TextView scoreText;

    private TextView titleText;

    private Context context;
    
    /**
     * Passed as the share target when the report button is clicked.
     */
    private String reportTarget;
    
    /**
     * Starts true; when false the show methods make the report button INVISIBLE, so it keeps its
     * layout space, and detach its listener.
     */
    private boolean showActionButton;
    
    /**
     * Extra text handed to the share call from onClick; may be null.
     */
    private String message;

    public LeaderboardSwitcherBase() {
        this.primaryTabs = new TabViews();
        this.secondaryTabs = new TabViews();
        this.showActionButton = true;
    }

    public void setMessage(String message) {
		this.message = message;
	}

	public void setOwner(LeaderboardSwitcherView owner) {
        this.owner = owner;
    }

    public void setContainer(ViewGroup contentContainer) {
        this.container = contentContainer;
    }

    /**
     * Must run before showPrimaryTabs, which dereferences these fields.
     */
    public void bindPrimaryTabs(View header) {
        this.primaryTabs.root = header;

        this.primaryTabs.closeButton = (Button) header.findViewById(ResourceIds.Id.closeButton);
        this.primaryTabs.reportButton = (Button) header.findViewById(ResourceIds.Id.reportButton);

        this.primaryTabs.primaryGroup = (RadioGroup) header.findViewById(ResourceIds.Id.primaryGroup);
        this.primaryTabs.primaryOptionOne = (RadioButton) header
                .findViewById(ResourceIds.Id.primaryOptionOne);
        this.primaryTabs.primaryOptionTwo = (RadioButton) header
                .findViewById(ResourceIds.Id.primaryOptionTwo);
    }

    /**
     * Must run before showSecondaryTabs, which dereferences these fields.
     */
    public void bindSecondaryTabs(View header) {
        this.secondaryTabs.root = header;

        this.secondaryTabs.closeButton = (Button) header.findViewById(ResourceIds.Id.closeButton);
        this.secondaryTabs.reportButton = (Button) header.findViewById(ResourceIds.Id.reportButton);

        this.secondaryTabs.secondaryGroup = (RadioGroup) header
                .findViewById(ResourceIds.Id.secondaryGroup);
        this.secondaryTabs.secondaryOptionOne = (RadioButton) header
                .findViewById(ResourceIds.Id.secondaryOptionOne);
        this.secondaryTabs.secondaryOptionTwo = (RadioButton) header
                .findViewById(ResourceIds.Id.secondaryOptionTwo);
        this.secondaryTabs.secondaryOptionThree = (RadioButton) header
                .findViewById(ResourceIds.Id.secondaryOptionThree);
    }
    
    public void setShowActionButton(boolean showActionButton) {
		this.showActionButton = showActionButton;
	}

    /**
     * Must run before either show method, since both touch the groups found here. It also captures
     * the context later used for strings and avatar loading.
     */
    public void bindUserInfo(View header) {
        this.context = header.getContext();
        // The header's secondary group joins the primary set and its primary group joins the
        // secondary set, so each set's missing group lives in this shared header.
        this.primaryTabs.secondaryGroup = (RadioGroup) header
                .findViewById(ResourceIds.Id.headerSecondaryGroup);
        this.primaryTabs.secondaryOptionOne = (RadioButton) header
                .findViewById(ResourceIds.Id.secondaryOptionOne);
        this.primaryTabs.secondaryOptionTwo = (RadioButton) header
                .findViewById(ResourceIds.Id.secondaryOptionTwo);
        this.primaryTabs.secondaryOptionThree = (RadioButton) header
                .findViewById(ResourceIds.Id.secondaryOptionThree);

        this.userInfoContainer = (ViewGroup) header.findViewById(ResourceIds.Id.userInfoContainer);
        this.avatarView = (ImageView) header.findViewById(ResourceIds.Id.avatar);
        this.titleText = (TextView) header.findViewById(ResourceIds.Id.titleText);
        this.scoreText = (TextView) header.findViewById(ResourceIds.Id.scoreText);
        
        // Login state is read only here; the show methods never change the user-info area's
        // visibility.
        boolean logined = ServiceClient.getInstance().isLogined();
        
		if (logined) {
			this.userInfoContainer.setVisibility(View.VISIBLE);
		} else {
			this.userInfoContainer.setVisibility(View.GONE);
		}
        
        this.secondaryTabs.primaryGroup = (RadioGroup) header
                .findViewById(ResourceIds.Id.headerPrimaryGroup);
        this.secondaryTabs.primaryOptionOne = (RadioButton) header
                .findViewById(ResourceIds.Id.headerPrimaryOptionOne);
        this.secondaryTabs.primaryOptionTwo = (RadioButton) header
                .findViewById(ResourceIds.Id.headerPrimaryOptionTwo);
    }

    /**
     * The index getters read currentTabs, which is reassigned only at the end. The selection is
     * therefore copied from the previously shown set, or defaults to index 0 on the first call.
     */
    public void showPrimaryTabs() {
        // Keeps a single tab root in the container at a time.
        this.container.removeAllViews();

        this.primaryTabs.closeButton.setOnClickListener(this);
        
        if (!this.showActionButton) {
			this.primaryTabs.reportButton.setVisibility(View.INVISIBLE);
			this.primaryTabs.reportButton.setOnClickListener(null);
		} else {
			this.primaryTabs.reportButton.setVisibility(View.VISIBLE);
			this.primaryTabs.reportButton.setOnClickListener(this);
		}

        // The group listener is detached while checked states are set, so the programmatic change
        // does not reach onCheckedChanged and reset the owner.
        this.primaryTabs.primaryGroup.setOnCheckedChangeListener(null);
        this.primaryTabs.primaryOptionOne.setChecked(0 == this.getPrimaryTabIndex());
        this.primaryTabs.primaryOptionTwo.setChecked(1 == this.getPrimaryTabIndex());
        this.primaryTabs.primaryGroup.setOnCheckedChangeListener(this);

        boolean logined = ServiceClient.getInstance().isLogined();
        if (logined) {
            this.primaryTabs.primaryGroup.setVisibility(View.VISIBLE);
        } else {
            this.primaryTabs.primaryGroup.setVisibility(View.GONE);
        }

        this.container.addView(this.primaryTabs.root);

        // Secondary index 0 maps to option three, 1 to option one and 2 to option two, matching
        // getSecondaryTabIndex; on the first call the index is 0, so option three is checked.
        this.primaryTabs.secondaryGroup.setOnCheckedChangeListener(null);
        this.primaryTabs.secondaryOptionOne.setChecked(1 == this.getSecondaryTabIndex());
        this.primaryTabs.secondaryOptionTwo.setChecked(2 == this.getSecondaryTabIndex());
        this.primaryTabs.secondaryOptionThree.setChecked(0 == this.getSecondaryTabIndex());
        this.primaryTabs.secondaryGroup.setOnCheckedChangeListener(this);
        // In the shared header this group is shown and the secondary set's primary group is
        // hidden, so only one of the header's two groups is visible.
        this.primaryTabs.secondaryGroup.setVisibility(View.VISIBLE);
        this.secondaryTabs.primaryGroup.setVisibility(View.GONE);
        // Assigned last so the index reads above still see the old set.
        this.currentTabs = this.primaryTabs;
    }

    /**
     * Mirrors showPrimaryTabs, with the same listener detaching, index mapping and copying of
     * indices from the previously current set.
     */
    public void showSecondaryTabs() {
        this.container.removeAllViews();

        this.secondaryTabs.closeButton.setOnClickListener(this);
        
        if (!this.showActionButton) {
			this.secondaryTabs.reportButton.setVisibility(View.INVISIBLE);
			this.secondaryTabs.reportButton.setOnClickListener(null);
		} else {
			this.secondaryTabs.reportButton.setVisibility(View.VISIBLE);
			this.secondaryTabs.reportButton.setOnClickListener(this);
		}

        this.secondaryTabs.secondaryGroup.setOnCheckedChangeListener(null);
        this.secondaryTabs.secondaryOptionOne.setChecked(1 == this.getSecondaryTabIndex());
        this.secondaryTabs.secondaryOptionTwo.setChecked(2 == this.getSecondaryTabIndex());
        this.secondaryTabs.secondaryOptionThree.setChecked(0 == this.getSecondaryTabIndex());
        this.secondaryTabs.secondaryGroup.setOnCheckedChangeListener(this);
        this.secondaryTabs.secondaryGroup.setVisibility(View.VISIBLE);

        this.container.addView(this.secondaryTabs.root);

        this.secondaryTabs.primaryGroup.setOnCheckedChangeListener(null);
        this.secondaryTabs.primaryOptionOne.setChecked(0 == this.getPrimaryTabIndex());
        this.secondaryTabs.primaryOptionTwo.setChecked(1 == this.getPrimaryTabIndex());
        this.secondaryTabs.primaryGroup.setOnCheckedChangeListener(this);

        boolean logined = ServiceClient.getInstance().isLogined();
        if (logined) {
            this.secondaryTabs.primaryGroup.setVisibility(View.VISIBLE);
        } else {
            this.secondaryTabs.primaryGroup.setVisibility(View.GONE);
        }

        // Hides the header group that showPrimaryTabs made visible.
        this.primaryTabs.secondaryGroup.setVisibility(View.GONE);
        this.currentTabs = this.secondaryTabs;
    }
    
    public void setReportTarget(String target) {
    	this.reportTarget = target;
    }

    /**
     * Dereferences rankHint and titleText, so setRankHint and bindUserInfo must have run first.
     */
    public void clearInfo() {
        this.setButtonsEnabled(false);
        this.rankHint.setVisibility(View.GONE);
        this.titleText.setText(ResourceIds.StringIds.rankPending);
        this.scoreText.setText("");
    }

    public void setRankHint(View rankHint) {
        this.rankHint = rankHint;
    }

    /**
     * Toggles only the options that map to index 0 in each group.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (null != this.currentTabs) {
            this.currentTabs.secondaryOptionThree.setEnabled(enabled);
            this.currentTabs.primaryOptionOne.setEnabled(enabled);
        }
    }

    private void clearTexts() {
        this.titleText.setText("");
        this.scoreText.setText("");
    }

    public void showNoRankText() {
        this.titleText.setText(ResourceIds.StringIds.noRank);
    }

    /**
     * Code 0 means the load succeeded; the buttons are re-enabled on every path.
     */
    public void showRank(int code, NdUserRankInfo info, int totalUserNum) {
    	this.setButtonsEnabled(true);
    	
        // On failure with a rank present, the previous texts are left as they were; only a missing
        // rank clears them.
        if (code != 0) {
            if (null == info) {
                clearTexts();
            }
            return;
        }
    
        if (null == info && 0 == totalUserNum) {
            clearTexts();
            return;
        }
    
        // Success with users but no rank for this user shows the no-rank text and leaves the score
        // line and avatar unchanged.
        if (null == info) {
            this.showNoRankText();
            return;
        }
    
        this.titleText.setText(this.buildRankText(info, totalUserNum));
        this.scoreText.setText(this.buildDisplayName(info));
    
        this.loadAvatar(info);
    }

    /**
     * Shows the default image at once and replaces it only if the service delivers a bitmap; a
     * null uin keeps the default.
     */
    private void loadAvatar(final NdUserRankInfo info) {
        this.avatarView.setImageResource(ResourceIds.DrawableIds.defaultAvatar);
    
        String targetUin = info.getUin();
        String checkSum = info.getCheckSum();
    
        if (null == targetUin) {
            return;
        }
        // A missing checksum is sent as an empty string.
        if (null == checkSum) {
            checkSum = "";
        }

        ServiceClient service = ServiceClient.getInstance();
        NdCallbackListener listener = new NdCallbackListener() {
            @Override
            public void callback(int state, Object object) {
                onIconLoaded(state, (NdIcon)object);
            }

            public void onIconLoaded(int state, NdIcon icon) {
                if (null == icon) {
                    return;
                }
                Bitmap avatar = icon.getImg();
                if (avatar != null) {
                    // Writes the icon's checksum back into info, so a later load for the same info
                    // passes the new value.
                    info.setCheckSum(icon.getCheckSum());
                    avatarView.setImageBitmap(avatar);
                }
            }
        };
        service.loadIcon(targetUin, checkSum,
                DeviceUtil.getScreenLayoutType(this.context), this.context, listener);
    }

    /**
     * Uses the display text when it is non-blank after trimming; otherwise builds a line from the
     * score. A null or zero score gives the self or other no-score string wrapped in
     * noScoreFormat, with the current user told apart by comparing the uin to the service's user
     * id. Any other score goes into scoreFormat.
     */
    private String buildDisplayName(NdUserRankInfo info) {
        String displayName = info.getDisplayText();
        if (null == displayName) {
            displayName = "";
        }
    
        displayName = displayName.trim();
        if ("".equals(displayName)) {
            String score = info.getScore();
            if (null == score || score.trim().equals("0")) {
                String userId = info.getUin();
                if (userId != null && userId.equals(ServiceClient.getInstance().getUserId())) {
                    displayName = this.context.getString(ResourceIds.StringIds.noScoreSelf);
                } else {
                    displayName = this.context.getString(ResourceIds.StringIds.noScoreOther);
                }
                displayName = this.context.getString(ResourceIds.StringIds.noScoreFormat,
                        displayName);
            } else {
                displayName = this.context.getString(ResourceIds.StringIds.scoreFormat, score);
            }
        }
    
        return displayName;
    }

    /**
     * Returns an empty string when the total is zero, showing rankHint instead, or when the score
     * is null or "0". Ranks below 100 are shown as a position with the total; higher ranks are
     * shown as a percentage rounded up to a multiple of 5.
     */
    private String buildRankText(NdUserRankInfo info, int totalUserNum) {
        String result = "";

        String score = info.getScore();
        if (0 == totalUserNum) {
            rankHint.setVisibility(View.VISIBLE);
            return result;
        }

        if (null == score || score.trim().equals("0")) {
            return result;
        }

        // getUserRank must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException.
        int rank = Integer.parseInt(info.getUserRank());

        String odds = String.valueOf(rank);
        String name = info.getNickName();

        final int RANK_RANGE_THRESHOLD = 100;

        String currentUserId = ServiceClient.getInstance().getUserId();
        // The current user's own row shows the selfName string instead of the nickname.
        if (info.getUin() != null && info.getUin().equals(currentUserId)) {
            name = this.context.getString(ResourceIds.StringIds.selfName);
        }

        if (rank < RANK_RANGE_THRESHOLD) {
            result = this.context.getString(ResourceIds.StringIds.rankFormat, name,
                    odds, totalUserNum);
        } else {
            final int TOP_RANK_PERCENT = 80;
            double percent;
            int totalNum = totalUserNum;
            // totalUserNum is non-zero here, so this only keeps the divisor positive when the
            // total is negative.
            if (totalNum <= 0) {
                totalNum = 1;
            }
            // Ranks beyond the top 80 percent are counted from the other end. Example: rank 870 of
            // 1000 gives ceil(87.0) = 87 > 80, so percent = ceil(130 * 100 / 1000) = 13, rounded
            // up to 15, within the 5 to 20 clamp.
            if (TOP_RANK_PERCENT < (int) Math.ceil((double) rank * 100 / totalNum)) {
                percent = (int) Math.ceil((double) (totalNum - rank) * 100 / totalNum);
                // With integer division, (p + 5) / 5 * 5 rounds up to the next multiple of 5; for
                // example, 13 gives 18 / 5 * 5 = 15.
                if (percent % 5 != 0) {
                    percent = ((int) percent + 5) / 5 * 5;
                }
                // A rank above the total makes this value negative. Example: rank 105 of 100 gives
                // -5, which stays -5 after rounding and is lifted to 5 here.
                if (percent < 5) {
                    percent = 5;
                }
                // Caps at 20, the complement of TOP_RANK_PERCENT.
                if (percent > (100 - TOP_RANK_PERCENT)) {
                    percent = 100 - TOP_RANK_PERCENT;
                }
                result = this.context.getString(ResourceIds.StringIds.topPercentFormat, name,
                        String.valueOf((int) percent), totalNum);
            } else {
                // Example: rank 150 of 1000 gives 15, already a multiple of 5. Rank 100 of 130
                // gives ceil(76.92) = 77, which rounds to 80, also the cap.
                percent = (int) Math.ceil((double) rank * 100 / totalNum);
                if (percent % 5 != 0) {
                    percent = ((int) percent + 5) / 5 * 5;
                }
                if (percent < 5) {
                    percent = 5;
                }
                if (percent > TOP_RANK_PERCENT) {
                    percent = TOP_RANK_PERCENT;
                }
                result = this.context.getString(ResourceIds.StringIds.rankPercentFormat, name,
                        String.valueOf((int) percent), totalNum);
            }
        }

        return result;
    }

    /**
     * Option one gives 1, option two gives 2, and option three or no checked option gives 0. The
     * owner's loadPage sends this value with the leaderboard query.
     */
    public int getSecondaryTabIndex() {
        if (null == this.currentTabs) {
            return 0;
        }
        RadioButton btnOne = this.currentTabs.secondaryOptionOne;
        RadioButton btnTwo = this.currentTabs.secondaryOptionTwo;
        RadioButton btnThree = this.currentTabs.secondaryOptionThree;
    
        int index = 0;
        if (btnOne.isChecked()) {
            index = 1;
        } else if (btnTwo.isChecked()) {
            index = 2;
        } else if (btnThree.isChecked()) {
            index = 0;
        }
    
        return index;
    }

    /**
     * Option one or no checked option gives 0; option two gives 1.
     */
    public int getPrimaryTabIndex() {
        if (null == this.currentTabs) {
            return 0;
        }
        RadioButton btnOne = this.currentTabs.primaryOptionOne;
        RadioButton btnTwo = this.currentTabs.primaryOptionTwo;
    
        int index = 0;
        if (btnOne.isChecked()) {
            index = 0;
        } else if (btnTwo.isChecked()) {
            index = 1;
        }
    
        return index;
    }

    @Override
    public void onClick(View v) {
        // Compares against the current set only; listeners are attached only in the show methods,
        // which also set currentTabs.
        if (v == this.currentTabs.closeButton) {
            ActivityRouter.clearHistory((ContentParams) null);
        }
        else if (v == this.currentTabs.reportButton){
        	SharePublishView.sendInfoShareWithExtras(
        			this.context.getString(ResourceIds.StringIds.leaderboardShareTitle),
        			3,
        			this.reportTarget, this.message);
        }        
    }

    @Override
    public void onCheckedChanged(RadioGroup view, int checkedId) {
        // Only groups of the current set trigger a reset; the owner's reset clears the share
        // message, the rank info and the paged list.
        if (view == this.currentTabs.secondaryGroup
                || view == this.currentTabs.primaryGroup) {
            this.owner.reset();
        }
    }
}
