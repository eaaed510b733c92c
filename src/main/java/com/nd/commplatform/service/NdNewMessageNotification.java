/*
 * Background service that polls for new message counts and briefly shows the total in a
 * system-alert overlay. The overlay appears only while this app's task is on top and
 * ActivityRouter.getActivity() returns null. onCreate turns the feature on only when the overlay
 * layout resource exists, then prepares the view and window parameters. onStart begins polling
 * through NewMsgCountPoller, whose callback stores a static snapshot of the counts and decides
 * whether to show the overlay. Show and hide run through Runnables posted on the service's
 * Handler, and viewShown pairs each add with one remove. onDestroy stops polling and posts a hide.
 */
package com.nd.commplatform.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.core.request.AppResources;
import com.nd.commplatform.request.Log2;
import com.nd.commplatform.request.NewMsgCountPoller;
import com.nd.commplatform.request.PlatformFacade;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NdNewMessageNotification extends Service {

	/**
	 * 5 * 60 * 1000 = 300000 ms, so five minutes between polls; it is passed to schedulePolling
	 * together with POLL_DELAY.
	 */
	private static final int POLL_INTERVAL = 5 * 60 * 1000;

	private boolean enabled;

	/**
	 * Holds the last sum of payload[0] + payload[1]. The overlay shows only when a new sum differs
	 * from it, and it is reset to 0 on each start and on each overlay tap.
	 */
	private int newMessageCount = 0;

	private View notifyView = null;
	
	/**
	 * Time in ms that the overlay stays up before its hide is posted.
	 */
	private static final int DISPLAY_DURATION = 4000;
	
	private static final int POLL_DELAY = 5000;

	private WindowManager.LayoutParams layoutParams;

	private boolean viewShown = false;

	private WindowManager windowManager;

	private Handler handler = new Handler();

	private NdCallbackListener<int[]> pollListener;

	private NewMsgCountPoller poller;
	
	/**
	 * Static, so other code can read the latest payload through getLastMessageCounts. It is null
	 * before the first valid poll and again after stopPolling.
	 */
	private static int[] lastMessageCounts;
	
	public static int[] getLastMessageCounts() {
		return lastMessageCounts;
	}

	public NdNewMessageNotification() {
		super();
		enabled = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log2.logDebug("onCreate");
		
		// A zero layout id means there is no overlay layout, so the service stays disabled and
		// onStart does nothing.
		if (AppResources.Layout.newMessageNotification != 0) {
			enabled = true;
		}

		if (!isEnabled()) {
			return;
		}
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		notifyView = LayoutInflater.from(this).inflate(
				AppResources.Layout.newMessageNotification, null);
		
		// A tap hides the overlay and zeroes the count, so the same total can show again on the
		// next poll, then opens the message center.
		notifyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeNotificationView();
				newMessageCount = 0;
				PlatformFacade.getInstance().openMessageCenter(NdNewMessageNotification.this);
			}
		});

		// Overlay window shown at the top of the screen
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// A system-alert window needs the SYSTEM_ALERT_WINDOW permission. FLAG_NOT_FOCUSABLE lets
		// keys and outside touches reach the window beneath.
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.format = PixelFormat.TRANSLUCENT;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPolling();
	}

	@Override
	public void onStart(Intent arg0, int arg1) {
		super.onStart(arg0, arg1);

		if (!isEnabled()) {
			return;
		}

		startPolling();
	}

	private boolean isEnabled() {
		return enabled;
	}
	
	private static boolean isLoggedOut() {
		return null == ActivityRouter.getActivity();
	}

	private void startPolling() {
		// The listener and poller are built once and reused across onStart calls until stopPolling
		// clears them.
		if (null == pollListener) {
			pollListener = new NdCallbackListener<int[]>() {
				@Override
				public void callback(int code, int[] payload) {
					
					// If the app is in the background or not logged in, the whole message service
					// stops before the result code is checked. After that, non-zero codes and
					// payloads with fewer than two entries are dropped.
					if (!isAppInForeground()) {
						PlatformFacade.getInstance().stopMessageService();
						return;
					}
					boolean isLogin = PlatformFacade.getInstance().isLogined();
					if (!isLogin) {
						PlatformFacade.getInstance().stopMessageService();
						return;
					}					

					if (code != 0) {
						return;
					}
					if (payload == null || payload.length < 2) {
						return;
					}
					
					Log2.logDebug("Receive message:" + payload[0] +  "," + payload[1]);
					
					lastMessageCounts = payload;					
					
					if(!isTopTaskOwn()) {
						return ;
					}					
					if(isLoggedOut()) {
						// Example: payload {2, 3} sums to 5. If the previous sum was 5 nothing
						// shows; if it was 0 the overlay shows 5.
						int msgCnt = payload[0] + payload[1];
						boolean isChanged = (msgCnt != newMessageCount);
						newMessageCount = msgCnt;
						if(isChanged) {
							showNewMessageCount();
						}
					}
				}
			};
		}
		if (null == poller) {
			poller = new NewMsgCountPoller(this, pollListener);
			poller.setCondition(new NewMsgCountPoller.SendCondition() {
				@Override
				public boolean shouldSkip() {
					// The poll is skipped unless we are both logged out and on top, where the
					// overlay can show. The test is the negation of the overlay condition above.
					return !isLoggedOut() || !isTopTaskOwn();
				}
			});
		}

		// Resetting here means the first valid poll after a start shows any positive total.
		newMessageCount = 0;
		poller.schedulePolling(POLL_INTERVAL, POLL_DELAY);
	}
	
	private boolean isAppInForeground() {
		// Scans up to 100 running tasks and returns true if any task's base activity belongs to
		// this package. It is therefore true even when another app's task is on top.
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> rti_list = mActivityManager.getRunningTasks(100);
		String mPackageName = this.getPackageName();
		boolean isForeground = false;
		for (RunningTaskInfo runningTaskInfo : rti_list) {
			if (runningTaskInfo.baseActivity.getPackageName().equals(
					mPackageName)) {
				isForeground = true;
				break;
			}
		}
		return isForeground;
	}
	
    private boolean isTopTaskOwn() {

        boolean returnValue = false;

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single top task is checked, unlike isAppInForeground.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);

        if (list.size() > 0) {
            String pn = getPackageName();
            ActivityManager.RunningTaskInfo ti = (ActivityManager.RunningTaskInfo) list.get(0);
            if (ti.baseActivity.getPackageName().equals(pn)) {
                returnValue = true;
            }
        }

        return returnValue;
    }	

	private void stopPolling() {
		if (poller != null) {
			poller.stopPolling();
			poller = null;
		}
		pollListener = null;		
		lastMessageCounts = null;
		
		// The hide is posted so it runs on the Handler's thread. It does nothing if the overlay is
		// not showing.
		handler.post(hideRunnable);
	}

	private void showNewMessageCount() {
		// A total of zero or less never shows, so a drop to 0 only updates newMessageCount.
		if (newMessageCount <= 0) {
			return;
		}
		showNotificationView();
		Log2.logDebug("New Message Count:" + String.valueOf(newMessageCount));
	}

	final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			addNotificationView();
		}
	};
	
	final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            removeNotificationView();
        }
    };
    
	private void showNotificationView() {
		
		TextView tv = (TextView)notifyView.findViewById(AppResources.Id.newMessageCountText);
		// The text is set at once, but adding the view to the window waits for the posted
		// Runnable.
		tv.setText(getString(AppResources.StringIds.newMessageCountFormat, new Object[]{Integer.valueOf(newMessageCount)}));
		
		handler.post(showRunnable);

		// Each show starts a new Timer whose thread posts the hide after DISPLAY_DURATION. A
		// second show within 4000 ms only updates the text, because viewShown blocks the add, and
		// the first timer hides the overlay.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(hideRunnable);
			}
		}, DISPLAY_DURATION);

	}
	
	@Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

	public class NdNewMessageNotificationBinder extends Binder {
		public NdNewMessageNotification getService() {
			return NdNewMessageNotification.this;
		}
	}
	
	private void addNotificationView() {
		// viewShown keeps add and remove paired, so the view is never added twice or removed when
		// absent.
		if (viewShown) {
			return;
		}
		windowManager.addView(notifyView, layoutParams);
		viewShown = true;
	}

	private void removeNotificationView() {
		if (!viewShown) {
			return;
		}
		windowManager.removeView(notifyView);
		notifyView.invalidate();
		viewShown = false;
	}
}
