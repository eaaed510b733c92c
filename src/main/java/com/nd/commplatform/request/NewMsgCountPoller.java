/*
 * Polls for new message and system message counts on a fixed period and hands the int[] result to
 * a listener. The Timer task runs on the timer thread and only posts an empty message to a Handler
 * built in the constructor. That handler then requests the counts through ServiceClient, but only
 * while the user is logged in. internalListener forwards the result to the current listener if it
 * is set and not destroyed. A SendCondition can veto single ticks, and polling stops itself once
 * the listener is null or destroyed.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nd.commplatform.NdCallbackListener;

import java.util.Timer;
import java.util.TimerTask;

public class NewMsgCountPoller {

	private static final String TAG = "GetNewMsgAndNewSysMsgCountHelper";

	protected Context context;

	protected Handler handler;

	protected Timer timer;

	protected TimerTask timerTask;

	protected NdCallbackListener<int[]> listener;
	
	protected NdCallbackListener<int[]> internalListener;

	protected SendCondition condition;

	public void setCondition(SendCondition condition) {
		this.condition = condition;
	}

	/**
	 * @param listener
	 *            可能为null，null时需要调用 {@link #setListener(NdCallbackListener)} 方法设置
	 */
	public NewMsgCountPoller(Context context,
			NdCallbackListener<int[]> listener) {
		// Handler() binds to the constructing thread's Looper, so the count request runs on that
		// thread and the constructor must run on a thread that has a Looper.
		this.handler = new MessageHandler();
		this.context = context;
		this.listener = listener;
		this.internalListener = new NdCallbackListener<int[]>() {
			
			@Override
			public void callback(int what, int[] extraObj) {
				onCountResult(what, (int[])extraObj);
			}
			
			public void onCountResult(int error, int[]payload) {
				if (null != NewMsgCountPoller.this.listener && !NewMsgCountPoller.this.listener.isDestroy()) {
					NewMsgCountPoller.this.listener.callback(error, payload);
				}
			};
		};
	}

	public void setListener(NdCallbackListener<int[]> listener) {
		this.listener = listener;
	}

	public void startPolling(int periodMils) {
		schedulePolling(periodMils, 0);
	}

	/**
	 * 任务被调度后，按指定延迟时长执行第一次任务，然后按指定周期时长无限次的继续执行任务
	 * 
	 * @param periodMils
	 *            周期执行间隔（毫秒）
	 * @param timeoutMils
	 *            首次执行延迟（毫秒）
	 */
	public synchronized void schedulePolling(int periodMils, int timeoutMils) {
		// Cancels any running timer first, so at most one schedule is active; Timer.schedule
		// throws if periodMils is not positive or timeoutMils is negative.
		stopPolling();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// 监听已失效时停止轮询
				if (null == listener || listener.isDestroy()) {
					stopPolling();
					return;
				}
				if (null != condition) {
					if (!condition.shouldSkip()) {
						handler.sendMessage(handler.obtainMessage());
					}
				} else {
					handler.sendMessage(handler.obtainMessage());
				}
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, timeoutMils, periodMils);
	}

	public synchronized void stopPolling() {
		if (null == timerTask) {
			return;
		}
		while (!timerTask.cancel()) {
		}
		timer.cancel();
		// Both fields are cleared because a cancelled Timer accepts no new tasks, so
		// schedulePolling always builds a fresh one.
		timerTask = null;
		timer = null;
	}

	public interface SendCondition {
		boolean shouldSkip();
	}

	public class MessageHandler extends Handler {
		protected MessageHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!ServiceClient.getInstance().isLoggedIn()) {
				return;
			}
			ServiceClient.getInstance().getNewMsgAndNewSysMsgCount(context, internalListener);
			
		}
	}
}
