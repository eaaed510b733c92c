package com.nd.commplatform.request;

import com.nd.commplatform.R;

/**
 * Resource ids the screens of this package read, taken from the generated R.
 */
public final class Res {

	/**
	 * String ids of the friend, search, profile, share and pay screens. Each field carries the R
	 * field of the same name, so renaming or removing a resource breaks the build here.
	 */
	public static final class StringIds {
		public static final int advans_search_female = R.string.advans_search_female;
		public static final int advans_search_male = R.string.advans_search_male;
		public static final int advans_search_result_nodata = R.string.advans_search_result_nodata;
		public static final int balance_format = R.string.balance_format;
		public static final int bindPageTitle = R.string.bindPageTitle;
		public static final int boundHint = R.string.boundHint;
		/**
		 * cancel and nd_cancel are separate resources and can hold different texts.
		 */
		public static final int cancel = R.string.cancel;
		public static final int confirm = R.string.confirm;
		public static final int delete_friend_message = R.string.delete_friend_message;
		public static final int delete_friend_title = R.string.delete_friend_title;
		public static final int emotion_hint = R.string.emotion_hint;
		public static final int empty_input = R.string.empty_input;
		public static final int female = R.string.female;
		public static final int follow_confirm = R.string.follow_confirm;
		public static final int follow_message = R.string.follow_message;
		public static final int follow_success = R.string.follow_success;
		public static final int friend_list_action = R.string.friend_list_action;
		public static final int friend_list_title = R.string.friend_list_title;
		public static final int input_prompt = R.string.input_prompt;
		public static final int invalid_input = R.string.invalid_input;
		public static final int male = R.string.male;
		public static final int nd_advans_search_unlimit = R.string.nd_advans_search_unlimit;
		public static final int nd_cancel = R.string.nd_cancel;
		public static final int nd_no_recent_strangers = R.string.nd_no_recent_strangers;
		public static final int nd_searchby_mobilephone = R.string.nd_searchby_mobilephone;
		public static final int nd_searchby_nickname = R.string.nd_searchby_nickname;
		public static final int nd_searchby_recentcontact = R.string.nd_searchby_recentcontact;
		public static final int NdMainPage_AdvanceSearch = R.string.NdMainPage_AdvanceSearch;
		public static final int NdMainPage_text_AddFriendSearchFriend = R.string.NdMainPage_text_AddFriendSearchFriend;
		public static final int NdMainPage_text_StrangerHeader = R.string.NdMainPage_text_StrangerHeader;
		public static final int network_error = R.string.network_error;
		public static final int no_friends = R.string.no_friends;
		public static final int ok = R.string.ok;
		public static final int pay_failed = R.string.pay_failed;
		public static final int pay_title = R.string.pay_title;
		public static final int picker_button_text = R.string.picker_button_text;
		public static final int platform_bind = R.string.platform_bind;
		public static final int price_format = R.string.price_format;
		public static final int remark_hint = R.string.remark_hint;
		public static final int remark_saved = R.string.remark_saved;
		public static final int remark_title = R.string.remark_title;
		public static final int save = R.string.save;
		public static final int select_button = R.string.select_button;
		public static final int select_friend_title = R.string.select_friend_title;
		public static final int send_message = R.string.send_message;
		public static final int share_content_empty = R.string.share_content_empty;
		public static final int share_content_hint = R.string.share_content_hint;
		public static final int share_photo_title = R.string.share_photo_title;
		public static final int share_photo_too_large = R.string.share_photo_too_large;
		public static final int share_send = R.string.share_send;
		public static final int share_success = R.string.share_success;
		public static final int share_to_format = R.string.share_to_format;
		public static final int share_too_long = R.string.share_too_long;
		public static final int shop_busy = R.string.shop_busy;
		public static final int sold_out = R.string.sold_out;
		public static final int unbindConfirmMessage = R.string.unbindConfirmMessage;
		public static final int unboundHint = R.string.unboundHint;
		public static final int unverifiedHint = R.string.unverifiedHint;
		public static final int user_info_from_profile_title = R.string.user_info_from_profile_title;
		public static final int user_info_title = R.string.user_info_title;
	}

