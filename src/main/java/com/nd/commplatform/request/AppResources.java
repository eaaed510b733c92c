package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.R;

/**
 * Resource ids the screens of this package read, taken from the generated R.
 */
public final class AppResources {

	/**
	 * Called once at start-up. The ids are fixed when the library is built, so there is nothing
	 * to look up at run time.
	 */
	public static void init(Context context) {
	}

	/**
	 * Each field holds the same id as the R field it names. Fields that read the same R field in
	 * other classes (confirm, leaderboardTitle, achievementTitle) hold the same value.
	 */
	public static final class StringIds {
		public static final int achievementTitle = R.string.achievementTitle;
		public static final int addFriendDefaultMessage = R.string.addFriendDefaultMessage;
		public static final int ageUnit = R.string.ageUnit;
		public static final int agreementHint = R.string.agreementHint;
		public static final int agreementLink = R.string.agreementLink;
		public static final int agreementNotice = R.string.agreementNotice;
		public static final int balancePrefix = R.string.balancePrefix;
		public static final int bindErrorMessage = R.string.bindErrorMessage;
		public static final int bindFrameName = R.string.bindFrameName;
		public static final int bindTitle = R.string.bindTitle;
		public static final int bN = R.string.bN;
		public static final int buyLimitFormat = R.string.buyLimitFormat;
		public static final int cancel = R.string.cancel;
		public static final int cannotInvite = R.string.cannotInvite;
		public static final int composeName = R.string.composeName;
		public static final int composeSecondaryTitle = R.string.composeSecondaryTitle;
		public static final int configWarning = R.string.configWarning;
		public static final int confirm = R.string.confirm;
		public static final int createOrderFailed = R.string.createOrderFailed;
		public static final int cw = R.string.cw;
		public static final int defaultItemText = R.string.defaultItemText;
		public static final int detailRequestFailed = R.string.detailRequestFailed;
		public static final int dH = R.string.dH;
		public static final int downloadFailed = R.string.downloadFailed;
		public static final int downloadingFileFormat = R.string.downloadingFileFormat;
		public static final int downloadProgressKbKb = R.string.downloadProgressKbKb;
		public static final int downloadProgressKbMb = R.string.downloadProgressKbMb;
		public static final int downloadProgressMbMb = R.string.downloadProgressMbMb;
		public static final int emotionEditTitle = R.string.emotionEditTitle;
		public static final int emotionHint = R.string.emotionHint;
		public static final int emotionUpdated = R.string.emotionUpdated;
		public static final int emptyItemText = R.string.emptyItemText;
		public static final int emptyItemTitle = R.string.emptyItemTitle;
		public static final int feedbackContentEmpty = R.string.feedbackContentEmpty;
		/**
		 * The three feedback-done messages go with the three feedback type radios and icons in Id.
		 */
		public static final int feedbackDoneFirstType = R.string.feedbackDoneFirstType;
		public static final int feedbackDoneSecondType = R.string.feedbackDoneSecondType;
		public static final int feedbackDoneThirdType = R.string.feedbackDoneThirdType;
		public static final int feedbackFaqTitle = R.string.feedbackFaqTitle;
		public static final int feedbackListButton = R.string.feedbackListButton;
		public static final int feedbackListButtonNew = R.string.feedbackListButtonNew;
		public static final int feedbackMenuTitle = R.string.feedbackMenuTitle;
		public static final int feedbackNewReply = R.string.feedbackNewReply;
		public static final int feedbackSubmitTitle = R.string.feedbackSubmitTitle;
		/**
		 * The update messages come as a set of four: normal or large, each with or without a size.
		 * The suggested update has the same four.
		 */
		public static final int forceUpdateMsg = R.string.forceUpdateMsg;
		public static final int forceUpdateMsgLarge = R.string.forceUpdateMsgLarge;
		public static final int forceUpdateMsgLargeNoSize = R.string.forceUpdateMsgLargeNoSize;
		public static final int forceUpdateMsgNoSize = R.string.forceUpdateMsgNoSize;
		public static final int forceUpdateTitle = R.string.forceUpdateTitle;
		public static final int freeLimitMessage = R.string.freeLimitMessage;
		public static final int friend_list_close = R.string.friend_list_close;
		public static final int friend_list_title = R.string.friend_list_title;
		public static final int gA = R.string.gA;
		public static final int gI = R.string.gI;
		public static final int goodsListEmpty = R.string.goodsListEmpty;
		public static final int goodsListTitle = R.string.goodsListTitle;
		public static final int gV = R.string.gV;
		public static final int gZ = R.string.gZ;
		public static final int ha = R.string.ha;
		public static final int hd = R.string.hd;
		public static final int hg = R.string.hg;
		public static final int hi = R.string.hi;
		public static final int initFailedMessage = R.string.initFailedMessage;
		public static final int initFailedTitle = R.string.initFailedTitle;
		public static final int inputBlank = R.string.inputBlank;
		public static final int inputEmpty = R.string.inputEmpty;
		public static final int invalidAccount = R.string.invalidAccount;
		public static final int invalidAccountMessage = R.string.invalidAccountMessage;
		public static final int invalidCountMessage = R.string.invalidCountMessage;
		public static final int invalidPassword = R.string.invalidPassword;
		public static final int invalidPasswordMessage = R.string.invalidPasswordMessage;
		public static final int inviteAction = R.string.inviteAction;
		public static final int inviteButton = R.string.inviteButton;
		public static final int invitedLabel = R.string.invitedLabel;
		public static final int inviteFriendTitle = R.string.inviteFriendTitle;
		public static final int inviteLimitReached = R.string.inviteLimitReached;
		public static final int kG = R.string.kG;
		public static final int kH = R.string.kH;
		public static final int kM = R.string.kM;
		public static final int kv = R.string.kv;
		public static final int kw = R.string.kw;
		public static final int lackBalanceMessage = R.string.lackBalanceMessage;
		public static final int lackBalanceTitle = R.string.lackBalanceTitle;
		public static final int leaderboardTitle = R.string.leaderboardTitle;
		public static final int loadingText = R.string.loadingText;
		public static final int maxCountMessage = R.string.maxCountMessage;
		public static final int message_content_empty = R.string.message_content_empty;
		public static final int message_list_empty = R.string.message_list_empty;
		public static final int message_record_empty = R.string.message_record_empty;
		public static final int message_record_title = R.string.message_record_title;
		public static final int messageSent = R.string.messageSent;
		public static final int minCountMessage = R.string.minCountMessage;
		public static final int nd2_sms_send_failed = R.string.nd2_sms_send_failed;
		public static final int noAchievementHint = R.string.noAchievementHint;
		public static final int noFriendHint = R.string.noFriendHint;
		public static final int noLeaderboardHint = R.string.noLeaderboardHint;
		public static final int noNetworkMessage = R.string.noNetworkMessage;
		public static final int noNetworkSettings = R.string.noNetworkSettings;
		public static final int noNetworkTitle = R.string.noNetworkTitle;
		public static final int noScoreFormat = R.string.noScoreFormat;
		public static final int noThirdPartyFriendHint = R.string.noThirdPartyFriendHint;
		public static final int nU = R.string.nU;
		public static final int otherLabel = R.string.otherLabel;
		public static final int payRecordDetailTitle = R.string.payRecordDetailTitle;
		public static final int payRecordListBlankHint = R.string.payRecordListBlankHint;
		public static final int payRecordListTitle = R.string.payRecordListTitle;
		public static final int priceFormat = R.string.priceFormat;
		public static final int priceLimitMessage = R.string.priceLimitMessage;
		public static final int purchaseTitle = R.string.purchaseTitle;
		/**
		 * Six tips, numbered 1 to 6. A caller that picks one by index must stay inside that range.
		 */
		public static final int randomTip1 = R.string.randomTip1;
		public static final int randomTip2 = R.string.randomTip2;
		public static final int randomTip3 = R.string.randomTip3;
		public static final int randomTip4 = R.string.randomTip4;
		public static final int randomTip5 = R.string.randomTip5;
		public static final int randomTip6 = R.string.randomTip6;
		public static final int receiverRequired = R.string.receiverRequired;
		public static final int rechargeNow = R.string.rechargeNow;
		public static final int registAgreementTitle = R.string.registAgreementTitle;
		public static final int registerSubtitle = R.string.registerSubtitle;
		public static final int registerTitle = R.string.registerTitle;
		public static final int requestPending = R.string.requestPending;
		public static final int scoreFormat = R.string.scoreFormat;
		public static final int selfLabel = R.string.selfLabel;
		public static final int selfNickName = R.string.selfNickName;
		public static final int sexFemale = R.string.sexFemale;
		public static final int sexMale = R.string.sexMale;
		/**
		 * sms_send_failed, smsSendFailed and nd2_sms_send_failed are three separate string
		 * resources.
		 */
		public static final int sms_send_failed = R.string.sms_send_failed;
		public static final int smsSendFailed = R.string.smsSendFailed;
		public static final int strangerFemale = R.string.strangerFemale;
		public static final int strangerMale = R.string.strangerMale;
		public static final int submit = R.string.submit;
		public static final int subscribeCountFormat = R.string.subscribeCountFormat;
		public static final int subscribeTimeFormat = R.string.subscribeTimeFormat;
		public static final int suggestUpdateMsg = R.string.suggestUpdateMsg;
		public static final int suggestUpdateMsgLarge = R.string.suggestUpdateMsgLarge;
		public static final int suggestUpdateMsgLargeNoSize = R.string.suggestUpdateMsgLargeNoSize;
		public static final int suggestUpdateMsgNoSize = R.string.suggestUpdateMsgNoSize;
		public static final int suggestUpdateTitle = R.string.suggestUpdateTitle;
		public static final int thirdPartyFriendTitle = R.string.thirdPartyFriendTitle;
		public static final int toolbarAppCenter = R.string.toolbarAppCenter;
		public static final int toolbarFeedback = R.string.toolbarFeedback;
		public static final int toolbarForum = R.string.toolbarForum;
		public static final int toolbarMessage = R.string.toolbarMessage;
		public static final int toolbarSettings = R.string.toolbarSettings;
		public static final int unlimitedText = R.string.unlimitedText;
		public static final int updateNoticeConfirm = R.string.updateNoticeConfirm;
		public static final int updateNoticeTitle = R.string.updateNoticeTitle;
		public static final int updateNow = R.string.updateNow;
		public static final int virtualPayFailed = R.string.virtualPayFailed;
		public static final int virtualPaySuccess = R.string.virtualPaySuccess;
	}

