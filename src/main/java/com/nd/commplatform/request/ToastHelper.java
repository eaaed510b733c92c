/*
 * Shows short text toasts and a custom welcome toast, and turns SDK error codes into user-facing
 * messages. showWelcomeOrLogin shows the welcome toast at once when SessionState2 already holds
 * user info. Otherwise it asks SessionState2 to fetch the info and, in the callback, shows either
 * the welcome toast or an error toast. showErrorToast prefers the callback's own result text, then
 * a string resource chosen by error code, then a generic message with the code appended. Each
 * message it shows goes through showToast, which drops blank text.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdUserInfo;

public class ToastHelper {
    /**
     * Resolves the string resource before showing it; unlike showToast, it makes no blank check.
     */
    public static void showToastByResId(Context context, int resId) {
		String toastString = context.getString(resId);
		Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String msg) {
		// Null, empty or whitespace-only messages are ignored, so no empty toast appears.
		if (msg == null || msg.trim().equals("".trim())){
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void showWelcomeOrLogin(final Context context) {
		if (null != SessionState2.getInstance().getUserInfo()) {
			showWelcomeToast(context);
		}
		else {
			// The listener passes itself to showErrorToast, so a result text set on it during the
			// fetch takes precedence over the code table.
			NdCallbackListener<NdUserInfo> listener = new NdCallbackListener<NdUserInfo>() {
				@Override
				public void callback(int error, NdUserInfo info) {
					// 0 means success; showWelcomeToast then reads the user info that
					// SessionState2 holds at that point.
					if (0 == error) {
						showWelcomeToast(context);
					}
					else {
						showErrorToast(this, context, error);
					}
				}
			};
			SessionState2.getInstance().fetchUserInfo(listener, context);
		}
	}
	
	private static void showWelcomeToast(Context context) {
		// Read without a null check; callers reach here only after finding the info non-null or
		// after a successful fetch. A null or empty nickname leaves the name as "".
		NdUserInfo guestUserInfo = SessionState2.getInstance().getUserInfo();
		String userName = "";
		if (guestUserInfo.getNickName() != null &&
				guestUserInfo.getNickName().length() > 0) {
			userName = guestUserInfo.getNickName();
		}
		// Built from a custom layout instead of Toast.makeText, so the view, duration and position
		// must all be set before show().
		Toast toast = new Toast(context) ;
		LayoutInflater inflater = LayoutInflater.from(context);

		View layout = inflater.inflate(ResourceIds.Layout.welcome_toast, null);  
		
		TextView welcomeTextView=(TextView)layout.findViewById(ResourceIds.Id.welcome_text);
		// The welcome_message string is formatted with the user name as its argument.
		String welcomeTextString = context.getString(ResourceIds.StringIds.welcome_message, userName);
		welcomeTextView.setText(welcomeTextString);
		
		toast.setView(layout);  
		toast.setDuration(Toast.LENGTH_LONG) ;
	
		// 设置Toast显示的位置   
		 float dy = context.getResources().getDimension(ResourceIds.Dimen.welcome_toast_offset_y);
		// Shown at the top, centred horizontally and shifted down by the dimension resource. The
		// cast truncates it to whole pixels, so 48.7 becomes 48.
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL , 0,(int) dy);
		toast.show() ;
	}
	
	/**
	 * A null callback is allowed and simply skips the result-text step.
	 */
	public static void showErrorToast(NdCallbackListener<?> callback,
			Context context, int error) {
		// 0 is success and shows nothing. Positive codes have no case and reach the generic
		// message.
		if (0 == error) {
			return ;
		}
		// A non-empty callback result is shown as it stands, and the code table is not consulted.
		if (callback != null && 
				!TextUtils.isEmpty(callback.getResult())) {
			showToast(context, callback.getResult());
			return;
		}
		
		// message ids are named after the (negative) error code they describe
		int errMsgId = -1;
		// Codes run from most negative to least, and the table is sparse, so any code between
		// listed runs falls to default.
		switch (error) {
		case -26003:
			errMsgId = ResourceIds.StringIds.error_26003;
			break;
		case -26002:
			errMsgId = ResourceIds.StringIds.error_26002;
			break;
		case -26001:
			errMsgId = ResourceIds.StringIds.error_26001;
			break;
		case -25013:
			errMsgId = ResourceIds.StringIds.error_25013;
			break;
		case -25012:
			errMsgId = ResourceIds.StringIds.error_25012;
			break;
		case -25011:
			errMsgId = ResourceIds.StringIds.error_25011;
			break;
		case -25010:
			errMsgId = ResourceIds.StringIds.error_25010;
			break;
		case -25009:
			errMsgId = ResourceIds.StringIds.error_25009;
			break;
		case -25008:
			errMsgId = ResourceIds.StringIds.error_25008;
			break;
		case -25007:
			errMsgId = ResourceIds.StringIds.error_25007;
			break;
		case -25006:
			errMsgId = ResourceIds.StringIds.error_25006;
			break;
		case -25005:
			errMsgId = ResourceIds.StringIds.error_25005;
			break;
		case -25004:
			errMsgId = ResourceIds.StringIds.error_25004;
			break;
		case -25003:
			errMsgId = ResourceIds.StringIds.error_25003;
			break;
		case -25002:
			errMsgId = ResourceIds.StringIds.error_25002;
			break;
		case -25001:
			errMsgId = ResourceIds.StringIds.error_25001;
			break;
		case -23004:
			errMsgId = ResourceIds.StringIds.error_23004;
			break;
		case -23003:
			errMsgId = ResourceIds.StringIds.error_23003;
			break;
		case -23002:
			errMsgId = ResourceIds.StringIds.error_23002;
			break;
		case -23001:
			errMsgId = ResourceIds.StringIds.error_23001;
			break;
		case -22003:
			errMsgId = ResourceIds.StringIds.error_22003;
			break;
		case -22002:
			errMsgId = ResourceIds.StringIds.error_22002;
			break;
		case -22001:
			errMsgId = ResourceIds.StringIds.error_22001;
			break;
		case -21002:
			errMsgId = ResourceIds.StringIds.error_21002;
			break;
		case -21001:
			errMsgId = ResourceIds.StringIds.error_21001;
			break;
		// -19046 to -19040 and -19034 to -19030 are separate runs; -19035 through -19039 have no
		// case and get the generic message.
		case -19046:
			errMsgId = ResourceIds.StringIds.error_19046;
			break;
		case -19045:
			errMsgId = ResourceIds.StringIds.error_19045;
			break;
		case -19044:
			errMsgId = ResourceIds.StringIds.error_19044;
			break;
		case -19043:
			errMsgId = ResourceIds.StringIds.error_19043;
			break;
		case -19042:
			errMsgId = ResourceIds.StringIds.error_19042;
			break;
		case -19041:
			errMsgId = ResourceIds.StringIds.error_19041;
			break;
		case -19040:
			errMsgId = ResourceIds.StringIds.error_19040;
			break;
		case -19034:
			errMsgId = ResourceIds.StringIds.error_19034;
			break;
		case -19033:
			errMsgId = ResourceIds.StringIds.error_19033;
			break;
		case -19032:
			errMsgId = ResourceIds.StringIds.error_19032;
			break;
		case -19031:
			errMsgId = ResourceIds.StringIds.error_19031;
			break;
		case -19030:
			errMsgId = ResourceIds.StringIds.error_19030;
			break;
		case -19004:
			errMsgId = ResourceIds.StringIds.error_19004;
			break;
		case -19003:
			errMsgId = ResourceIds.StringIds.error_19003;
			break;
		case -19002:
			errMsgId = ResourceIds.StringIds.error_19002;
			break;
		case -19001:
			errMsgId = ResourceIds.StringIds.error_19001;
			break;
		case -18004:
			errMsgId = ResourceIds.StringIds.error_18004;
			break;
		case -18003:
			errMsgId = ResourceIds.StringIds.error_18003;
			break;
		case -18002:
			errMsgId = ResourceIds.StringIds.error_18002;
			break;
		case -18001:
			errMsgId = ResourceIds.StringIds.error_18001;
			break;
		case -17002:
			errMsgId = ResourceIds.StringIds.error_17002;
			break;
		case -17001:
			errMsgId = ResourceIds.StringIds.error_17001;
			break;
		case -16005:
			errMsgId = ResourceIds.StringIds.error_16005;
			break;
		case -16004:
			errMsgId = ResourceIds.StringIds.error_16004;
			break;
		case -16003:
			errMsgId = ResourceIds.StringIds.error_16003;
			break;
		case -16002:
			errMsgId = ResourceIds.StringIds.error_16002;
			break;
		case -16001:
			errMsgId = ResourceIds.StringIds.error_16001;
			break;
		case -15003:
			errMsgId = ResourceIds.StringIds.error_15003;
			break;
		case -15002:
			errMsgId = ResourceIds.StringIds.error_15002;
			break;
		case -15001:
			errMsgId = ResourceIds.StringIds.error_15001;
			break;
		case -14001:
			errMsgId = ResourceIds.StringIds.error_14001;
			break;
		case -13002:
			errMsgId = ResourceIds.StringIds.error_13002;
			break;
		case -13001:
			errMsgId = ResourceIds.StringIds.error_13001;
			break;
		case -11004:
			errMsgId = ResourceIds.StringIds.error_11004;
			break;
		case -11003:
			errMsgId = ResourceIds.StringIds.error_11003;
			break;
		case -11002:
			errMsgId = ResourceIds.StringIds.error_11002;
			break;
		case -10012:
			errMsgId = ResourceIds.StringIds.error_10012;
			break;
		case -10011:
			errMsgId = ResourceIds.StringIds.error_10011;
			break;
		// Nothing is mapped between -10011 and -7003, so a code such as -8000 gets the generic
		// message.
		case -7003:
			errMsgId = ResourceIds.StringIds.error_7003;
			break;
		case -7002:
			errMsgId = ResourceIds.StringIds.error_7002;
			break;
		case -7001:
			errMsgId = ResourceIds.StringIds.error_7001;
			break;
		case -6003:
			errMsgId = ResourceIds.StringIds.error_6003;
			break;
		case -6002:
			errMsgId = ResourceIds.StringIds.error_6002;
			break;
		case -6001:
			errMsgId = ResourceIds.StringIds.error_6001;
			break;
		case -5001:
			errMsgId = ResourceIds.StringIds.error_5001;
			break;
		case -4003:
			errMsgId = ResourceIds.StringIds.error_4003;
			break;
		case -4002:
			errMsgId = ResourceIds.StringIds.error_4002;
			break;
		case -4001:
			errMsgId = ResourceIds.StringIds.error_4001;
			break;
		case -3003:
			errMsgId = ResourceIds.StringIds.error_3003;
			break;
		case -3002:
			errMsgId = ResourceIds.StringIds.error_3002;
			break;
		case -3001:
			errMsgId = ResourceIds.StringIds.error_3001;
			break;
		case -2004:
			errMsgId = ResourceIds.StringIds.error_2004;
			break;
		case -2003:
			errMsgId = ResourceIds.StringIds.error_2003;
			break;
		case -2002:
			errMsgId = ResourceIds.StringIds.error_2002;
			break;
		case -2001:
			errMsgId = ResourceIds.StringIds.error_2001;
			break;
		case -1002:
			errMsgId = ResourceIds.StringIds.error_1002;
			break;
		case -1001:
			errMsgId = ResourceIds.StringIds.error_1001;
			break;
		case -802:
			errMsgId = ResourceIds.StringIds.error_802;
			break;
		case -801:
			errMsgId = ResourceIds.StringIds.error_801;
			break;
		case -701:
			errMsgId = ResourceIds.StringIds.error_701;
			break;
		case -602:
			errMsgId = ResourceIds.StringIds.error_602;
			break;
		case -601:
			errMsgId = ResourceIds.StringIds.error_601;
			break;
		case -501:
			errMsgId = ResourceIds.StringIds.error_501;
			break;
		case -404:
			errMsgId = ResourceIds.StringIds.error_404;
			break;
		case -403:
			errMsgId = ResourceIds.StringIds.error_403;
			break;
		case -402:
			errMsgId = ResourceIds.StringIds.error_402;
			break;
		case -401:
			errMsgId = ResourceIds.StringIds.error_401;
			break;
		case -303:
			errMsgId = ResourceIds.StringIds.error_303;
			break;
		case -302:
			errMsgId = ResourceIds.StringIds.error_302;
			break;
		case -301:
			errMsgId = ResourceIds.StringIds.error_301;
			break;
		case -201:
			errMsgId = ResourceIds.StringIds.error_201;
			break;
		// -114 and -113 are mapped but -112 and -111 are not; the run resumes at -110.
		case -114:
			errMsgId = ResourceIds.StringIds.error_114;
			break;
		case -113:
			errMsgId = ResourceIds.StringIds.error_113;
			break;
		case -110:
			errMsgId = ResourceIds.StringIds.error_110;
			break;
		case -109:
			errMsgId = ResourceIds.StringIds.error_109;
			break;
		case -108:
			errMsgId = ResourceIds.StringIds.error_108;
			break;
		case -107:
			errMsgId = ResourceIds.StringIds.error_107;
			break;
		case -106:
			errMsgId = ResourceIds.StringIds.error_106;
			break;
		case -105:
			errMsgId = ResourceIds.StringIds.error_105;
			break;
		case -104:
			errMsgId = ResourceIds.StringIds.error_104;
			break;
		case -103:
			errMsgId = ResourceIds.StringIds.error_103;
			break;
		case -102:
			errMsgId = ResourceIds.StringIds.error_102;
			break;
		case -101:
			errMsgId = ResourceIds.StringIds.error_101;
			break;
		// -100 has a message, but codes from -99 to -16 do not; for example, -50 gets the generic
		// text.
		case -100:
			errMsgId = ResourceIds.StringIds.error_100;
			break;
		// Every code from -15 through -1 has its own message.
		case -15:
			errMsgId = ResourceIds.StringIds.error_15;
			break;
		case -14:
			errMsgId = ResourceIds.StringIds.error_14;
			break;
		case -13:
			errMsgId = ResourceIds.StringIds.error_13;
			break;
		case -12:
			errMsgId = ResourceIds.StringIds.error_12;
			break;
		case -11:
			errMsgId = ResourceIds.StringIds.error_11;
			break;
		case -10:
			errMsgId = ResourceIds.StringIds.error_10;
			break;
		case -9:
			errMsgId = ResourceIds.StringIds.error_9;
			break;
		case -8:
			errMsgId = ResourceIds.StringIds.error_8;
			break;
		case -7:
			errMsgId = ResourceIds.StringIds.error_7;
			break;
		case -6:
			errMsgId = ResourceIds.StringIds.error_6;
			break;
		case -5:
			errMsgId = ResourceIds.StringIds.error_5;
			break;
		case -4:
			errMsgId = ResourceIds.StringIds.error_4;
			break;
		case -3:
			errMsgId = ResourceIds.StringIds.error_3;
			break;
		case -2:
			errMsgId = ResourceIds.StringIds.error_2;
			break;
		// The error code -1 maps to error_1; this is unrelated to the -1 held in errMsgId to mark
		// a missing mapping.
		case -1:
			errMsgId = ResourceIds.StringIds.error_1;
			break;
		default :
			break;
		}
		if (-1 != errMsgId) {
			showToast(context, context.getString(errMsgId));
		}
		else {
			// Unmapped codes show the error_with_code text followed directly by the number; for
			// example, -99999 appends "-99999".
			String unknownError =
				context.getString(ResourceIds.StringIds.error_with_code)+ error;
			showToast(context, unknownError);
		}
	}
}