	/**
	 * String ids of the download dialog and the load errors. Its cancel carries the same
	 * R.string.cancel as StringIds.cancel, so either field gives the same text.
	 */
	public static final class string {
		public static final int cancel = R.string.cancel;
		public static final int download = R.string.download;
		public static final int download_info = R.string.download_info;
		public static final int download_mobile_data_warning = R.string.download_mobile_data_warning;
		public static final int download_notice = R.string.download_notice;
		public static final int download_title = R.string.download_title;
		public static final int load_failed = R.string.load_failed;
		public static final int sdcard_unavailable = R.string.sdcard_unavailable;
	}

	/**
	 * View ids of the friend, search, profile, pay and share layouts. An id that the inflated
	 * layout does not contain makes findViewById return null.
	 */
	public static final class Id {
		public static final int account = R.id.account;
		public static final int achievement_item = R.id.achievement_item;
		public static final int app_row = R.id.app_row;
		public static final int avatar_image = R.id.avatar_image;
		public static final int badge_image = R.id.badge_image;
		public static final int balance = R.id.balance;
		public static final int birth_text = R.id.birth_text;
		public static final int bound_container = R.id.bound_container;
		public static final int check_row = R.id.check_row;
		public static final int choose_album = R.id.choose_album;
		public static final int choose_camera = R.id.choose_camera;
		public static final int count = R.id.count;
		public static final int delete_button = R.id.delete_button;
		public static final int dialog_input = R.id.dialog_input;
		public static final int dialog_title = R.id.dialog_title;
		public static final int dynamic_button = R.id.dynamic_button;
		public static final int emotion_text = R.id.emotion_text;
		/**
		 * The view id friend_list and the layout friend_list are different resources that share a
		 * name.
		 */
		public static final int friend_list = R.id.friend_list;
		public static final int friend_panel = R.id.friend_panel;
		public static final int info_row = R.id.info_row;
		public static final int item_check = R.id.item_check;
		public static final int item_icon = R.id.item_icon;
		public static final int item_name = R.id.item_name;
		public static final int leaderboard_item = R.id.leaderboard_item;
		public static final int NdAdvanceSearch_Age = R.id.NdAdvanceSearch_Age;
		public static final int NdAdvanceSearch_Area = R.id.NdAdvanceSearch_Area;
		public static final int NdAdvanceSearch_Sex = R.id.NdAdvanceSearch_Sex;
		public static final int NdSearchCategory_Item1 = R.id.NdSearchCategory_Item1;
		public static final int NdSearchCategory_Item2 = R.id.NdSearchCategory_Item2;
		public static final int NdSearchCategory_Item3 = R.id.NdSearchCategory_Item3;
		public static final int NdSearchCategory_Item4 = R.id.NdSearchCategory_Item4;
		public static final int nickname_text = R.id.nickname_text;
		public static final int pay_button = R.id.pay_button;
		public static final int photo_container = R.id.photo_container;
		public static final int photo_delete = R.id.photo_delete;
		public static final int photo_image = R.id.photo_image;
		public static final int photo_label = R.id.photo_label;
		public static final int photo_placeholder = R.id.photo_placeholder;
		public static final int picker_button = R.id.picker_button;
		public static final int platform_action = R.id.platform_action;
		public static final int platform_container = R.id.platform_container;
		public static final int platform_section = R.id.platform_section;
		public static final int price = R.id.price;
		public static final int product_name = R.id.product_name;
		public static final int region_text = R.id.region_text;
		public static final int remark_input = R.id.remark_input;
		public static final int remark_row = R.id.remark_row;
		public static final int search_input = R.id.search_input;
		public static final int sex_text = R.id.sex_text;
		public static final int share_content = R.id.share_content;
		public static final int true_name_text = R.id.true_name_text;
		public static final int unbound_container = R.id.unbound_container;
		public static final int unbound_section = R.id.unbound_section;
	}