	/**
	 * View ids copied from R.id. The same name can exist here and in another class only when both
	 * read the same R field.
	 */
	public static final class Id {
		public static final int accountDelete = R.id.accountDelete;
		public static final int accountInput = R.id.accountInput;
		public static final int accountName = R.id.accountName;
		public static final int accountSelected = R.id.accountSelected;
		public static final int agreeCheckbox = R.id.agreeCheckbox;
		public static final int agreementLabel = R.id.agreementLabel;
		public static final int agreementText = R.id.agreementText;
		public static final int autoLoginBox = R.id.autoLoginBox;
		public static final int avatar = R.id.avatar;
		public static final int bO = R.id.bO;
		public static final int bR = R.id.bR;
		public static final int buyButton = R.id.buyButton;
		public static final int buyLimit = R.id.buyLimit;
		public static final int cancelButton = R.id.cancelButton;
		public static final int closeButton = R.id.closeButton;
		public static final int countEdit = R.id.countEdit;
		public static final int countPanel = R.id.countPanel;
		public static final int coverImage = R.id.coverImage;
		public static final int emotion = R.id.emotion;
		public static final int emotionInput = R.id.emotionInput;
		public static final int error_text = R.id.error_text;
		public static final int fA = R.id.fA;
		public static final int faqContent = R.id.faqContent;
		public static final int faqTitle = R.id.faqTitle;
		public static final int fB = R.id.fB;
		public static final int feedbackContact = R.id.feedbackContact;
		public static final int feedbackHistoryContainer = R.id.feedbackHistoryContainer;
		public static final int feedbackHistoryContent = R.id.feedbackHistoryContent;
		public static final int feedbackHistoryIcon = R.id.feedbackHistoryIcon;
		public static final int feedbackHistoryList = R.id.feedbackHistoryList;
		public static final int feedbackHistoryTime = R.id.feedbackHistoryTime;
		public static final int feedbackInput = R.id.feedbackInput;
		public static final int feedbackMenuItemName = R.id.feedbackMenuItemName;
		public static final int feedbackMenuList = R.id.feedbackMenuList;
		public static final int feedbackSend = R.id.feedbackSend;
		public static final int feedbackTypeContainer = R.id.feedbackTypeContainer;
		public static final int feedbackTypeGroup = R.id.feedbackTypeGroup;
		/**
		 * Type icons and radios come in first, second and third sets that match the feedback-done
		 * strings.
		 */
		public static final int feedbackTypeIconFirst = R.id.feedbackTypeIconFirst;
		public static final int feedbackTypeIconSecond = R.id.feedbackTypeIconSecond;
		public static final int feedbackTypeIconThird = R.id.feedbackTypeIconThird;
		public static final int feedbackTypeRadioFirst = R.id.feedbackTypeRadioFirst;
		public static final int feedbackTypeRadioSecond = R.id.feedbackTypeRadioSecond;
		public static final int feedbackTypeRadioThird = R.id.feedbackTypeRadioThird;
		public static final int fK = R.id.fK;
		public static final int fo = R.id.fo;
		public static final int fp = R.id.fp;
		public static final int fr = R.id.fr;
		public static final int ft = R.id.ft;
		public static final int fw = R.id.fw;
		public static final int fx = R.id.fx;
		public static final int fz = R.id.fz;
		public static final int goodsList = R.id.goodsList;
		public static final int gS = R.id.gS;
		public static final int gU = R.id.gU;
		public static final int gV = R.id.gV;
		public static final int gW = R.id.gW;
		public static final int gZ = R.id.gZ;
		public static final int hintText = R.id.hintText;
		public static final int hintView = R.id.hintView;
		public static final int hr = R.id.hr;
		public static final int jq = R.id.jq;
		public static final int limitPeriod = R.id.limitPeriod;
		public static final int listView = R.id.listView;
		public static final int message_input = R.id.message_input;
		public static final int message_list = R.id.message_list;
		public static final int messageContent = R.id.messageContent;
		public static final int messageText = R.id.messageText;
		public static final int minusButton = R.id.minusButton;
		public static final int nameInput = R.id.nameInput;
		public static final int nickname = R.id.nickname;
		public static final int nicknameInput = R.id.nicknameInput;
		public static final int originalPrice = R.id.originalPrice;
		public static final int passwordInput = R.id.passwordInput;
		public static final int payRecordAmount = R.id.payRecordAmount;
		public static final int payRecordAppName = R.id.payRecordAppName;
		public static final int payRecordCount = R.id.payRecordCount;
		public static final int payRecordProductName = R.id.payRecordProductName;
		public static final int payRecordSerial = R.id.payRecordSerial;
		public static final int payRecordTime = R.id.payRecordTime;
		public static final int payWebContainer = R.id.payWebContainer;
		public static final int payWebProgress = R.id.payWebProgress;
		public static final int photoChooserExtra = R.id.photoChooserExtra;
		/**
		 * Three photo choices plus photoChooserExtra.
		 */
		public static final int photoChooserFirst = R.id.photoChooserFirst;
		public static final int photoChooserSecond = R.id.photoChooserSecond;
		public static final int photoChooserThird = R.id.photoChooserThird;
		public static final int platformButton = R.id.platformButton;
		public static final int plusButton = R.id.plusButton;
		public static final int productDesc = R.id.productDesc;
		public static final int productIcon = R.id.productIcon;
		public static final int productName = R.id.productName;
		public static final int profile_entry = R.id.profile_entry;
		/**
		 * progress_bar and progressBar are two separate view ids.
		 */
		public static final int progress_bar = R.id.progress_bar;
		public static final int progressBar = R.id.progressBar;
		public static final int progressText = R.id.progressText;
		public static final int receiverName = R.id.receiverName;
		public static final int receiverPicker = R.id.receiverPicker;
		public static final int registerAccount = R.id.registerAccount;
		public static final int registerAgree = R.id.registerAgree;
		public static final int registerAgreement = R.id.registerAgreement;
		public static final int registerClose = R.id.registerClose;
		public static final int registerExit = R.id.registerExit;
		public static final int registerPassword = R.id.registerPassword;
		public static final int registerSubmit = R.id.registerSubmit;
		public static final int registerTips = R.id.registerTips;
		public static final int salePrice = R.id.salePrice;
		public static final int send_button = R.id.send_button;
		public static final int submitButton = R.id.submitButton;
		public static final int subscribeCount = R.id.subscribeCount;
		public static final int subscribeTime = R.id.subscribeTime;
		public static final int web_container = R.id.web_container;
		public static final int webLoadErrorText = R.id.webLoadErrorText;
	}

