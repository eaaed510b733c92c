package com.nd.commplatform.ui.request;

import com.nd.commplatform.R;

/**
 * Resource ids the screens of this package read, taken from the generated R.
 */
public final class Res {

	public static final class StringIds {
		public static final int account_empty = R.string.account_empty;
		public static final int cancel = R.string.cancel;
		public static final int choose_month = R.string.choose_month;
		public static final int confirm_bind = R.string.confirm_bind;
		public static final int no_recharge_records = R.string.no_recharge_records;
		public static final int ok = R.string.ok;
		public static final int password_empty = R.string.password_empty;
		public static final int recharge_detail_title = R.string.recharge_detail_title;
		public static final int recharge_record_choice_title = R.string.recharge_record_choice_title;
		public static final int recharge_records_title = R.string.recharge_records_title;
		public static final int third_account_bind_hint = R.string.third_account_bind_hint;
		public static final int third_account_bind_success = R.string.third_account_bind_success;
		public static final int third_account_bind_title = R.string.third_account_bind_title;
		public static final int third_account_bind_title_format = R.string.third_account_bind_title_format;
		public static final int third_account_verify_failed = R.string.third_account_verify_failed;
		public static final int third_platform_item_text = R.string.third_platform_item_text;
		public static final int third_platform_list_title = R.string.third_platform_list_title;
		public static final int year_month_format = R.string.year_month_format;
	}

	public static final class Id {
		public static final int account_input = R.id.account_input;
		public static final int bind_hint = R.id.bind_hint;
		public static final int first_button = R.id.first_button;
		public static final int password_input = R.id.password_input;
		public static final int platform_button = R.id.platform_button;
		public static final int platform_divider = R.id.platform_divider;
		public static final int platform_icon = R.id.platform_icon;
		public static final int platform_items = R.id.platform_items;
		public static final int platform_title = R.id.platform_title;
		public static final int recharge_amount = R.id.recharge_amount;
		public static final int recharge_time = R.id.recharge_time;
		public static final int recharge_type = R.id.recharge_type;
		public static final int second_button = R.id.second_button;
	}

	public static final class Layout {
		public static final int choice_buttons = R.layout.choice_buttons;
		public static final int list_blank = R.layout.list_blank;
		public static final int list_footer = R.layout.list_footer;
		public static final int recharge_record_detail = R.layout.recharge_record_detail;
		public static final int recharge_record_list = R.layout.recharge_record_list;
		public static final int third_account_bind = R.layout.third_account_bind;
		public static final int third_platform_item = R.layout.third_platform_item;
		public static final int third_platform_list = R.layout.third_platform_list;
	}

	public static final class drawable {
		public static final int empty_state = R.drawable.empty_state;
		public static final int list_item_even = R.drawable.list_item_even;
		public static final int list_item_odd = R.drawable.list_item_odd;
	}
}
