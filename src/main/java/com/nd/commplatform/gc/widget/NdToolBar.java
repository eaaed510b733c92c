/*
 * Runs a floating toolbar as three separate application windows: the draggable icon (this layout,
 * which holds the button), a button bar, and a tip label placed beside it. A DisplayState field
 * controls transitions. Tips and the bar open only from NORMAL, and ANIMATION blocks them. Tip
 * requests that arrive in other states wait in pendingMessages, and setState replays them when
 * state returns to NORMAL. Handlers drive the timed work: slide steps snap the icon to the nearest
 * edge, tips close after their duration, and the bar auto-opens and closes. One shared static
 * MessageInfoHandler polls message info for every live instance, keeping unread counts and the
 * last message in static fields and in preferences keyed by login uin.
 */
package com.nd.commplatform.gc.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.request.SdkConfig;
import com.nd.commplatform.request.MessageInfoEntry;
import com.nd.commplatform.request.Log2;
import com.nd.commplatform.request.Preferences;
import com.nd.commplatform.request.ScreenUtils;
import com.nd.commplatform.request.GameCenterLauncher2;
import com.nd.commplatform.request.ToolBarLayout;
import com.nd.commplatform.request.ToolBarButton;
import com.nd.commplatform.request.ToolBarLabel;
import com.nd.commplatform.request.ResourceIds;
import com.nd.commplatform.entry.FeedbackMenuList;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮工具条，可展开按键条并显示消息提示。
 */
public class NdToolBar extends LinearLayout {

	/**
	 * Used as a dp size for window heights through dpToPx, and unconverted in the vertical-centre
	 * calculation of initPosition.
	 */
	private static final int ICON_SIZE_DP = 48;

	/**
	 * Every toolbar built by create, until recycle removes it or clear drops the list; the poller
	 * updates all of them and uses the first one's context.
	 */
	private static Vector<NdToolBar> instances;

	/**
	 * Unread counts shared by all instances and shown in badge slots 0 (messages) and 2
	 * (feedback). They outlive a single recycle and are reset by clear, by a login change seen in
	 * onWindowVisibilityChanged, or by the notify broadcast.
	 */
	private static int unreadMessageCount = 0;
	private static int unreadFeedbackCount = 0;

	/**
	 * Last message info, stored as JSON per login uin; its remaining show count and interval
	 * decide whether startRefresh replays its summary as a tip.
	 */
	private static MessageInfoEntry messageInfo;

	/**
	 * Single shared poller; startRefresh creates it only when null, so only the first shown
	 * instance starts polling until clear resets it.
	 */
	private static MessageInfoHandler refreshHandler;
	/**
	 * Set by the first refresh callback; until then a tap on the icon asks the poller for another
	 * refresh.
	 */
	private static boolean infoLoaded = false;
	/**
	 * Uin seen at construction or at the last visibility check; a different current uin resets the
	 * counts and forces a refresh.
	 */
	private static String loginUin;

	/**
	 * NORMAL is idle; ANIMATION covers both edge-slide steps and bar or tip scale animations; TIP
	 * and BUTTON_BAR mean the label or bar is fully open.
	 */
	enum DisplayState {
		NORMAL, ANIMATION, TIP, BUTTON_BAR;
	}

	private WindowManager windowManager;
	private WindowManager.LayoutParams floatParams;
	private WindowManager.LayoutParams buttonBarParams;
	private WindowManager.LayoutParams tipParams;

	/**
	 * Gap between the icon and the screen edge; it stays 0 here, so the edge positions are x = 0
	 * or screen width minus button width.
	 */
	private int edgeMargin = 0;

	private ToolBarButton floatView;
	private ToolBarLabel tipView;
	private ToolBarLayout buttonBar;
	/**
	 * Cached top of the visible display frame, used to convert between raw touch y and window y;
	 * computed once per instance.
	 */
	private Integer statusBarTop;

	private DisplayState state;
	/**
	 * Tip requests that arrived outside NORMAL; setState releases one each time the state returns
	 * to NORMAL, so tips never overlap.
	 */
	private Queue<Message> pendingMessages = new ConcurrentLinkedQueue<Message>();

	private Handler slideHandler;
	private Handler tipHandler;
	private Handler buttonBarHandler;

	/**
	 * Order matters: initLayoutParams reads bar and label widths from the views built in
	 * initViews, and initPosition writes into floatParams, which must already exist.
	 */
	private NdToolBar(Context context, int place) {
		super(context);

		loginUin = NdCommplatform.getInstance().getLoginUin();
		initHandlers();
		initViews();
		initLayoutParams();
		setupViews();
		initPosition(place);

		registerNotifyReceiver();
	}

