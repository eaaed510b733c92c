package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdNewAppCount;

/**
 * Feeds the platform panel's tips: polls the unread friend and system message counts, and asks
 * for the number of apps that are new since the last answer.
 */
public class NewAppTipManager {

	public interface NewAppListener {
		/**
		 * The unread friend message and system message counts.
		 */
		void onCountUpdated(int friendMessages, int systemMessages);

		/**
		 * Called only with a count above zero.
		 */
		void onNewItems(int count);
	}

	/**
	 * One minute, in milliseconds.
	 */
	private static final int POLL_INTERVAL = 60 * 1000;

	private Context context;
	private NewAppListener listener;
	private NewMsgCountPoller poller;
	private NdCallbackListener<int[]> countListener;
	private NdCallbackListener<NdNewAppCount> newAppListener;
	/**
	 * The server time of the last answer; the next request asks for apps newer than it.
	 */
	private String lastTime;

	/**
	 * Starts polling at once and asks for the new apps.
	 */
	public void start(Context context, NewAppListener listener) {
		this.context = context;
		this.listener = listener;
		countListener = new NdCallbackListener<int[]>() {
			@Override
			public void callback(int code, int[] counts) {
				// Both counts are needed: index 0 is friend messages, index 1 system messages; a
				// shorter array is dropped.
				if (code == 0 && counts != null && counts.length >= 2
						&& NewAppTipManager.this.listener != null) {
					NewAppTipManager.this.listener.onCountUpdated(counts[0], counts[1]);
				}
			}
		};
		poller = new NewMsgCountPoller(context, countListener);
		poller.startPolling(POLL_INTERVAL);
		requestNewApps();
	}

	/**
	 * Asks again for apps new since the last answer, e.g. after the tip was hidden.
	 */
	public void onResume() {
		// Only start sets context, so nothing is requested before start.
		if (context != null) {
			requestNewApps();
		}
	}

	private void requestNewApps() {
		// The old listener is destroyed so that an answer still on its way for an earlier request
		// is ignored; only the newest request moves lastTime.
		if (newAppListener != null) {
			newAppListener.destroy();
		}
		newAppListener = new NdCallbackListener<NdNewAppCount>() {
			@Override
			public void callback(int code, NdNewAppCount count) {
				if (isDestroy() || code != 0 || count == null) {
					return;
				}
				// An answer without an up-to time keeps the old marker, so the next request still
				// asks from the last known time.
				if (count.getUpToTime() != null) {
					lastTime = count.getUpToTime();
				}
				if (count.getCount() > 0 && listener != null) {
					listener.onNewItems(count.getCount());
				}
			}
		};
		// lastTime is null on the first request.
		new NewAppCountRequest().request(lastTime, context, newAppListener);
	}

	/**
	 * Stops polling; no listener is called afterwards.
	 */
	public void destroy() {
		if (poller != null) {
			poller.stopPolling();
			poller = null;
		}
		if (countListener != null) {
			countListener.destroy();
		}
		if (newAppListener != null) {
			newAppListener.destroy();
		}
		// Both inner listeners check this field, so clearing it stops the tips even for answers
		// already on their way.
		listener = null;
	}
}
