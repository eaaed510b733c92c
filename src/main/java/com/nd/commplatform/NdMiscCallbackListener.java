package com.nd.commplatform;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.nd.commplatform.request.ErrorCodeMapper;

/**
 * Holds one static listener per event type. Setting a listener replaces the previous one, and
 * passing null silences that event.
 */
public class NdMiscCallbackListener{
	private static OnUserInfoChangeListener sOnUserInfoChangeListener;
	public static void setOnUserInfoChangeListener(
			OnUserInfoChangeListener listener) {
		sOnUserInfoChangeListener = listener;
	}
	// 用户信息更新
	public static void onUserInfoChange(int infoType) {
		if (sOnUserInfoChangeListener != null) {
			sOnUserInfoChangeListener.onUserInfoChanged(infoType);
		}
	}
	public static interface OnUserInfoChangeListener {
		static final int USER_ICON = 1;
		static final int USER_INFO = 1 << 1;
		/**
		 * The flags combine as bits: USER_ICON is 1, USER_INFO is 2 and USER_ALL is 3, so a
		 * listener should test with a bitwise AND rather than equality.
		 */
		static final int USER_ALL = USER_ICON | USER_INFO;

		void onUserInfoChanged(int infoType);
	}
	
	private static OnSwitchAccountListener sSwitchAccountListener;
	public static void setOnSwitchAccountListener(
			OnSwitchAccountListener listener) {
		sSwitchAccountListener = listener;
	}
	public static void onSwitchAccount(int code) {
		if (sSwitchAccountListener != null) {
			sSwitchAccountListener.onSwitchAccount(code);
		}
	}
	public static interface OnSwitchAccountListener {
		void onSwitchAccount(int code);
	}
	
	// 退出推广通知
    public static abstract class ExitPromotionNotify
    {
        /**
         * The Handler is built with the constructor's thread looper, so each object must be
         * created on a thread that has a Looper. Any message sent to this messenger triggers
         * exitPromotionNotify, whatever its content.
         */
        Messenger messenger = new Messenger(new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                exitPromotionNotify();
            }
        });
        
        public abstract void exitPromotionNotify();
    }
    
    public interface OnPlatformBackground {
        void onPlatformBackground();
    }
    
	/**
	 * Public and static, so any code can replace it directly, bypassing the setter below.
	 */
	public static OnSessionInvalidListener mOnSessionInvalidListener;
	public static void onSessionInvalid() {
		if (mOnSessionInvalidListener != null) {
			mOnSessionInvalidListener.onSessionInvalid();
		}
	}
	public static interface OnSessionInvalidListener {
		public void onSessionInvalid();
	}
	public static void setOnSessionInvalidListener(
			OnSessionInvalidListener listener) {
		mOnSessionInvalidListener = listener;
	}
	
    /**
     * Single slot: a newer login request that registers a listener overwrites an earlier one that
     * is still waiting.
     */
    public static OnLoginProcessListener mOnLoginProcessListener;
    public static void setOnLoginProcessListener(OnLoginProcessListener onLoginProcessListener){
        mOnLoginProcessListener = onLoginProcessListener;
    }
    /**
     * Sends the login broadcast first and then calls the registered listener once, clearing it
     * afterwards, so a second call reaches only the broadcast. Both receive the code after
     * ErrorCodeMapper has mapped it.
     */
    public static synchronized void finishLoginProcess(Context mContext, int code) {
		sendLoginBroadcast(mContext, ErrorCodeMapper.mapErrorCode(code));
        if(null != mOnLoginProcessListener){
            mOnLoginProcessListener.finishLoginProcess(ErrorCodeMapper.mapErrorCode(code));
            mOnLoginProcessListener = null;
        }
    }
    
	/**
	 * Does nothing when there is no context, so a login can finish without a broadcast and the
	 * listener is still called.
	 */
	private static synchronized void sendLoginBroadcast(Context mContext,
			int result) {
		if (mContext == null) {
			return;
		}
		Intent mIntent = new Intent();
		mIntent.setAction(NdBroadcastManager.LOGIN_ACTION);
		mIntent.putExtra(NdBroadcastManager.LOGIN_STATUS, result);
		mContext.sendBroadcast(mIntent);
	}
    
    private static OnPayProcessListener mOnPayProcessListener;
    public static void setOnPayProcessListener(OnPayProcessListener onPayProcessListener){
        mOnPayProcessListener = onPayProcessListener;
    }
    /**
     * The pay listener fires at most once per registration: it is cleared after the call, so a
     * later finish with no new listener is dropped. The code is passed on unmapped, unlike the
     * login path.
     */
    public static void finishPayProcess(int code){
        if(null != mOnPayProcessListener){
            mOnPayProcessListener.finishPayProcess(code);
            mOnPayProcessListener = null;
        }
    }
    
    public interface OnPayProcessListener{
        //统一支付/消费支付回调
        void finishPayProcess(int code);
    }
    public interface OnLoginProcessListener{
        //登陆/注册回调
        void finishLoginProcess(int code);
    }
    
}
