/*
 * Routes navigation requests to one ContentNavigator host, held in a static field that is set and
 * cleared through setHost. When the host's activity is missing or finishing, the launch methods
 * start SNSControlCenterActivity with category and view extras instead of calling the host.
 * Callback parameters live in a static map keyed by their main code. Most navigation calls
 * register them before acting, and getCallback and unregisterCallbackById later look them up by
 * view id. Nearly every method does nothing, or returns a default, when no host is attached.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.activity.SNSLoginActivity;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.HashMap;
import java.util.Stack;

public class ActivityRouter {
	/**
	 * Intent extra keys shared with the launched activities: INTENT_CATEGORY and INTENT_VIEW carry
	 * the branch and view ids, INTENT_CONTROL_CENTER a boolean flag, and INTENT_ACCOUNT the user
	 * name.
	 */
	public static final String INTENT_CATEGORY = "intent_category";
	public static final String INTENT_VIEW = "intent_view";
	public static final String INTENT_CONTROL_CENTER = "intent_control_center";
	public static final String INTENT_ACCOUNT = "intent_account";
	/**
	 * Read by every static method below; null means no host is attached, and each guard checks for
	 * it.
	 */
	protected static ContentNavigator host;
	/**
	 * Created lazily by registerCallback and dropped by setHost(null), so it is null both before
	 * the first registration and after the host detaches.
	 */
	protected static HashMap<Integer, ContentParams> callbacks;
	
	public static void setHost(ContentNavigator host) {
		ActivityRouter.host = host;
		// Detaching the host also discards every registered callback, so params registered for the
		// old host are not found by the next one.
		if (null == host && null != callbacks) {
			callbacks.clear();
			callbacks = null;
		}
	}
	
	public static Intent getIntent2() {
		if (null == host) {
			return null;
		}
		return host.getActivity().getIntent();
	}
	
	public static Activity getActivity() {
		if (null == host) {
			return null;
		}
		return host.getActivity();
	}
	
	/**
	 * Returns -1 when no host is attached.
	 */
	public static int getCurrentCategory() {
		if (null == host) {
			return -1;
		}
		return host.getCurrentGroup();
	}
	
	/**
	 * 启动分支
	 * @param context - 触发消息的组件
	 * @param category - 分支主展示View的Id
	 * @param extra - 额外附加的Intent数据
	 */
	public static void startCategory(int category, Context context, Intent extra) {
		// The category id goes in the view slot, with -1 as the category.
		launchControlCenter(context, -1, category, null, extra);
	}
	
	/**
	 * 启动某个View
	 * @param context - 触发消息的组件
	 * @param intent - 该View原始启动Intent
	 * @param category - View所属分支
	 * @param view - View唯一标识
	 */
	public static void startView(Context context, Intent intent, int category, int view) {
		launchControlCenter(context, category, view, null, intent);
	}
	
	/**
	 * 启动某个View，并在回调中返回结果
	 * @param context - 触发消息的组件
	 * @param category - View所属分支
	 * @param view - View唯一标识
	 * @param params - 回调方法参数
	 */
	public static void startViewWithCallback(Context context, int category, 
			int view, ContentParams params) {
		launchControlCenter(context, category, view, params, null);
	}

	/** Same as startViewWithCallback. */
	public static void startContent(Context context, int category, int view, ContentParams params) {
		startViewWithCallback(context, category, view, params);
	}

	/** Same as popCategory. */
	public static void showContent(int view, ContentParams params) {
		popCategory(view, params);
	}
	
	/**
	 * 启动或跳转一个View
	 * @param context - 触发消息的组件
	 * @param category - View所属分支
	 * @param view - View唯一标识
	 * @param reuse - 分支已存在时，该View已存在时，true表示跳转，false表示销毁并重建
	 * @param params - 回调方法参数
	 */
	public static void startOrReuseView(Context context, int category, int view, boolean reuse, 
			ContentParams params) {
		// A dead or missing activity gets a fresh control-center launch. The callback is
		// registered first so the new screen can find it by view id once it starts.
		if (!isActivityAlive()) {
			registerCallback(params);
			Intent intent = new Intent();
			intent.setClass(context, SNSControlCenterActivity.class);
			intent.putExtra(INTENT_CATEGORY, category);
			intent.putExtra(INTENT_VIEW, view);
			// NEW_TASK is required because context may be an application or service context rather
			// than an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			Stack stack = host.getStack(category);
			// With no history in that branch there is nothing to reuse, so it falls back to
			// switchView. Otherwise the host gets the reuse flag to choose between jumping to the
			// existing view and rebuilding it; this branch does not call hideKeyboard.
			if (null == stack || stack.isEmpty()) {
				switchView(category, view, params);
			} else {
				registerCallback(params);
				host.switchGroupAndShow(category, view, reuse);
			}
		}	
	}
	
	/**
	 * 切换至某个Category
	 * @param category - View所属分支
	 * @param params - 回调方法参数
	 */
	public static void switchCategory(int category, ContentParams params) {
		if (null == host) {
			return;
		}
		
		// The keyboard is hidden before switching so soft input does not stay over the next
		// content; most methods below follow the same order.
		hideKeyboard();
		registerCallback(params);
		
		host.setCurrentGroup(category);
	}
	
	/**
	 * 切换至某个View
	 * @param category - View所属分支
	 * @param view - View唯一标识
	 * @param params - 回调方法参数
	 */
	public static void switchView(int category, int view, ContentParams params) {
		if (null == host) {
			return;
		}
		
		hideKeyboard();
		registerCallback(params);
		
		host.switchGroup(category, view);
	}

	/**
	 * 弹出Category作为页面显示
	 * @param category - View所属分支
	 * @param params - 回调方法参数
	 */
	public static void popCategory(int category, ContentParams params) {
		if (null == host) {
			return;
		}
		
		hideKeyboard();
		registerCallback(params);
		
		host.showContent(category);
	}
	
	/**
	 * 设置Category的显示状态
	 * @param category - 主View唯一标识
	 * @param showOnly - 是否单独显示该View，true为单独显示，false表示正常模式显示
	 * @param params - 回调方法参数
	 */
	public static void setCategoryFlag(int category, boolean showOnly, ContentParams params) {
		if (null == host) {
			return;
		}
		
		hideKeyboard();
		registerCallback(params);
		
		host.showContentById(category, showOnly);
	}
	
	/**
	 * 回退
	 * @param params - 回调方法参数
	 */
	public static void clearHistory(ContentParams params) {
		if (null == host) {
			return;
		}
		
		hideKeyboard();
		registerCallback(params);
		
		host.goBack();
	}
	
	/**
	 * Unlike the other navigation calls, this removes an entry without hiding the keyboard or
	 * registering callbacks.
	 */
	public static void popView(int view) {
		if (null == host) {
			return;
		}
		
		host.removeEntry(view);
	}
	
	/**
	 * 关闭分支
	 * @param category - View所属分支
	 * @param params - 回调方法参数
	 */
	public static void finishCategory(int category, ContentParams params) {
		if (null == host) {
			return;
		}
		
		hideKeyboard();
		registerCallback(params);
		
		host.closeContent(category);
	}
	
	/**
	 * 恢复Category
	 * @param category - View所属分支
	 * @param params - 回调方法参数
	 */
	public static void resumeCategory(int category, ContentParams params) {
		if (null == host) {
			return;
		}
		
		registerCallback(params);
		
		host.restoreContent(category);
	}
	
	public static void pauseHost() {
		if (null == host) {
			return;
		}
		
		host.removeAboveTop();
	}
	
	public static void resumeHost() {
		if (null == host) {
			return;
		}
		
		host.destroy();
	}
	
	/**
	 * Needs the host's activity and its panel content view to exist, because the window token is
	 * read from that view.
	 */
	public static void hideKeyboard() {
		if (null == host) {
			return;
		}
		
		InputMethodManager ims = (InputMethodManager) host.getActivity()
		.getSystemService(Context.INPUT_METHOD_SERVICE);
		ims.hideSoftInputFromWindow(host.getPanelHelper().getContentView()
				.getWindowToken(), 0);	
	}
	
	/**
	 * Compares the default display's current height with its width. A square display counts as
	 * landscape, and with no host the answer is portrait.
	 */
	public static boolean isPortrait() {
		if (null == host) {
			return true;
		}
		
		Activity activity = host.getActivity();
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		if (display.getHeight() > display.getWidth()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 注册Category回调方法
	 * @param params - 回调方法参数
	 * @return 方法回调参数
	 */
	public static ContentParams registerCallback(ContentParams params) {
		// Null params are passed straight back, so callers can register without checking first.
		if (null == params) {
			return params;
		}
		
		if (null == callbacks) {
			callbacks = new HashMap<Integer, ContentParams>();
		}
		
		// Keyed by main code, so registering a second params object with the same code replaces
		// the first.
		callbacks.put(params.getMainCode(), params);
		
		return params;
	}
	
	/**
	 * Returns null both when nothing was ever registered and when the id has no entry.
	 */
	public static ContentParams getCallback(int view) {
		if (null == callbacks) {
			return null;
		}
		
		return callbacks.get(view);
	}

	/** Same as getCallback. */
	public static ContentParams getParams(int view) {
		return getCallback(view);
	}

	/** Same as unregisterCallbackById. */
	public static ContentParams removeParams(int view) {
		return unregisterCallbackById(view);
	}
	
	/**
	 * 根据View唯一标识，注销回调方法
	 * @param view - View唯一标识
	 * @return 回调方法参数
	 */
	public static ContentParams unregisterCallbackById(int view) {
		if (null == callbacks) {
			return null;
		}
		
		// Extras are released before removal, while the removed params object is still returned to
		// the caller.
		ContentParams params = callbacks.get(view);
		if (null != params) {
			params.releaseExtras();
		}
		return callbacks.remove(view);
	}
	
	/**
	 * 注销回调方法
	 * @param params - 方法回调参数
	 */
	public static void unregisterCallback(ContentParams params) {
		if (null == callbacks) {
			return;
		}
		
		// params must be non-null here; once the map exists, getMainCode on null would throw.
		ContentParams params2 = callbacks.get(params.getMainCode());
		if (null != params2) {
			params2.releaseExtras();
		}
		callbacks.remove(params.getMainCode());
	}
	
	/**
	 * 启动登录界面
	 * @param context - 触发消息的组件
	 * @param fromControlCenter -控制中心触发的登录事件
	 * @param userName - 用户账号
	 */
	public static void startLoginActivity(Context context, boolean fromControlCenter, String userName) {
		Intent intent = new Intent();
		intent.setClass(context, SNSLoginActivity.class);
		// Login screens are launched with category -1, and the view id selects which login page
		// opens.
		intent.putExtra(ActivityRouter.INTENT_CATEGORY, -1);
		intent.putExtra(ActivityRouter.INTENT_VIEW, 1004);
		intent.putExtra(ActivityRouter.INTENT_CONTROL_CENTER, fromControlCenter);
		// A null user name is sent as an empty string, so the login screen always finds a String
		// extra.
		intent.putExtra(ActivityRouter.INTENT_ACCOUNT, userName == null ? "" : userName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static int getViewIdOf(NdFrameInnerContent content) {
		if (null == host) {
			return -1;
		}
		
		return host.indexOfContent(content);
	}
	
	private static void launchControlCenter(Context context, int category, int view,
			ContentParams callback, Intent extra) {
		if (!isActivityAlive()) {
			registerCallback(callback);
    		Intent intent = null;
    		// Copying extra with the Intent copy constructor reuses its extras and data but leaves
    		// the caller's intent unchanged when the class and flags are set.
    		if (null != extra) {
    			intent = new Intent(extra);
    		} else {
    			intent = new Intent();
    		}
			intent.setClass(context, SNSControlCenterActivity.class);
			intent.putExtra(INTENT_CATEGORY, category);
			intent.putExtra(INTENT_VIEW, view);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			switchView(category, view, callback);
		}
	}
	
	/**
	 * 启动登录中心
	 * @param context - 触发消息的组件
	 * @param fromControlCenter -控制中心触发的登录事件
	 */
	public static void startLoginCenter(Context context, boolean fromControlCenter) {
		Intent intent = new Intent();
		intent.setClass(context, SNSLoginActivity.class);
		intent.putExtra(ActivityRouter.INTENT_CATEGORY, -1);
		intent.putExtra(ActivityRouter.INTENT_VIEW, 1014);
		intent.putExtra(ActivityRouter.INTENT_CONTROL_CENTER, fromControlCenter);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * 启动登录
	 * @param fromControlCenter -控制中心触发的登录事件
	 */
	public static void startLogin(boolean fromControlCenter) {
		// The login state is captured before the flow starts. The listener compares it with the
		// result, where 0 means logged in, and refreshes the host only on a change, e.g. logged
		// out before and result 0 afterwards.
		final boolean loggedIn = ServiceClient.getInstance().isLoggedIn();
		NdMiscCallbackListener.setOnLoginProcessListener(new NdMiscCallbackListener.OnLoginProcessListener() {
			
			@Override
			public void finishLoginProcess(int result) {
				boolean loggedIn2 = result == 0;
				if (loggedIn != loggedIn2) {
					onLoginStateChanged(loggedIn2);
				}
			}
		});
		startLoginActivity(getActivity(), fromControlCenter, "");
	}
	
	/**
	 * 切换用户登录
	 * @param content - 新登录的所属视图
	 */
	public static void switchAccount(final NdFrameInnerContent content) {
		final boolean loggedIn = ServiceClient.getInstance().isLoggedIn();
		Context context = content.getContext();
		// The loading state is set before the asynchronous login and cleared first in its
		// callback, whatever the result.
		content.setLoading(true);
		PlatformFacade.getInstance().login(context, true, "", new NdMiscCallbackListener.OnLoginProcessListener() {
			
			@Override
			public void finishLoginProcess(int result) {
				content.setLoading(false);
				boolean loggedIn2 = result == 0;
				if (loggedIn != loggedIn2) {
					onLoginStateChanged(loggedIn2);
				}
				// The account-switch listener is told of every result, even when the login state
				// did not change.
				NdMiscCallbackListener.onSwitchAccount(result);
			}
		});
	}
	
	/**
	 * 切换用户登录，刷新当前界面
	 * @param content - 新登录的所属视图
	 */
	public static void switchAccountAndRefresh(final NdFrameInnerContent content) {
		Context context = content.getContext();
		content.setLoading(true);
		PlatformFacade.getInstance().login(context, true, "", new NdMiscCallbackListener.OnLoginProcessListener() {
			
			@Override
			public void finishLoginProcess(int result) {
				content.setLoading(false);
				boolean loggedIn2 = result == 0;
				// Unlike switchAccount, this refreshes the content and the host on every result,
				// without comparing with the earlier login state.
				content.forceRefresh(content.getId());
				onLoginStateChanged(loggedIn2);
				NdMiscCallbackListener.onSwitchAccount(result);
			}
		});
	}
	
	public static void onLoginStateChanged(boolean loggedIn) {
		if (host != null) {
			host.refresh(loggedIn);
		}
	}
	
	/**
	 * Alive means a host exists, it has an activity, and that activity is not finishing. Launch
	 * methods use this to choose between starting a new activity and navigating inside the current
	 * one.
	 */
	private static boolean isActivityAlive() {
		if (null == host) {
			return false;
		}
		
		Activity activity = host.getActivity();
		if (null == activity) {
			return false;
		} else if (activity.isFinishing()) {
			return false;
		}
		return true;
	}
}
