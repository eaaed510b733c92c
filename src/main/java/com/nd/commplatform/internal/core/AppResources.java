package com.nd.commplatform.internal.core;

import com.nd.commplatform.R;

/**
 * Resource ids the screens of this package read, taken from the generated R.
 */
public final class AppResources {

	/**
	 * Each field holds the same id as the R field it names. A renamed or removed resource breaks
	 * the build at that line, not a lookup at run time.
	 */
	public static final class StringIds {
		public static final int autoLoggingIn = R.string.autoLoggingIn;
		public static final int defaultTitle = R.string.defaultTitle;
		public static final int emptyList = R.string.emptyList;
		/**
		 * Reads the same R field as request.AppResources.StringIds.leaderboardTitle, so both hold
		 * one value.
		 */
		public static final int leaderboardTitle = R.string.leaderboardTitle;
		public static final int login = R.string.login;
	}

	/**
	 * View ids for this package's layouts. They are plain copies of R.id values, so the id must
	 * exist in some layout that is inflated before a view is looked up with it.
	 */
	public static final class Id {
		public static final int blankHint = R.id.blankHint;
		public static final int blankMessage = R.id.blankMessage;
		public static final int footerProgress = R.id.footerProgress;
		public static final int itemAvatar = R.id.itemAvatar;
		public static final int itemDetailText = R.id.itemDetailText;
		public static final int itemPrimaryText = R.id.itemPrimaryText;
		public static final int itemScore = R.id.itemScore;
		public static final int itemSecondaryText = R.id.itemSecondaryText;
		public static final int loginButton = R.id.loginButton;
		public static final int messageContent = R.id.messageContent;
		public static final int messageIcon = R.id.messageIcon;
		public static final int messageTime = R.id.messageTime;
		public static final int payFriendAvatar = R.id.payFriendAvatar;
		public static final int payFriendDescription = R.id.payFriendDescription;
		public static final int payFriendName = R.id.payFriendName;
		public static final int payFriendRadio = R.id.payFriendRadio;
		public static final int recordDate = R.id.recordDate;
		public static final int recordDetail = R.id.recordDetail;
		public static final int recordType = R.id.recordType;
		public static final int sectionHeader = R.id.sectionHeader;
		public static final int sectionHeaderTitle = R.id.sectionHeaderTitle;
		public static final int sectionUserItem = R.id.sectionUserItem;
	}

	/**
	 * Layout and drawable ids come from R like the others, so a missing resource fails the build.
	 */
	public static final class Layout {
		public static final int loginDirector = R.layout.loginDirector;
	}

	public static final class DrawableIds {
		public static final int leaderboardIcon = R.drawable.leaderboardIcon;
		public static final int loginButtonBackground = R.drawable.loginButtonBackground;
	}
}
