/*
 * Singleton Observable that loads a friend list on its own HandlerThread and announces it to
 * FriendListObservers. start tears down any previous run, then posts an UpdateTask that loads the
 * owner's list and begins a refresh tick every 60 seconds, which repeats while ServiceClient
 * reports online. The post methods queue single-friend edits to the same thread, behind the
 * UpdateTask. They need start to have run, since handler is created only there. Observers must be
 * added after start, because start removes all existing ones.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.Observable;

public final class FriendBgManager extends Observable {

	class UpdateTask implements Runnable {
		private Context context;
		private FriendListManager2 loader = new FriendListManager2();
		private String userKey;

		public UpdateTask(Context applicationContext, String userKey) {
			this.context = applicationContext.getApplicationContext();
			this.userKey = userKey;
			loader.setListener(new FriendListManager2.FriendListListener() {

				public void onFriendsLoaded(List<FriendSection> friends) {
					// Stored before it is announced, so an observer registering meanwhile gets it.
					FriendCache.getInstance().onFriendsChanged(friends);
					setChanged();
					notifyObservers(friends);
				}
			});
		}

		public void cancel() {
			context = null;
			loader.setListener(null);
			loader.release();
		}

		@Override
		public void run() {
			loader.startLoading(userKey);
			loader.fetchFriends(context);
			// The context is only needed for the initial fetch; later edit messages carry their
			// own application context.
			context = null;
			// The first refresh tick is scheduled only after the initial fetch returns on this
			// thread.
			scheduleRefresh();
		}

		public FriendListManager2 getLoader() {
			return loader;
		}
	}

	class BgHandler extends Handler {
		/**
		 * MSG_FIRST equals MSG_LOAD and is the lower bound of the codes stop removes; MSG_CLEAR is
		 * only that range's exclusive end.
		 */
		private static final int MSG_FIRST = 1;
		private static final int MSG_LOAD = 1;
		private static final int MSG_REMOVE = 2;
		private static final int MSG_UPDATE = 3;
		private static final int MSG_UPDATE_PAIR = 4;
		private static final int MSG_REFRESH = 5;
		private static final int MSG_CLEAR = 6;

		private static final int LOAD_TIMEOUT_MS = 60000;

		public BgHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			// Refresh ticks are handled even with no task. While online the check repeats every
			// LOAD_TIMEOUT_MS; once offline the manager stops.
			if (MSG_REFRESH == what) {
				if (shouldRefresh())
					scheduleRefresh();
				else
					stop();
				return;
			}

			// Edit messages need the current task's loader, so they are dropped when no task
			// exists.
			if (null == task)
				return;

			FriendListManager2 loader = task.getLoader();

			switch (what) {
			// Codes map to loader calls as written: 1 adds a friend, 2 refreshes one, 3 removes
			// one, 4 sets a comment; postUnload sends 2 and postRemove sends 3.
			case MSG_LOAD: {
				Object[] params = (Object[]) msg.obj;
				Context context = (Context) params[0];
				loader.addFriend((String) params[1], context);
				break;
			}
			case MSG_REMOVE: {
				Object[] params = (Object[]) msg.obj;
				Context context = (Context) params[0];
				loader.refreshFriend((String) params[1], context);
				break;
			}
			case MSG_UPDATE:
				loader.removeFriend((String) msg.obj);
				break;
			case MSG_UPDATE_PAIR:
				String[] pair = (String[]) msg.obj;
				loader.setComment(pair[0], pair[1]);
				break;
			default:
				break;
			}
		}
	}
	
	HandlerThread thread;
	BgHandler handler;
	UpdateTask task;
	
	private static FriendBgManager instance;

	private FriendBgManager() {
	}
	
	public static FriendBgManager getInstance() {
		if (instance == null)
			instance = new FriendBgManager();
		return instance;
	}

	public void start(Context context, String owner) {
		ensureThread();
		scheduleTask(context, owner);
	}

	private void scheduleTask(Context context, String userKey) {
		task = new UpdateTask(context, userKey);
		handler.post(task);
	}

	private void ensureThread() {
		// Starting always tears down the previous run, including its observers and the cache.
		stop();
		
		if (null == thread) {
			thread = new HandlerThread("FriendBgManager[thread]", 10);
			thread.start();
			// A new thread needs a new handler, since the old one is bound to the looper that stop
			// just quit.
			handler = null;
		}
		
		if (null == handler)
			handler = new BgHandler(thread.getLooper());
	}

	public void postLoad(Context context, String uin) {
		Message msg = handler.obtainMessage();
		msg.what = BgHandler.MSG_LOAD;
		// handleMessage unpacks this array by position: [0] application context, [1] uin.
		msg.obj = new Object[] {context.getApplicationContext(), uin};
		handler.sendMessage(msg);
	}

	public void postUnload(Context context, String uin) {
		Message msg = handler.obtainMessage();
		msg.what = BgHandler.MSG_REMOVE;
		msg.obj = new Object[] {context.getApplicationContext(), uin};
		handler.sendMessage(msg);
	}

	public void postRemove(String uin) {
		Message msg = handler.obtainMessage();
		msg.what = BgHandler.MSG_UPDATE;
		msg.obj = uin;
		handler.sendMessage(msg);
	}

	public void postUpdate(String uin, String name) {
		Message msg = handler.obtainMessage();
		msg.what = BgHandler.MSG_UPDATE_PAIR;
		msg.obj = new String[] {uin, name};
		handler.sendMessage(msg);
	}

	public void addListener(FriendListObserver l) {
		addObserver(l);
	}

	public void removeListener(FriendListObserver l) {
		deleteObserver(l);
	}

	public void stop() {
		// Also empties the shared FriendCache, so isLoaded is false until the next load fills it.
		FriendCache.getInstance().unregister();
		deleteObservers();
		
		if (null != task) {
			if (null != handler)
				handler.removeCallbacks(task);
			task.cancel();
			task = null;
		}
		
		if (null != handler) {
			// Removes codes 1 through 5 (i < MSG_CLEAR, which is 6): every edit message plus any
			// pending MSG_REFRESH tick.
			for (int i = BgHandler.MSG_FIRST; i < BgHandler.MSG_CLEAR; i++)
				handler.removeMessages(i);
		}
		
		if (null != thread) {
			thread.quit();
			thread = null;
		}
	}

	private boolean shouldRefresh() {
		return !ServiceClient.getInstance().isOffline();
	}

	private void scheduleRefresh() {
		if (null != handler)
			handler.sendEmptyMessageDelayed(BgHandler.MSG_REFRESH, BgHandler.LOAD_TIMEOUT_MS);
	}
}