	/**
	 * View ids of the third-party binding page, the error view and the web view screen.
	 */
	public static final class id {
		public static final int boundPlatformGroup = R.id.boundPlatformGroup;
		public static final int currentPlatformGroup = R.id.currentPlatformGroup;
		public static final int error_layout = R.id.error_layout;
		public static final int error_text = R.id.error_text;
		public static final int platformItemBackground = R.id.platformItemBackground;
		public static final int platformItemCurrentName = R.id.platformItemCurrentName;
		public static final int platformItemCurrentPanel = R.id.platformItemCurrentPanel;
		public static final int platformItemDivider = R.id.platformItemDivider;
		public static final int platformItemHint = R.id.platformItemHint;
		public static final int platformItemIcon = R.id.platformItemIcon;
		public static final int platformItemName = R.id.platformItemName;
		public static final int platformItemNormalPanel = R.id.platformItemNormalPanel;
		public static final int progress_bar = R.id.progress_bar;
		public static final int unboundPlatformGroup = R.id.unboundPlatformGroup;
		public static final int webview_container = R.id.webview_container;
	}

	/**
	 * Layout ids of the friend, search, profile, pay and share screens. The upper-case layouts and
	 * the lower-case ones with similar names (NDLISTBLANKVIEW and list_blank_view) are separate
	 * files.
	 */
	public static final class Layout {
		public static final int friend_list = R.layout.friend_list;
		public static final int friend_list_item = R.layout.friend_list_item;
		public static final int input_dialog = R.layout.input_dialog;
		public static final int list_blank_view = R.layout.list_blank_view;
		public static final int list_footer = R.layout.list_footer;
		public static final int NDADVANCESEARCHFILTERVIEW = R.layout.NDADVANCESEARCHFILTERVIEW;
		public static final int NDLISTBLANKVIEW = R.layout.NDLISTBLANKVIEW;
		public static final int NDLISTVIEWFOOTER = R.layout.NDLISTVIEWFOOTER;
		public static final int NDPAGELISTVIEW = R.layout.NDPAGELISTVIEW;
		public static final int NDSEARCHCATEGORYVIEW = R.layout.NDSEARCHCATEGORYVIEW;
		public static final int NDUSERLISTITEM = R.layout.NDUSERLISTITEM;
		public static final int pay_view = R.layout.pay_view;
		public static final int profile = R.layout.profile;
		public static final int remark_edit = R.layout.remark_edit;
		public static final int select_friend_view = R.layout.select_friend_view;
		public static final int share_account_item = R.layout.share_account_item;
		public static final int share_platform_item = R.layout.share_platform_item;
		public static final int share_publish = R.layout.share_publish;
		public static final int thirdPartyBindPage = R.layout.thirdPartyBindPage;
		public static final int thirdPartyPlatformItem = R.layout.thirdPartyPlatformItem;
		public static final int user_info = R.layout.user_info;
	}

	/**
	 * Layouts of the app centre web view.
	 */
	public static final class layout {
		public static final int app_center_webview = R.layout.app_center_webview;
		public static final int view_app_center = R.layout.view_app_center;
	}

	/**
	 * Drawables of the list rows and dividers.
	 */
	public static final class DrawableIds {
		public static final int divider = R.drawable.divider;
		public static final int nd_list_item_bg = R.drawable.nd_list_item_bg;
	}

	/**
	 * Drawables of the friend list background, the selected row, and the balance and price
	 * highlights.
	 */
	public static final class drawable {
		public static final int balance_highlight = R.drawable.balance_highlight;
		public static final int friend_list_background = R.drawable.friend_list_background;
		public static final int nd_list_select_bg = R.drawable.nd_list_select_bg;
		public static final int price_highlight = R.drawable.price_highlight;
	}
}
