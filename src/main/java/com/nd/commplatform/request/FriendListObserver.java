/*
 * Adapts java.util.Observer to a typed onFriendsChanged callback. Updates are delivered on the
 * constructing thread's looper when it has one, and otherwise synchronously on the notifying
 * thread.
 */
package com.nd.commplatform.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class FriendListObserver implements Observer {

	private Handler handler;

	public FriendListObserver() {
		// Deliver updates on the creating thread when it has a looper
		if (null != Looper.myLooper() ) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					onFriendsChanged((List<FriendSection>) msg.obj);
				}
			};
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (null != handler) {
			// handleMessage does not check the message code; data is always treated as the friend
			// list.
			Message msg = handler.obtainMessage(UPDATE_WHAT, data);
			handler.sendMessage(msg);
		} else {
			onFriendsChanged((List<FriendSection>) data);
		}
	}

	public static int UPDATE_WHAT = 101;

	public abstract void onFriendsChanged(List<FriendSection> friends);
}
