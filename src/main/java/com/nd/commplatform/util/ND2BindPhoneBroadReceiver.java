/*
 * Watches incoming SMS for a message whose body exactly equals the expected text, then uses the
 * sender's last eleven characters as the phone number for a follow-up request. The constructor
 * arms a 30-second timeout on a main-looper handler. A matching message removes that pending
 * timeout, unregisters the receiver and starts a pay-type request if a session is logged in, or a
 * login otherwise. If the timeout fires first, the receiver unregisters itself and reports -2, -1
 * to the callback, unless the listener says it is destroyed.
 */
package com.nd.commplatform.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.gsm.SmsMessage;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.request.CanPayRequest;
import com.nd.commplatform.request.FileLogger;
import com.nd.commplatform.request.LoginRequest3;
import com.nd.commplatform.request.ServiceClient;

public class ND2BindPhoneBroadReceiver extends BroadcastReceiver {

	private String smsContent;
	private Context context;
	private NdCallbackListener callbackListener;
	private Handler handler;
	private String bindPhone;
	private static final int MSG_TIMEOUT = 3;
	private static final int MSG_DONE = 2;

	public ND2BindPhoneBroadReceiver(String sms_content, NdCallbackListener callback, Context ctx) {
		super();
		callbackListener = callback;
		context = ctx;
		smsContent = sms_content;
		// After 30000 ms without a matching SMS, the handler unregisters the receiver and reports
		// failure.
		scheduleTimeout(30000);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			processSms(intent, context);
		}

	}

	private void processSms(Intent intent, Context context) {
		String sender = "";
		SmsMessage[] messages = null;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Each element of the "pdus" extra is one raw PDU, but only the first decoded message
			// supplies the sender and the body.
			Object[] pdus = (Object[]) bundle.get("pdus");
			messages = new SmsMessage[pdus.length];
			for (int i = 0; i < pdus.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}

			sender = messages[0].getDisplayOriginatingAddress();
			final String trim="".trim();
			//最后11位
			if(sender!=null&&!sender.trim().equals(trim)&&sender.length()>=11){
				sender=sender.substring(sender.length()-11, sender.length());
			}
			String smsBody = messages[0].getMessageBody();
			// The order matters: notifyDone removes the pending timeout before the bind request
			// starts, so the timeout cannot also report failure.
			if(sender!=null&&smsBody!=null&&smsContent.equals(smsBody)){
				notifyDone();
				unregisterSmsReceiver();
				requestBind(sender);
				
			}


			
		}

	}
	
	/**
	 * Both branches get the same context and callback, so either result reaches the original
	 * listener.
	 */
	private void requestBind(String phone){
		if(ServiceClient.getInstance().isLoggedIn()){
			new CanPayRequest().requestPayType(phone, context, callbackListener);
		}else{
			new LoginRequest3().startLogin(phone, context, callbackListener);
		}
	}

	/**
	 * Removing MSG_TIMEOUT is what cancels the failure path; the MSG_DONE message itself triggers
	 * nothing in the handler.
	 */
	private void notifyDone() {
		Message msg = getHandler().obtainMessage();
		msg.what = MSG_DONE;
		getHandler().removeMessages(MSG_TIMEOUT);
		getHandler().sendMessage(msg);
	}

	private void scheduleTimeout(long milliTimeout) {

		Message msg = getHandler().obtainMessage();
		msg.what = MSG_TIMEOUT;
		getHandler().sendMessageDelayed(msg, milliTimeout);
	}

	/**
	 * Called from both the match and the timeout paths; any exception while unregistering is only
	 * logged.
	 */
	private void unregisterSmsReceiver() {
		try {
			context.unregisterReceiver(ND2BindPhoneBroadReceiver.this);
		} catch (Exception e) {
			FileLogger.debug("ND2BindPhoneBroadReceiver",
					"unregister sms Receiver fail", context);
		}
	}

	/**
	 * Creates one handler lazily on the main looper, so timeout handling runs on the main thread
	 * whichever thread calls in.
	 */
	private Handler getHandler() {
		if (handler != null) {
			return handler;
		}
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_TIMEOUT:
				case MSG_DONE:

					// Only the timeout case acts; MSG_DONE falls through to here and does nothing.
					if (MSG_TIMEOUT == msg.what) {
						unregisterSmsReceiver();
						if (!callbackListener.isDestroy()) {
							callbackListener.callback(-2, -1);
						}
					}

					break;
				default:
					break;
				}
			}
		};
		return handler;
	}

}