	/**
	 * Also R.id values, kept apart from Id. A name listed here is not in Id.
	 */
	public static final class WidgetIds {
		public static final int nd2_bottom_panel = R.id.nd2_bottom_panel;
		public static final int nd2_progressBar = R.id.nd2_progressBar;
		public static final int nd2_web_errorcode = R.id.nd2_web_errorcode;
	}

	/**
	 * Layouts inflated by this package's screens. The landscape and portrait variants of feedback
	 * type and register are separate layouts, chosen in code.
	 */
	public static final class Layout {
		public static final int accountBind = R.layout.accountBind;
		public static final int activityDescriptionExt = R.layout.activityDescriptionExt;
		public static final int aN = R.layout.aN;
		public static final int aO = R.layout.aO;
		public static final int appAchieveList = R.layout.appAchieveList;
		public static final int aR = R.layout.aR;
		public static final int bn = R.layout.bn;
		public static final int categoryPlusImageItem = R.layout.categoryPlusImageItem;
		public static final int downloadProgressDialog = R.layout.downloadProgressDialog;
		public static final int emotionEdit = R.layout.emotionEdit;
		public static final int feedbackFaqDetail = R.layout.feedbackFaqDetail;
		public static final int feedbackHistoryItemReply = R.layout.feedbackHistoryItemReply;
		public static final int feedbackHistoryItemUser = R.layout.feedbackHistoryItemUser;
		public static final int feedbackInputFooter = R.layout.feedbackInputFooter;
		public static final int feedbackMenu = R.layout.feedbackMenu;
		public static final int feedbackMenuItem = R.layout.feedbackMenuItem;
		public static final int feedbackSubmit = R.layout.feedbackSubmit;
		public static final int feedbackTypeLandscape = R.layout.feedbackTypeLandscape;
		public static final int feedbackTypePortrait = R.layout.feedbackTypePortrait;
		public static final int friend_section_panel = R.layout.friend_section_panel;
		public static final int goodsListContent = R.layout.goodsListContent;
		public static final int goodsListItem = R.layout.goodsListItem;
		public static final int inviteFriendList = R.layout.inviteFriendList;
		public static final int inviteFriendListItem = R.layout.inviteFriendListItem;
		public static final int list_blank = R.layout.list_blank;
		public static final int list_footer = R.layout.list_footer;
		public static final int listBlankView = R.layout.listBlankView;
		public static final int listContainer = R.layout.listContainer;
		public static final int listViewFooter = R.layout.listViewFooter;
		public static final int load_error = R.layout.load_error;
		public static final int message_list_item = R.layout.message_list_item;
		public static final int message_record_content = R.layout.message_record_content;
		public static final int message_record_item = R.layout.message_record_item;
		public static final int messageCompose = R.layout.messageCompose;
		public static final int nonScrollUserListItem = R.layout.nonScrollUserListItem;
		public static final int paged_list = R.layout.paged_list;
		public static final int pay_web_frame = R.layout.pay_web_frame;
		public static final int payRecordDetail = R.layout.payRecordDetail;
		public static final int payRecordList = R.layout.payRecordList;
		public static final int payWebView = R.layout.payWebView;
		public static final int photoChooser = R.layout.photoChooser;
		public static final int productPurchase = R.layout.productPurchase;
		public static final int registAgreement = R.layout.registAgreement;
		public static final int register = R.layout.register;
		public static final int registerLandscape = R.layout.registerLandscape;
		public static final int registerPortrait = R.layout.registerPortrait;
		public static final int userListItem = R.layout.userListItem;
		public static final int webLoadError = R.layout.webLoadError;
	}