	/**
	 * A saved non-negative y wins over place, and only the saved side sets x. Otherwise place
	 * picks a position: 2 top-right, 3 left middle, 4 right middle, 5 bottom-left, 6 bottom-right,
	 * anything else top-left.
	 */
	private void initPosition(int place) {
		int y = Preferences.getInstance(getContext()).getInt(
				"pref_key_floating_view_y", -1);
		boolean left = Preferences.getInstance(getContext()).getBoolean(
				"pref_key_floating_view_is_left", true);
		if (y >= 0) {
			floatParams.y = y;
			if (left) {
				floatParams.x = edgeMargin;
			} else {
				floatParams.x = ScreenUtils.getScreenWidth(getContext())
						- edgeMargin - floatView.getButtonWidth();
			}
		} else {
			switch (place) {
			case 2:
				floatParams.x = ScreenUtils.getScreenWidth(getContext())
						- edgeMargin - floatView.getButtonWidth();
				floatParams.y = 0;
				break;
			case 3:
				floatParams.x = edgeMargin;
				// Vertical centre; for example, a screen height of 1280 gives (1280 - 48) / 2 =
				// 616.
				floatParams.y = (ScreenUtils.getScreenHeight(getContext()) - ICON_SIZE_DP) / 2;
				break;
			case 4:
				floatParams.x = ScreenUtils.getScreenWidth(getContext())
						- edgeMargin - floatView.getButtonWidth();
				floatParams.y = (ScreenUtils.getScreenHeight(getContext()) - ICON_SIZE_DP) / 2;
				break;
			case 5:
				floatParams.x = edgeMargin;
				// Uses the full screen height as y to put the icon at the bottom.
				floatParams.y = ScreenUtils.getScreenHeight(getContext());
				break;
			case 6:
				floatParams.x = ScreenUtils.getScreenWidth(getContext())
						- edgeMargin - floatView.getButtonWidth();
				floatParams.y = ScreenUtils.getScreenHeight(getContext());
				break;
			default:
				floatParams.x = edgeMargin;
				floatParams.y = 0;
				break;
			}
		}
	}

	/**
	 * Each call builds a new toolbar and adds it to the shared list; callers then call show to
	 * attach its windows and recycle to detach it.
	 */
	public static synchronized NdToolBar create(Context context, int place) {
		NdToolBar toolBar = new NdToolBar(context, place);
		if (null == instances) {
			instances = new Vector<NdToolBar>();
		}
		instances.add(toolBar);
		return toolBar;
	}

	/**
	 * Adds all three windows, then slides the icon to its nearest edge unless the bar or tip is
	 * already open; startRefresh does nothing if polling already runs.
	 */
	public synchronized void show() {
		addViews();
		if ((state != DisplayState.BUTTON_BAR) && (state != DisplayState.TIP)) {
			startSlide();
		}
		startRefresh();
	}

	/**
	 * Each window is removed in its own try block, so one failed removal, for example of a window
	 * never added, does not stop the others. The bar and tip are set GONE unless they are the open
	 * state, so a later show keeps an open one visible.
	 */
	public synchronized void hide() {
		try {
			windowManager.removeView(this);
		} catch (Exception e) {
			Log2.warnThrowable(e);
		}
		try {
			if ((state != DisplayState.BUTTON_BAR) && (buttonBar != null)) {
				buttonBar.setVisibility(View.GONE);
			}
			windowManager.removeView(buttonBar);
		} catch (Exception e) {
			Log2.warnThrowable(e);
		}
		try {
			if ((state != DisplayState.TIP) && (tipView != null)) {
				tipView.setVisibility(View.GONE);
			}
			windowManager.removeView(tipView);
		} catch (Exception e) {
			Log2.warnThrowable(e);
		}
	}

	/**
	 * Detaches the windows and drops the bar and tip views, after which hideTip returns early and
	 * count updates skip the badges. It also stops receiving notify broadcasts and leaves the
	 * shared list; the shared counts and the poller stay.
	 */
	public void recycle() {
		hide();
		buttonBar = null;
		tipView = null;

		unregisterNotifyReceiver();
		if (null != instances) {
			instances.remove(this);
		}
	}

	/**
	 * Resets all static state: unregisters every instance's receiver, drops the list, zeroes the
	 * counts and stops the poller so the next startRefresh builds a fresh one. It removes no
	 * windows.
	 */
	public static void clear() {
		if (null != instances) {
			for (NdToolBar instance : instances) {
				if (null != instance) {
					instance.unregisterNotifyReceiver();
				}
			}
			instances.clear();
			instances = null;
		}
		unreadMessageCount = 0;
		unreadFeedbackCount = 0;
		if (null != refreshHandler) {
			// The periodic refresh is posted as a what-0 message, so this cancels it.
			if (refreshHandler.hasMessages(0)) {
				refreshHandler.removeMessages(0);
			}
			refreshHandler = null;
		}
		infoLoaded = false;
		messageInfo = null;
	}

	private void initHandlers() {
		slideHandler = new SlideHandler(this);
		tipHandler = new TipHandler(this);
		buttonBarHandler = new ButtonBarHandler(this);
	}

	/**
	 * Bar and label are built for the current orientation; the bar is given this toolbar itself.
	 */
	private void initViews() {
		floatView = new ToolBarButton(getContext());
		buttonBar = new ToolBarLayout(this, getResources()
				.getConfiguration().orientation);
		tipView = new ToolBarLabel(getContext(), getResources()
				.getConfiguration().orientation);
	}

	/**
	 * All three windows share one setup: application level, transparent, and anchored top-left so
	 * x and y are absolute offsets. Not touch-modal, so touches outside a window pass to what lies
	 * behind it.
	 */
	private void initLayoutParams() {
		windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

		floatParams = new WindowManager.LayoutParams();
		floatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		floatParams.format = PixelFormat.TRANSPARENT;
		// 防止点击时截获不是自身区域点击事件
		floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		floatParams.gravity = Gravity.TOP | Gravity.LEFT;
		floatParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		floatParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		buttonBarParams = new WindowManager.LayoutParams();
		buttonBarParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		buttonBarParams.format = PixelFormat.TRANSPARENT;
		// 防止点击时截获不是自身区域点击事件
		buttonBarParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		buttonBarParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Widths come from content so the bar and label can sit exactly beside the icon; the
		// height matches the icon size.
		buttonBarParams.width = buttonBar.getContentWidth();
		buttonBarParams.height = ScreenUtils.dpToPx(getContext(), ICON_SIZE_DP);

		tipParams = new WindowManager.LayoutParams();
		tipParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		tipParams.format = PixelFormat.TRANSPARENT;
		// 防止点击时截获不是自身区域点击事件
		tipParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		tipParams.gravity = Gravity.TOP | Gravity.LEFT;
		tipParams.width = tipView.getLabelWidth();
		tipParams.height = ScreenUtils.dpToPx(getContext(), ICON_SIZE_DP);
	}

