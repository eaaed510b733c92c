package com.nd.commplatform.core.request;

import com.nd.commplatform.R;

/**
 * Resource ids the screens of this package read, taken from the generated R.
 */
public final class AppResources {

	/**
	 * Each constant mirrors the R field of the same name. Renaming a resource means renaming it
	 * both in R and here.
	 */
	public static final class StringIds {
		public static final int accountEmpty = R.string.accountEmpty;
		public static final int cancel = R.string.cancel;
		public static final int chooseAccount = R.string.chooseAccount;
		public static final int clearAccounts = R.string.clearAccounts;
		public static final int newMessageCountFormat = R.string.newMessageCountFormat;
		public static final int passwordEmpty = R.string.passwordEmpty;
	}

	/**
	 * View ids looked up in the layouts below. An id that is absent from the inflated layout makes
	 * findViewById return null.
	 */
	public static final class Id {
		public static final int accountList = R.id.accountList;
		public static final int accountName = R.id.accountName;
		public static final int activityDescription = R.id.activityDescription;
		public static final int activityDescriptionExtra = R.id.activityDescriptionExtra;
		public static final int activityDescriptionImage = R.id.activityDescriptionImage;
		public static final int activityUserAvatar = R.id.activityUserAvatar;
		public static final int activityUserBadge = R.id.activityUserBadge;
		public static final int activityUserLevel = R.id.activityUserLevel;
		public static final int activityUserName = R.id.activityUserName;
		public static final int autoLogin = R.id.autoLogin;
		public static final int back = R.id.back;
		public static final int findPassword = R.id.findPassword;
		public static final int guestLink = R.id.guestLink;
		public static final int help = R.id.help;
		public static final int login = R.id.login;
		public static final int newMessageCountText = R.id.newMessageCountText;
		public static final int password = R.id.password;
		public static final int register = R.id.register;
		public static final int sysMessageAppBadge = R.id.sysMessageAppBadge;
		public static final int sysMessageAppIcon = R.id.sysMessageAppIcon;
		public static final int sysMessageAppName = R.id.sysMessageAppName;
		public static final int thirdPartyContainer = R.id.thirdPartyContainer;
		public static final int thirdPartyPanel = R.id.thirdPartyPanel;
		public static final int userName = R.id.userName;
	}

	/**
	 * Layouts inflated by the screens. The login screen has separate portrait and landscape forms.
	 */
	public static final class Layout {
		public static final int accountItem = R.layout.accountItem;
		public static final int loginFrame = R.layout.loginFrame;
		public static final int loginLandscape = R.layout.loginLandscape;
		public static final int loginPortrait = R.layout.loginPortrait;
		public static final int newMessageNotification = R.layout.newMessageNotification;
		public static final int platformIcon = R.layout.platformIcon;
	}

	public static final class DrawableIds {
		public static final int morePlatforms = R.drawable.morePlatforms;
	}

	/**
	 * Dimension ids, not pixel values. Read them through Resources to get sizes for the current
	 * screen density.
	 */
	public static final class Dimension {
		public static final int platformIconPadding = R.dimen.platformIconPadding;
		public static final int platformIconSize = R.dimen.platformIconSize;
		public static final int thirdPartyMargin = R.dimen.thirdPartyMargin;
	}
}