	/**
	 * Also R.layout values, kept apart from Layout.
	 */
	public static final class LayoutIds {
		public static final int nd2_web_loaderror = R.layout.nd2_web_loaderror;
		public static final int nd2_webpay_content = R.layout.nd2_webpay_content;
	}

	/**
	 * Drawables copied from R.drawable. defaultAvatar and default_avatar are two separate
	 * resources.
	 */
	public static final class DrawableIds {
		public static final int badgeBackground = R.drawable.badgeBackground;
		public static final int bannerDefault = R.drawable.bannerDefault;
		public static final int bannerDefaultBackground = R.drawable.bannerDefaultBackground;
		public static final int bI = R.drawable.bI;
		public static final int default_avatar = R.drawable.default_avatar;
		public static final int defaultAchieveIcon = R.drawable.defaultAchieveIcon;
		public static final int defaultAppIcon = R.drawable.defaultAppIcon;
		public static final int defaultAvatar = R.drawable.defaultAvatar;
		public static final int defaultIconLarge = R.drawable.defaultIconLarge;
		public static final int defaultIconSmall = R.drawable.defaultIconSmall;
		public static final int defaultLeaderBoardIcon = R.drawable.defaultLeaderBoardIcon;
		public static final int defaultPortrait = R.drawable.defaultPortrait;
		public static final int defaultPortraitLarge = R.drawable.defaultPortraitLarge;
		public static final int defaultPortraitSmall = R.drawable.defaultPortraitSmall;
		public static final int defaultProductIcon = R.drawable.defaultProductIcon;
		public static final int defaultUserIcon = R.drawable.defaultUserIcon;
		public static final int descriptionBackground = R.drawable.descriptionBackground;
		public static final int discountBadge = R.drawable.discountBadge;
		public static final int feedbackButtonBackground = R.drawable.feedbackButtonBackground;
		public static final int feedbackButtonNewBackground = R.drawable.feedbackButtonNewBackground;
		public static final int feedbackReplyIcon = R.drawable.feedbackReplyIcon;
		public static final int inStockBadge = R.drawable.inStockBadge;
		public static final int inviteButtonBackground = R.drawable.inviteButtonBackground;
		public static final int invitedIcon = R.drawable.invitedIcon;
		/**
		 * The even and odd row backgrounds are used as a pair. The class named drawable below has
		 * another even and odd pair.
		 */
		public static final int listItemBgEven = R.drawable.listItemBgEven;
		public static final int listItemBgOdd = R.drawable.listItemBgOdd;
		/**
		 * Badges exist only for ranks one to three.
		 */
		public static final int rankFirstBadge = R.drawable.rankFirstBadge;
		public static final int rankSecondBadge = R.drawable.rankSecondBadge;
		public static final int rankThirdBadge = R.drawable.rankThirdBadge;
		public static final int soldOutBadge = R.drawable.soldOutBadge;
		public static final int timedBadge = R.drawable.timedBadge;
		public static final int toolbarAppCenter = R.drawable.toolbarAppCenter;
		public static final int toolbarButtonBackOff = R.drawable.toolbarButtonBackOff;
		public static final int toolbarButtonBackOn = R.drawable.toolbarButtonBackOn;
		public static final int toolbarButtonNormal = R.drawable.toolbarButtonNormal;
		public static final int toolbarButtonTipOff = R.drawable.toolbarButtonTipOff;
		public static final int toolbarButtonTipOn = R.drawable.toolbarButtonTipOn;
		public static final int toolbarButtonWelt = R.drawable.toolbarButtonWelt;
		public static final int toolbarFeedback = R.drawable.toolbarFeedback;
		public static final int toolbarForum = R.drawable.toolbarForum;
		public static final int toolbarMessage = R.drawable.toolbarMessage;
		public static final int toolbarSettings = R.drawable.toolbarSettings;
		public static final int userListItemBackground = R.drawable.userListItemBackground;
	}

