package com.nd.commplatform.internal.request;

import com.nd.commplatform.R;

/**
 * Resource ids the screens of this package read, taken from the generated R.
 */
public final class Res {

	/**
	 * Each field holds the same id as the R field it names. Short names are kept exactly as the
	 * resource is named, and a renamed or removed resource breaks the build here.
	 */
	public static final class StringIds {
		public static final int back = R.string.back;
		public static final int bH = R.string.bH;
		public static final int bind_failed_title = R.string.bind_failed_title;
		public static final int bind_phone_guide_tip = R.string.bind_phone_guide_tip;
		public static final int bind_phone_guide_title = R.string.bind_phone_guide_title;
		public static final int bind_phone_input_hint = R.string.bind_phone_input_hint;
		public static final int bind_success_message = R.string.bind_success_message;
		public static final int bind_success_title = R.string.bind_success_title;
		public static final int bind_tips_phone = R.string.bind_tips_phone;
		public static final int confirm = R.string.confirm;
		public static final int countdown_format = R.string.countdown_format;
		public static final int fJ = R.string.fJ;
		public static final int fW = R.string.fW;
		public static final int fY = R.string.fY;
		public static final int ga = R.string.ga;
		public static final int gc = R.string.gc;
		public static final int gd = R.string.gd;
		public static final int jC = R.string.jC;
		public static final int jD = R.string.jD;
		public static final int kc = R.string.kc;
		public static final int kj = R.string.kj;
		public static final int kk = R.string.kk;
		public static final int pay_for_another_failed = R.string.pay_for_another_failed;
		public static final int pay_for_another_hint = R.string.pay_for_another_hint;
		public static final int pay_for_another_send = R.string.pay_for_another_send;
		public static final int pay_for_another_succeeded = R.string.pay_for_another_succeeded;
		public static final int pay_for_another_title = R.string.pay_for_another_title;
		public static final int phone_empty = R.string.phone_empty;
		public static final int phone_invalid = R.string.phone_invalid;
		public static final int send_code_hint = R.string.send_code_hint;
		public static final int verify_code_empty = R.string.verify_code_empty;
		public static final int verify_code_sent = R.string.verify_code_sent;
	}

	/**
	 * View ids for the screens that use the layouts below, copied from R.id.
	 */
	public static final class Id {
		public static final int bind_now_button = R.id.bind_now_button;
		public static final int bound_phone_text = R.id.bound_phone_text;
		public static final int close_link = R.id.close_link;
		public static final int countdown_text = R.id.countdown_text;
		public static final int cp = R.id.cp;
		public static final int cq = R.id.cq;
		public static final int cU = R.id.cU;
		public static final int done_button = R.id.done_button;
		public static final int get_code_button = R.id.get_code_button;
		public static final int guide_tip_text = R.id.guide_tip_text;
		public static final int input_hint_text = R.id.input_hint_text;
		/**
		 * Same R field as request.AppResources.Id.message_input, so both hold one value.
		 */
		public static final int message_input = R.id.message_input;
		public static final int phone_input = R.id.phone_input;
		public static final int rebind_button = R.id.rebind_button;
		public static final int send_code_button = R.id.send_code_button;
		public static final int send_code_hint_text = R.id.send_code_hint_text;
		public static final int service_link = R.id.service_link;
		public static final int submit_button = R.id.submit_button;
		public static final int tips_confirm_button = R.id.tips_confirm_button;
		public static final int tips_phone_text = R.id.tips_phone_text;
		public static final int tips_text = R.id.tips_text;
		public static final int title_back_button = R.id.title_back_button;
		public static final int title_right_button = R.id.title_right_button;
		public static final int title_text = R.id.title_text;
		public static final int verify_code_input = R.id.verify_code_input;
	}

	/**
	 * Java names are case-sensitive, so al and aL, like the other names that differ only in case,
	 * are two separate layouts.
	 */
	public static final class Layout {
		public static final int ak = R.layout.ak;
		public static final int aL = R.layout.aL;
		public static final int al = R.layout.al;
		public static final int am = R.layout.am;
		public static final int ba = R.layout.ba;
		public static final int bi = R.layout.bi;
		public static final int bind_phone_guide = R.layout.bind_phone_guide;
		public static final int bind_phone_input = R.layout.bind_phone_input;
		public static final int bind_tips = R.layout.bind_tips;
		public static final int bj = R.layout.bj;
		public static final int I = R.layout.I;
		public static final int L = R.layout.L;
		public static final int pay_for_another = R.layout.pay_for_another;
		public static final int phone_bound = R.layout.phone_bound;
		public static final int phone_check = R.layout.phone_check;
		public static final int send_code = R.layout.send_code;
	}

	public static final class DrawableIds {
		public static final int bJ = R.drawable.bJ;
		public static final int title_button_background = R.drawable.title_button_background;
	}

	/**
	 * Colour ids, copied from R.color. The colour itself is read from the resources with the id at
	 * run time.
	 */
	public static final class ColorIds {
		public static final int A = R.color.A;
		public static final int highlight = R.color.highlight;
		public static final int m = R.color.m;
	}
}