	private void setupViews() {

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);

		floatView.setOnTouchListener(new ToolBarTouchListener());
		floatView.setBackgroundColor(Color.TRANSPARENT);
		floatView.setPadding(0, 0, 0, 0);
		floatView.setLayoutParams(layoutParams);

		buttonBar.setVisibility(View.GONE);
		tipView.setVisibility(View.GONE);

		tipView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tag 1 is a message tip: a tap marks messages read, closes the tip without
				// animation, opens the message center and clears the saved message JSON for the
				// current uin. Other tags just close the tip with animation.
				switch (tipView.getLabelTag()) {
				case 1:
					SdkConfig.markMessagesRead(getContext(),
							new NdCallbackListener<Void>() {

								public void callback(int note, Void data) {
								}
							});
					hideTip(false);
					GameCenterLauncher2.openMessageCenter(getContext());
					String loginUin = NdCommplatform.getInstance().getLoginUin();
					Preferences.getInstance(getContext()).putString(
							"pref_key_message_info_json_string"
									+ (null == loginUin ? "" : loginUin), null);
					break;
				default:
					hideTip(true);
				}
			}
		});
		// Starting in NORMAL lets the first tip or bar request proceed.
		setState(DisplayState.NORMAL);
		addView(floatView);
	}

	/**
	 * Guarded by the shared handler, so only the first call after clear picks the opening action.
	 * Before the first-shown flag is set, it just opens the bar after a delay, and the bar handler
	 * then sets the flag. Afterwards it replays a stored message, else the next operation tip,
	 * else opens the bar. It then asks for an immediate refresh.
	 */
	private synchronized void startRefresh() {
		if (null != refreshHandler) {
			return;
		}
		refreshHandler = new MessageInfoHandler();

		/* 在这里启动消息提示 */
		if (isFirstShown()) {
			loadMessageInfo(getContext());
			if ((null != messageInfo) && (messageInfo.getShowTimes() > 0)) {
				/*
				 * 有消息提示
				 */
				enqueueTip(messageInfo.getMsgSummary(),
						messageInfo.getShowInterval(),
						1);
				// Each replay uses up one show; for example, showTimes 2 lets the stored summary
				// appear on two separate startRefresh runs, and the decrement is saved at once.
				messageInfo.setShowTimes(messageInfo.getShowTimes() - 1);
				saveMessageInfo(getContext());
			} else {
				/*
				 * 没有消息提示。使用操作提示即可。
				 */
				String operationTip = nextTipText();
				if (null != operationTip) {
					enqueueTip(operationTip,
							TipHandler.DEFAULT_TIP_DURATION_S,
							2);
				} else {
					/*
					 * 没有操作提示时直接打开按键条。
					 */
					buttonBarHandler.sendEmptyMessageDelayed(
							ButtonBarHandler.MSG_SHOW_BUTTON_BAR,
							ButtonBarHandler.SHOW_DELAY_MS);
				}
			}
		} else {
			buttonBarHandler.sendEmptyMessageDelayed(
					ButtonBarHandler.MSG_SHOW_BUTTON_BAR,
					ButtonBarHandler.SHOW_DELAY_MS);
		}

		// obj true lets this first refresh show a newly found message as a tip; later periodic
		// refreshes pass false.
		Message newMessage = new Message();
		newMessage.obj = true;
		refreshHandler.sendMessage(newMessage);
	}

	/**
	 * Left when x is in the left half; for example, width 720 with x 360 still counts as left. A
	 * width of 0 or less counts as left.
	 */
	private boolean isOnLeftSide() {
		int screenWidth = ScreenUtils.getScreenWidth(getContext());
		if ((screenWidth <= 0) || (floatParams.x <= (screenWidth / 2))) {
			return true;
		}
		return false;
	}

	/**
	 * True once markFirstShown has stored the flag, which happens after the bar has auto-opened
	 * once.
	 */
	private boolean isFirstShown() {
		return Preferences.getInstance(getContext()).getBoolean(
				"pref_key_floating_toolbar_is_showed", false);
	}

	private void markFirstShown() {
		Preferences.getInstance(getContext()).putBoolean(
				"pref_key_floating_toolbar_is_showed", true);
	}

	/**
	 * Steps through the operation tips once across runs. The stored index advances on each use,
	 * and once it reaches the array length null is returned from then on; for example, with 3
	 * tips, indices 0, 1 and 2 are shown and then none.
	 */
	private String nextTipText() {
		String tip = null;
		int index = Preferences.getInstance(getContext()).getInt(
				"pref_key_operation_tips_index", 0);
		String[] tips = getResources().getStringArray(
				ResourceIds.ArrayIds.operationTips);
		if ((null != tips) && (tips.length > index)) {
			tip = tips[index];
			Preferences.getInstance(getContext()).putInt(
					"pref_key_operation_tips_index", (index + 1));
		}
		return tip;
	}

	/**
	 * Reads the visible frame top from the icon's root view on first use and keeps it for this
	 * instance.
	 */
	private int getStatusBarTop() {
		if (null == statusBarTop) {
			View root = floatView.getRootView();
			Rect r = new Rect();
			root.getWindowVisibleDisplayFrame(r);
			statusBarTop = r.top;
		}

		return (null == statusBarTop ? 0 : statusBarTop);
	}

	/**
	 * Takes raw screen coordinates. x is clamped between the margin and screen width minus button
	 * width, and y is shifted up by the status bar top to get a window y; for example, raw y 300
	 * with a 50 px bar gives window y 250.
	 */
	private void moveTo(int x, int y) {
		if (x <= edgeMargin) {
			x = edgeMargin;
		}
		int newX = ScreenUtils.getScreenWidth(getContext()) - edgeMargin
				- floatView.getButtonWidth();
		if (x >= newX) {
			x = newX;
		}
		floatParams.x = x;
		floatParams.y = y - getStatusBarTop();

		try {
			windowManager.updateViewLayout(this,
					floatParams); // 更新窗体位置
		} catch (Exception e) {
			Log2.errorThrowable(e);
		}
	}

	/**
	 * Scales only horizontally, pivoting on the icon side (x 0 on the left, 1 on the right) so the
	 * bar or tip grows away from the icon. Opening overshoots and closing anticipates; both last
	 * 200 ms.
	 */
	private synchronized Animation createSlideAnimation(boolean reversed,
			boolean onLeftSide) {
		float fromX = 0, toX = 1;
		Interpolator interpolator;

		if (reversed) {
			fromX = 1;
			toX = 0;
			interpolator = new AnticipateInterpolator();
		} else {
			fromX = 0;
			toX = 1;
			interpolator = new OvershootInterpolator();
		}

		float pivot = 0;
		if (onLeftSide) {
			pivot = 0;
		} else {
			pivot = 1;
		}
		Animation animation = new ScaleAnimation(fromX, toX, 1, 1,
				Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(200);
		animation.setInterpolator(interpolator);

		return animation;
	}

	/**
	 * Starts the snap-to-edge loop: arg1 1 heads left and -1 right, arg2 is the 10 ms step delay,
	 * and what counts steps from 0.
	 */
	private void startSlide() {
		int dir = isOnLeftSide() ? 1 : -1;
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = dir;
		msg.arg2 = 10;
		slideHandler.sendMessage(msg);
		// The first step is only queued, so state is already ANIMATION when it runs, and bar or
		// tip requests wait until the slide ends.
		setState(DisplayState.ANIMATION);
	}

	/*
	 * 打开按键条
	 */
	private synchronized void showButtonBar() {
		// Opens only from NORMAL. The icon is pinned to its side's edge and the bar placed right
		// beside it, after the button on the left or before it by the bar's width on the right, at
		// the same y. State is ANIMATION until the scale ends, then BUTTON_BAR.
		if (state != DisplayState.NORMAL) {
			return;
		}

		boolean left = isOnLeftSide();
		floatView.setState(ToolBarButton.ButtonState.BACK, left);
		if (left) {
			buttonBar.setBackgroundResource(ResourceIds.DrawableIds.barBackgroundLeft);
			floatParams.x = edgeMargin;
			buttonBarParams.x = floatParams.x + floatView.getButtonWidth();
		} else {
			buttonBar.setBackgroundResource(ResourceIds.DrawableIds.barBackgroundRight);
			floatParams.x = ScreenUtils.getScreenWidth(getContext())
					- edgeMargin - floatView.getButtonWidth();
			// For example, screen 720, button 96 and bar 400 give icon x 624 and bar x 224.
			buttonBarParams.x = floatParams.x - buttonBar.getContentWidth();
		}
		buttonBarParams.y = floatParams.y;
		try {
			windowManager.updateViewLayout(this,
					floatParams); // 更新窗体位置
			windowManager.updateViewLayout(buttonBar,
					buttonBarParams);
		} catch (Exception e) {
			Log2.errorThrowable(e);
		}

		Animation slideAnimation = createSlideAnimation(false, left);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				/* UNUSED */
			}

			public void onAnimationRepeat(Animation animation) {
				/* UNUSED */
			}

			public void onAnimationEnd(Animation animation) {
				setState(DisplayState.BUTTON_BAR);
			}
		});
		setState(DisplayState.ANIMATION);
		buttonBar.startAnimation(slideAnimation);
		buttonBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing unless the bar is fully open, so calls during its opening animation are
	 * dropped. Either path ends in NORMAL, which releases one queued tip, resets the icon and
	 * slides it back to the edge.
	 */
	public synchronized void hideButtonBar(boolean isSmooth) {
		if (state != DisplayState.BUTTON_BAR) {
			return;
		}

		if (isSmooth) {
			Animation slideAnimation = createSlideAnimation(true,
					isOnLeftSide());
			slideAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					/* UNUSED */
				}

				public void onAnimationRepeat(Animation animation) {
					/* UNUSED */
				}

				public void onAnimationEnd(Animation animation) {
					buttonBar.setVisibility(View.GONE);
					setState(DisplayState.NORMAL);
					floatView.setState(ToolBarButton.ButtonState.NORMAL,
							isOnLeftSide());
					startSlide();
				}
			});
			setState(DisplayState.ANIMATION);
			buttonBar.startAnimation(slideAnimation);
		} else {
			buttonBar.setVisibility(View.GONE);
			setState(DisplayState.NORMAL);
			floatView.setState(ToolBarButton.ButtonState.NORMAL,
					isOnLeftSide());
			startSlide();
		}
	}

	/**
	 * Same placement as showButtonBar, but only the label window is updated, not the icon's. Text
	 * and tag are set as the label becomes visible, and state becomes TIP when the scale ends.
	 */
	private synchronized void showTip(String text, int tag) {
		if (state != DisplayState.NORMAL) {
			return;
		}

		boolean left = isOnLeftSide();
		floatView.setState(ToolBarButton.ButtonState.TIP, left);
		if (left) {
			tipView.setBackgroundResource(ResourceIds.DrawableIds.barBackgroundLeft);
			floatParams.x = edgeMargin;
			tipParams.x = floatParams.x + floatView.getButtonWidth();
		} else {
			tipView.setBackgroundResource(ResourceIds.DrawableIds.barBackgroundRight);
			floatParams.x = ScreenUtils.getScreenWidth(getContext())
					- edgeMargin - floatView.getButtonWidth();
			tipParams.x = floatParams.x - tipView.getLabelWidth();
		}
		tipParams.y = floatParams.y;
		try {
			windowManager.updateViewLayout(tipView,
					tipParams);
		} catch (Exception e) {
			Log2.errorThrowable(e);
		}

		Animation slideAnimation = createSlideAnimation(false, left);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// UNUSED
			}

			public void onAnimationRepeat(Animation animation) {
				// UNUSED
			}

			public void onAnimationEnd(Animation animation) {
				setState(DisplayState.TIP);
			}
		});
		setState(DisplayState.ANIMATION);
		tipView.setVisibility(View.VISIBLE);
		tipView.setText(text, tag);
		tipView.startAnimation(slideAnimation);
	}

	/**
	 * Skipped unless the tip is fully open and the label still exists, since recycle nulls it.
	 * Closing resets the icon, returns to NORMAL and slides back, as hideButtonBar does.
	 */
	private synchronized void hideTip(boolean animated) {
		if ((state != DisplayState.TIP) || (tipView == null)) {
			return;
		}

		if (animated) {
			Animation slideAnimation = createSlideAnimation(true,
					isOnLeftSide());
			slideAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					/* UNUSED */
				}

				public void onAnimationRepeat(Animation animation) {
					/* UNUSED */
				}

				public void onAnimationEnd(Animation animation) {
					tipView.setVisibility(View.GONE);
					setState(DisplayState.NORMAL);
					floatView.setState(ToolBarButton.ButtonState.NORMAL,
							isOnLeftSide());
					startSlide();
				}
			});
			setState(DisplayState.ANIMATION);
			tipView.startAnimation(slideAnimation);
		} else {
			tipView.setVisibility(View.GONE);
			setState(DisplayState.NORMAL);
			floatView.setState(ToolBarButton.ButtonState.NORMAL,
					isOnLeftSide());
			startSlide();
		}
	}

	/**
	 * Stores the shared count, writes it to badge slot 0 and shows the bar's badge total on the
	 * icon. Without views only the static count changes, and onWindowVisibilityChanged applies it
	 * later.
	 */
	private void updateMessageCount(int messageCount) {
		unreadMessageCount = messageCount;
		if ((buttonBar != null) && (floatView != null)) {
			buttonBar
					.setBadgeCount(0, messageCount);
			floatView.setBadgeNumber(buttonBar.getBadgeTotal());
		}
	}

	/**
	 * Same as updateMessageCount, for badge slot 2.
	 */
	private void updateFeedbackCount(int feedbackCount) {
		unreadFeedbackCount = feedbackCount;
		if ((buttonBar != null) && (floatView != null)) {
			buttonBar
					.setBadgeCount(2, feedbackCount);
			floatView.setBadgeNumber(buttonBar.getBadgeTotal());
		}
	}

	/**
	 * 确保Tip不会发生叠加。
	 */
	private void enqueueTip(String tipText, int duration, int type) {
		// Packs the text, the duration in seconds and the tag into a show message. In NORMAL it is
		// posted after 1 s; otherwise a copy waits in the queue for setState.
		Message msg = new Message();
		msg.what = TipHandler.MSG_SHOW_TIP;
		msg.obj = tipText;
		msg.arg1 = duration;
		msg.arg2 = type;
		if (state == DisplayState.NORMAL) {
			tipHandler.sendMessageDelayed(msg, TipHandler.TIP_DELAY_MS);
		} else {
			Message msg1 = new Message();
			msg1.copyFrom(msg);
			pendingMessages.offer(msg1);
		}
	}

	/**
	 * Each move to NORMAL releases at most one queued tip, delayed 1 s; if the state is not NORMAL
	 * when it fires, TipHandler queues it again.
	 */
	private synchronized void setState(DisplayState newState) {
		state = newState;
		if (state == DisplayState.NORMAL) {
			if (!pendingMessages.isEmpty()) {
				Message msg = pendingMessages.poll();
				if (null != msg) {
					tipHandler.sendMessageDelayed(msg, TipHandler.TIP_DELAY_MS);
				}
			}
		}
	}

	/**
	 * The bar width is read again before adding. All adds share one try block, so if one throws,
	 * for example because that window is already attached, the remaining adds are skipped.
	 */
	private void addViews() {
		try {
			buttonBarParams.width = buttonBar.getContentWidth();
			windowManager.addView(buttonBar,
					buttonBarParams);
			windowManager.addView(tipView, tipParams);
			windowManager.addView(NdToolBar.this, floatParams);
		} catch (Exception e) {
			Log2.warnThrowable(e);
		}
	}

	/**
	 * A tap before any refresh has completed asks the poller for one, with tips allowed. Then it
	 * toggles: NORMAL opens the bar, and an open bar or tip closes with animation. During
	 * ANIMATION the tap changes nothing.
	 */
	private void onToolBarTap() {
		if (!infoLoaded && (null != refreshHandler)) {
			Message message = new Message();
			message.obj = true;
			refreshHandler.sendMessage(message);
		}
		if (state == DisplayState.NORMAL) {
			showButtonBar();
		} else if (state == DisplayState.BUTTON_BAR) {
			hideButtonBar(true);
		} else if (state == DisplayState.TIP) {
			hideTip(true);
		}
	}

	/**
	 * Reads the JSON stored for the current uin (a null uin uses the bare key) into the static
	 * messageInfo. A missing or empty string, or a parse failure, leaves messageInfo as it was.
	 */
	private static void loadMessageInfo(Context context) {
		String uin = NdCommplatform.getInstance().getLoginUin();
		String jsonString = Preferences.getInstance(context).getString(
				"pref_key_message_info_json_string"
						+ (null == uin ? "" : uin), null);
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject json = new JSONObject(jsonString);
				messageInfo = new MessageInfoEntry(json);
			} catch (JSONException e) {
				Log2.errorThrowable(e);
			}
		}
	}

	/**
	 * Writes messageInfo back under the same per-uin key; nothing is written while it is null.
	 */
	private static void saveMessageInfo(Context context) {
		if (null != messageInfo) {
			String uin = NdCommplatform.getInstance().getLoginUin();
			Preferences.getInstance(context).putString(
					"pref_key_message_info_json_string"
							+ (null == uin ? "" : uin),
					messageInfo.toJsonString());
		}
	}

	/**
	 * Tells taps from drags: a move of more than 10 px on either axis from the raw down point
	 * makes the gesture a drag. A drag moves the icon only in NORMAL; on release the new y and
	 * side are saved for initPosition and the icon slides to the edge.
	 */
	class ToolBarTouchListener implements OnTouchListener {
		private float[] downPosition = { 0, 0 };
		private int[] rawDownPosition = { 0, 0 };
		private int[] windowDownPosition = { 0, 0 };
		private boolean isClick = true;

		private ToolBarTouchListener() {
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Window position converted back to raw coordinates so it can be passed to moveTo
				// again.
				windowDownPosition[0] = floatParams.x;
				windowDownPosition[1] = floatParams.y + getStatusBarTop();
				if (state == DisplayState.NORMAL) {
					floatView.setState(ToolBarButton.ButtonState.TOUCH,
							isOnLeftSide());
					// Re-applies the current position while the button shows its TOUCH look;
					// moveTo also clamps x.
					moveTo(windowDownPosition[0], windowDownPosition[1]); // 更改显示位置
				}
				downPosition[0] = event.getX();
				downPosition[1] = event.getY();
				rawDownPosition[0] = (int) event.getRawX();
				rawDownPosition[1] = (int) event.getRawY();
				isClick = true;
				break;
			case MotionEvent.ACTION_UP:
				if (isClick) {
					moveTo(windowDownPosition[0], windowDownPosition[1]); // 恢复显示位置
					onToolBarTap();
				} else {
					if (state == DisplayState.NORMAL) {
						floatView.setState(ToolBarButton.ButtonState.NORMAL,
								isOnLeftSide());
						// Subtracting the touch offset inside the icon keeps the grabbed point
						// under the finger; for example, raw x 400 with a touch at x 30 gives
						// window x 370.
						moveTo((int) (event.getRawX() - downPosition[0]),
								(int) (event.getRawY() - downPosition[1])); // 移动到新的位置
						// The saved y is the window y after moveTo, the form that initPosition
						// restores.
						Preferences.getInstance(getContext()).putInt(
								"pref_key_floating_view_y", floatParams.y);
						Preferences.getInstance(getContext()).putBoolean(
								"pref_key_floating_view_is_left",
								isOnLeftSide());
						startSlide();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// 判断不是点击事件
				if (isClick
						&& ((Math.abs(event.getRawX() - rawDownPosition[0]) > 10) || (Math
								.abs(event.getRawY() - rawDownPosition[1]) > 10))) {
					isClick = false;
				}
				if (!isClick && (state == DisplayState.NORMAL)) {
					moveTo((int) (event.getRawX() - downPosition[0]),
							(int) (event.getRawY() - downPosition[1])); // 移动到新的位置
				}
				break;
			}
			// Consuming every event keeps the down, move and up sequence coming to this listener.
			return true; // 表示已消费事件
		}

	}

	/**
	 * Only a successful response with new items sets the feedback count to 1; this path never
	 * lowers it.
	 */
	private void requestFeedbackMenu() {
		NdCommplatform.getInstance().getFeedbackMenu(getContext(),
				new NdCallbackListener<FeedbackMenuList>() {
					public void callback(int note, FeedbackMenuList feedback) {
						if (note == 0) {
							if (feedback.isHasNew()) {
								updateFeedbackCount(1);
							}
						}
					}
				});
	}

	/**
	 * Created lazily and set back to null on unregister, so a later register builds a new one.
	 */
	private BroadcastReceiver notifyReceiver;

	/**
	 * Called from the constructor, so each instance registers its own receiver for the toolbar
	 * notify action with its own context.
	 */
	private synchronized void registerNotifyReceiver() {
		if (notifyReceiver == null) {
			notifyReceiver = new ToolBarNotifyReceiver();
		}
		if (getContext() != null) {
			getContext().registerReceiver(notifyReceiver,
					new IntentFilter("com.nd.commplatform.util.action.toolbarnotify"));
		}
	}

	/**
	 * An unregister failure, for example for a receiver already removed, is logged and the field
	 * is still cleared.
	 */
	private synchronized void unregisterNotifyReceiver() {
		boolean unreg = (notifyReceiver != null) & (getContext() != null);
		if (unreg) {
			try {
				getContext().unregisterReceiver(notifyReceiver);
			} catch (Exception e) {
				Log2.errorThrowable(e);
			}
			notifyReceiver = null;
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			String currentUin = NdCommplatform.getInstance().getLoginUin();
			/* 登录账号变化时重置计数并重新获取消息 */
			if (currentUin != null && !currentUin.equals(loginUin)) {
				unreadMessageCount = 0;
				unreadFeedbackCount = 0;
				if (refreshHandler != null) {
					if (refreshHandler.hasMessages(0)) {
						refreshHandler.removeMessages(0);
						// refreshing is cleared only when a pending poll was cancelled; if a
						// request is still in flight, the message sent next is dropped by the
						// refreshing check.
						refreshHandler.refreshing = false;
					}
					Message newMessage = new Message();
					newMessage.obj = false;
					refreshHandler.sendMessage(newMessage);
				}
				requestFeedbackMenu();
				loginUin = currentUin;
			}
			if ((buttonBar != null) && (floatView != null)) {
				buttonBar.setBadgeCount(0, unreadMessageCount);
				buttonBar.setBadgeCount(2, unreadFeedbackCount);
				floatView.setBadgeNumber(buttonBar.getBadgeTotal());
			}
		}
	}

	/**
	 * Each step moves the icon a quarter of the remaining distance to its target edge, with a
	 * minimum of one pixel. It stops at the edge with the WELT look, or after more than 100 steps.
	 * The toolbar is held weakly, so queued steps do not keep a discarded one alive.
	 */
	static class SlideHandler extends Handler {
		private final WeakReference<NdToolBar> barRef;

		public SlideHandler(NdToolBar bar) {
			barRef = new WeakReference<NdToolBar>(bar);
		}

		@Override
		public void handleMessage(Message msg) {
			NdToolBar bar = barRef.get();
			if (null == bar) {
				return;
			}
			try {
				// Step cap: once what passes 100, state returns to NORMAL even if the edge was not
				// reached.
				if (msg.what > 100) {
					bar.setState(DisplayState.NORMAL);
					return;
				}

				int moveTo = 0;
				int SW = ScreenUtils.getScreenWidth(bar.getContext())
						- bar.edgeMargin - bar.floatView.getButtonWidth();
				if (msg.arg1 > 0) {
					// For example, x 200 moves by -50 to 150, then by -37 to 113. Near 0 the
					// quotient becomes 0 and the -1 floor finishes the slide.
					moveTo = (0 - bar.floatParams.x) / 4;
					if (moveTo == 0)
						moveTo = -1;
				} else {
					// For example, SW 624 with x 400 moves by 56 to 456; near SW the floor of 1
					// takes over.
					moveTo = (SW - bar.floatParams.x) / 4;
					if (moveTo == 0)
						moveTo = 1;
				}

				bar.floatParams.x += moveTo;
				if (bar.floatParams.x <= bar.edgeMargin) {

					bar.floatParams.x = bar.edgeMargin;
					bar.windowManager.updateViewLayout(
							bar, bar.floatParams);
					bar.setState(DisplayState.NORMAL);
					bar.floatView.setState(
							ToolBarButton.ButtonState.WELT, true);
				} else if (bar.floatParams.x >= SW) {
					bar.floatParams.x = SW;
					bar.windowManager.updateViewLayout(
							bar, bar.floatParams);
					bar.setState(DisplayState.NORMAL);
					bar.floatView.setState(
							ToolBarButton.ButtonState.WELT, false);
				} else {
					bar.windowManager.updateViewLayout(
							bar, bar.floatParams);
					// what counts the steps. A new message carries it, the direction and the delay
					// forward, because the message being handled cannot be sent again.
					msg.what += 1;
					Message mgs = new Message();
					mgs.copyFrom(msg);
					bar.slideHandler.sendMessageDelayed(mgs, msg.arg2);
				}
			} catch (Exception e) {
				Log2.errorThrowable(e);
			}
		}
	}

	/**
	 * Shows a tip only from NORMAL and schedules its hide after arg1 seconds, or 3 when arg1 is
	 * not positive; in other states the request goes back to the queue.
	 */
	static class TipHandler extends Handler {
		private final WeakReference<NdToolBar> barRef;

		public static final int MSG_SHOW_TIP = 0;
		public static final int MSG_HIDE_TIP = 1;
		public static final long TIP_DELAY_MS = 1000;
		private static final int DEFAULT_TIP_DURATION_S = 3;

		public TipHandler(NdToolBar bar) {
			barRef = new WeakReference<NdToolBar>(bar);
		}

		@Override
		public void handleMessage(Message msg) {
			NdToolBar bar = barRef.get();
			if (null == bar) {
				return;
			}
			switch (msg.what) {
			case MSG_SHOW_TIP:
				if (bar.state == DisplayState.NORMAL) {
					bar.showTip((String) msg.obj, msg.arg2);
					if (msg.arg1 <= 0) {
						msg.arg1 = DEFAULT_TIP_DURATION_S;
					}
					// The hide message carries only what, so it closes whichever tip is open when
					// it fires; hideTip ignores it unless state is TIP.
					this.sendEmptyMessageDelayed(MSG_HIDE_TIP,
							(msg.arg1 * 1000));
				} else {
					Message msg1 = new Message();
					msg1.copyFrom(msg);
					bar.pendingMessages.offer(msg1);
				}
				break;
			case MSG_HIDE_TIP:
				if (bar != null) {
					bar.hideTip(true);
				}
				break;
			}
		}
	}

	/**
	 * Auto-open path: in NORMAL it opens the bar, schedules its close 3 s later and sets the
	 * first-shown flag. In other states the open request is dropped, not queued.
	 */
	static class ButtonBarHandler extends Handler {
		private final WeakReference<NdToolBar> barRef;

		public static final int MSG_SHOW_BUTTON_BAR = 0;
		public static final int MSG_HIDE_BUTTON_BAR = 1;

		public static final long AUTO_HIDE_DELAY_MS = 3000; // 自动隐藏按键条延时。
		public static final long SHOW_DELAY_MS = 1000; // 打开按键条延时。

		public ButtonBarHandler(NdToolBar bar) {
			barRef = new WeakReference<NdToolBar>(bar);
		}

		@Override
		public void handleMessage(Message msg) {
			NdToolBar bar = barRef.get();
			if (null == bar) {
				return;
			}
			switch (msg.what) {
			case MSG_SHOW_BUTTON_BAR:
				if (bar.state == DisplayState.NORMAL) {
					bar.showButtonBar();
					this.sendEmptyMessageDelayed(MSG_HIDE_BUTTON_BAR,
							AUTO_HIDE_DELAY_MS);
					bar.markFirstShown();
				}
				break;
			case MSG_HIDE_BUTTON_BAR:
				if (bar != null) {
					bar.hideButtonBar(true);
				}
				break;
			}
		}
	}

	/**
	 * Polls message info for all instances. A request runs only when instances exist, the user is
	 * logged in and no request is in flight. Unless no instances remain, its callback schedules
	 * the next what-0 poll after the stored request cycle in seconds, or 600 s.
	 */
	static class MessageInfoHandler extends Handler {
		public final int REFRESH_INTERVAL_S = 600;

		private boolean refreshing = false;

		private MessageInfoHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			/* 确认用户已登录。 */

			if (refreshing || (null == instances)
					|| (instances.size() == 0)
					|| (!NdCommplatform.getInstance().isLogined())) {
				return;
			}

			refreshing = true;
			// Whether a newly found message may be shown as a tip now.
			final boolean showTips = (Boolean) msg.obj;
			SdkConfig.requestMessageInfo(instances.get(0).getContext(),
					/* 获取消息栏 */
					new NdCallbackListener<MessageInfoEntry>() {
						public void callback(int note,
								MessageInfoEntry info) {
							if ((null == instances)
									|| (instances.size() == 0)) {
								return;
							}
							if (note == 0) {
								for (NdToolBar bar : instances) {
									// Compared before updateMessageCount stores the new count, so
									// a higher server count pulses the badge.
									boolean hasNewMessage = (unreadMessageCount < info
											.getMsgCount());
									bar.updateMessageCount(info.getMsgCount());
									if (hasNewMessage) {
										bar.floatView.startBadgePulse();
									}
								}

								loadMessageInfo(instances.get(0).getContext());
								// A message counts as new when its id differs from the stored one
								// and it has a summary. Missing values default to 2 shows and a 5
								// s interval. Showing it now uses one show, e.g. 2 becomes 1,
								// leaving one for a later startRefresh.
								if (((null == messageInfo) || (messageInfo
										.getMsgId() != info.getMsgId()))
										&& (!TextUtils.isEmpty(info
												.getMsgSummary()))) {
									// 消息
									if (info.getShowTimes() <= 0) {
										info.setShowTimes(2);
									}
									if (info.getShowInterval() <= 0) {
										info.setShowInterval(5);
									}
									if (showTips) {
										for (NdToolBar bar : instances) {
											bar.enqueueTip(
													info.getMsgSummary(),
													info.getShowInterval(),
													1);
										}
										info.setShowTimes(info.getShowTimes() - 1);
									}
									messageInfo = info;
									saveMessageInfo(instances.get(0).getContext());
								}
							}
							// For example, a request cycle of 120 polls again in 120 s; a cycle of
							// 0 or no stored info gives 600 s.
							int refreshInterval = 0;
							if ((null != messageInfo)
									&& (messageInfo.getRequestCycle() > 0)) {
								refreshInterval = messageInfo.getRequestCycle();
							} else {
								refreshInterval = REFRESH_INTERVAL_S;
							}
							refreshing = false;
							Message newMessage = new Message();
							newMessage.obj = false;
							sendMessageDelayed(newMessage,
									(refreshInterval * 1000));
							// Set after failed requests too, so taps stop forcing refreshes once
							// any callback has run.
							infoLoaded = true;
						}
					});
			// Feedback is requested for every instance on each poll, alongside the message
			// request.
			for (NdToolBar bar : instances) {
				bar.requestFeedbackMenu();
			}
		}
	}

	/**
	 * Resets the shared count for the notified type, 2 for feedback and 1 for messages; badges
	 * show it on the next visibility change or count update.
	 */
	class ToolBarNotifyReceiver extends BroadcastReceiver {
		private ToolBarNotifyReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.nd.commplatform.util.action.toolbarnotify".equals(intent.getAction())) {
				int type = intent.getIntExtra("com.nd.commplatform.util.intentkey.toolbarnotify", -1);
				Log2.info("收到TOOLBAR_NOTIFY广播：" + type);
				if (type == 2) {
					unreadFeedbackCount = 0;
				} else if (type == 1) {
					unreadMessageCount = 0;
				}
			}
		}

	}

}
