package com.nd.commplatform.internal.request;

import com.nd.commplatform.R;

/**
 * Resource ids the screens of this package read, taken from the generated R.
 */
public final class AppResources {

	/**
	 * Each field holds the same id as the R field it names. A renamed or removed resource breaks
	 * the build here.
	 */
	public static final class StringIds {
		/**
		 * Reads the same R field as request.AppResources.StringIds.achievementTitle, so both hold
		 * one value.
		 */
		public static final int achievementTitle = R.string.achievementTitle;
		public static final int defaultHint = R.string.defaultHint;
		public static final int emptyHint = R.string.emptyHint;
		public static final int gameCenterMissing = R.string.gameCenterMissing;
		public static final int gameCenterTitle = R.string.gameCenterTitle;
		/**
		 * The five tab labels come in a set with the tab ids and the normal and selected drawables
		 * below. Adding or removing a tab means changing all three lists.
		 */
		public static final int tabFifthLabel = R.string.tabFifthLabel;
		public static final int tabFirstLabel = R.string.tabFirstLabel;
		public static final int tabFourthLabel = R.string.tabFourthLabel;
		public static final int tabSecondLabel = R.string.tabSecondLabel;
		public static final int tabThirdLabel = R.string.tabThirdLabel;
	}

	/**
	 * View ids for this package's screens, copied from R.id.
	 */
	public static final class Id {
		public static final int appListItemIcon = R.id.appListItemIcon;
		public static final int appListItemRating = R.id.appListItemRating;
		public static final int appListItemSubtitle = R.id.appListItemSubtitle;
		public static final int appListItemTitle = R.id.appListItemTitle;
		public static final int categoryIcon = R.id.categoryIcon;
		public static final int categoryTitle = R.id.categoryTitle;
		public static final int contentContainer = R.id.contentContainer;
		public static final int friendList = R.id.friendList;
		public static final int image = R.id.image;
		public static final int listBlank = R.id.listBlank;
		public static final int propertyItemArrow = R.id.propertyItemArrow;
		public static final int propertyItemIcon = R.id.propertyItemIcon;
		public static final int propertyItemTitle = R.id.propertyItemTitle;
		public static final int sectionLabel = R.id.sectionLabel;
		public static final int sectionSwitcher = R.id.sectionSwitcher;
		public static final int subtitle = R.id.subtitle;
		public static final int tabContainer = R.id.tabContainer;
		/**
		 * Only the third and fourth tabs have badge and icon ids, so code that shows a badge or an
		 * icon can do so only for those two tabs.
		 */
		public static final int tabFifth = R.id.tabFifth;
		public static final int tabFirst = R.id.tabFirst;
		public static final int tabFourth = R.id.tabFourth;
		public static final int tabFourthBadge = R.id.tabFourthBadge;
		public static final int tabFourthIcon = R.id.tabFourthIcon;
		public static final int tabSecond = R.id.tabSecond;
		public static final int tabThird = R.id.tabThird;
		public static final int tabThirdBadge = R.id.tabThirdBadge;
		public static final int tabThirdIcon = R.id.tabThirdIcon;
		public static final int tag = R.id.tag;
		public static final int title = R.id.title;
		public static final int toolbarContainer = R.id.toolbarContainer;
	}

	/**
	 * Layouts inflated by this package's screens, copied from R.layout.
	 */
	public static final class Layout {
		public static final int bottomBar = R.layout.bottomBar;
		public static final int forumActivity = R.layout.forumActivity;
		public static final int friendSectionHeader = R.layout.friendSectionHeader;
		public static final int friendSectionItem = R.layout.friendSectionItem;
		public static final int projectImage = R.layout.projectImage;
		public static final int projectImageText = R.layout.projectImageText;
		public static final int projectText = R.layout.projectText;
	}

	/**
	 * Tab drawables come in normal and selected pairs, one pair per tab label above.
	 */
	public static final class DrawableIds {
		public static final int achievementIcon = R.drawable.achievementIcon;
		public static final int loadingDotOff = R.drawable.loadingDotOff;
		public static final int loadingDotOn = R.drawable.loadingDotOn;
		/**
		 * The fifth tab's pair, listed by name rather than by tab order.
		 */
		public static final int tabFifthNormal = R.drawable.tabFifthNormal;
		public static final int tabFifthSelected = R.drawable.tabFifthSelected;
		public static final int tabFirstNormal = R.drawable.tabFirstNormal;
		public static final int tabFirstSelected = R.drawable.tabFirstSelected;
		public static final int tabFourthNormal = R.drawable.tabFourthNormal;
		public static final int tabFourthSelected = R.drawable.tabFourthSelected;
		public static final int tabSecondNormal = R.drawable.tabSecondNormal;
		public static final int tabSecondSelected = R.drawable.tabSecondSelected;
		public static final int tabThirdNormal = R.drawable.tabThirdNormal;
		public static final int tabThirdSelected = R.drawable.tabThirdSelected;
	}
}