	/**
	 * Also R.drawable values, under a lowercase class name. list_blank here is a drawable,
	 * separate from the list_blank layout.
	 */
	public static final class drawable {
		public static final int balanceAmount = R.drawable.balanceAmount;
		public static final int blankAchievement = R.drawable.blankAchievement;
		public static final int c = R.drawable.c;
		public static final int friend_list_background = R.drawable.friend_list_background;
		public static final int I = R.drawable.I;
		public static final int list_blank = R.drawable.list_blank;
		public static final int listBlankBackground = R.drawable.listBlankBackground;
		public static final int listItemBackgroundEven = R.drawable.listItemBackgroundEven;
		public static final int listItemBackgroundOdd = R.drawable.listItemBackgroundOdd;
		public static final int p = R.drawable.p;
	}

	public static final class ColorIds {
		public static final int toolbarText = R.color.toolbarText;
	}

	/**
	 * Style ids copied from R.style.
	 */
	public static final class StyleIds {
		public static final int loadingDialog = R.style.loadingDialog;
		public static final int transparent_dialog = R.style.transparent_dialog;
	}

	/**
	 * Raw resource ids copied from R.raw. The contents are read from these files at run time.
	 */
	public static final class RawResources {
		public static final int city = R.raw.city;
		public static final int pinyin = R.raw.pinyin;
		public static final int registAgreement = R.raw.registAgreement;
	}
}
