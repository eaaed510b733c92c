/*
 * Draws a row of five dots with one dot lit, and cycles the lit dot on a background thread. Every
 * 300 ms the thread posts the next index to a Handler. highlightBar runs on that Handler's thread,
 * lighting the dot at that index and turning off the one before it. start, pause and stop move
 * through the thread's state field: idle, running, paused and stopped. A Thread can be started
 * only once, so once the bar is stopped, start no longer does anything.
 */
package com.nd.commplatform.gc.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nd.commplatform.internal.request.AppResources;
import com.nd.commplatform.request.ScreenUtils;

public class LoadingBar extends LinearLayout {
	
	private ImageView[] bars;
	private BarHandler handler;
	private AnimThread animator;

	public LoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingBar(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		
		// Dots are 9 dp squares with 3 dp on each side, and weight 1 spreads any spare width
		// evenly among them.
		int hMargin = ScreenUtils.dpToPx(getContext(), 3);
		int size = ScreenUtils.dpToPx(getContext(), 9);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.weight = 1.0f;
		lp.setMargins(hMargin, 0, hMargin, 0);
		
		// The count of 5 matches the wrap to bars[4] in highlightBar and the frame reset at 5 in
		// run.
		bars = new ImageView[5];
		for (int i = 0; i < bars.length; i++) {
			bars[i] = createBar();
			addView(bars[i], lp);
		}
		
		initWorkers();
	}

	private void initWorkers() {
		handler = new BarHandler();
		animator = new AnimThread();
		
	}
	
	// Highlights the given bar and resets the previous one (wrapping around)
	private void highlightBar(int index) {
		bars[index].setBackgroundResource(AppResources.DrawableIds.loadingDotOn);
		// Index 0 turns off bar 4, the last one, so the cycle wraps 4 → 0 with no two dots lit.
		if (index == 0) {
			bars[4].setBackgroundResource(AppResources.DrawableIds.loadingDotOff);
		} else {
			bars[index - 1].setBackgroundResource(AppResources.DrawableIds.loadingDotOff);
		}
	}

	private ImageView createBar() {
		ImageView iv = new ImageView(getContext());
		iv.setBackgroundResource(AppResources.DrawableIds.loadingDotOff);
		return iv;
	}

	public void start() {
		// An idle thread is started for the first time; a paused thread is woken instead.
		if (animator.state == AnimThread.STATE_IDLE) {
			animator.start();
		} else if (animator.state == AnimThread.STATE_PAUSED) {
			animator.resumeAnimation();
		}
	}

	public void pause() {
		// This only sets the flag. The state becomes PAUSED when the thread reaches its next check
		// after the current sleep.
		if (animator.state == AnimThread.STATE_RUNNING) {
			animator.pauseAnimation();
		}
	}

	public void stop() {
		// Clearing running ends the loop once the current sleep finishes.
		if (animator.state == AnimThread.STATE_RUNNING) {
			animator.stopAnimation();
		} else if (animator.state == AnimThread.STATE_IDLE) {
			// The thread never ran, so it is only marked as stopped.
			animator.state = AnimThread.STATE_STOPPED;
		} else if (animator.state == AnimThread.STATE_PAUSED) {
			// Interrupting the thread wakes it from wait() with InterruptedException, which ends
			// run.
			animator.interrupt();
		}
	}

	public boolean isStop() {
		return animator.state == AnimThread.STATE_STOPPED;
	}
	
	
	/**
	 * Created in init, so it is bound to the Looper of the thread that builds the bar, and
	 * highlightBar runs there.
	 */
	class BarHandler extends Handler {

		private BarHandler() {}

		@Override
		public void handleMessage(Message msg) {
			LoadingBar.this.highlightBar(msg.what);
		}

	}

	class AnimThread extends Thread {
		private static final int FRAME_DELAY_MS = 300;
		
		/**
		 * Volatile because the animator thread writes it and the calling thread reads it in start,
		 * pause, stop and isStop.
		 */
		private volatile int state = STATE_IDLE;
		private static final int STATE_IDLE = 0;
		private static final int STATE_RUNNING = 1;
		private static final int STATE_PAUSED = 2;
		private static final int STATE_STOPPED = 3;

		private int frame;
		private boolean running;
		private boolean paused;
		
		public AnimThread() {
			
		}
		
		// Posts the next bar index every frame; blocks while paused until resumed
		@Override
		public void run() {
			frame = 0;
			running = true;
			paused = false;
			try {
				while (running) {
					Thread.sleep(FRAME_DELAY_MS);
					// wait() needs this monitor, and resumeAnimation calls notify() on the same
					// object.
					if (paused) synchronized (this) {
						state = STATE_PAUSED;
						wait();
					}
					// The message's what field carries the dot index.
					handler.obtainMessage(frame).sendToTarget();
					// For example, frame 4 becomes 5 here and is reset to 0, giving 0,1,2,3,4,0,…
					if (++frame == 5) {
						frame = 0;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public synchronized void start() {
			super.start();
			state = STATE_RUNNING;
		}
		
		public void pauseAnimation() {
			paused = true;
		}
		
		public synchronized void resumeAnimation() {
			state = STATE_RUNNING;
			paused = false;
			notify();
		}
		
		public synchronized void stopAnimation() {
			state = STATE_STOPPED;
			running = false;
		}
	}
}
