/*
 * Opens screens of the app in GAME_CENTER_PACKAGE from a game. Each public method checks or parses
 * its arguments, builds a MAIN/LAUNCHER intent through createLaunchIntent, adds screen-specific
 * extras and hands it to launch. The target screen travels as a class name in the
 * EXTRA_TO_ACTIVITY extra, not as the component; launch pins the component to the launcher
 * activity of that package that resolves the intent. Methods that parse strings log an error and
 * return without launching when parsing fails.
 */
package com.nd.commplatform.request;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class GameCenterLauncher {
	/**
	 * launch starts only resolved activities whose application package equals this value.
	 */
	static final String GAME_CENTER_PACKAGE = "com.nd.gamecenter91";
	/**
	 * 游戏大厅主界面类名
	 */
	private static final String ZONE_ACTIVITY_CLASS = "GameZoneActivity";
	/**
	 * 游戏大厅 活动详情页面类名
	 */
	private static final String ACTIVITY_DETAIL_CLASS = "ActivityDetailActivity";
	/**
	 * 游戏大厅 点券详情页面
	 */
	private static final String DJ_DETAIL_CLASS = "DjDetailActivity";
	/**
	 * 游戏大厅  游戏详情页类名
	 */
	private static final String GAME_PROJECT_CLASS = "GameProjectActivity";
	/**
	 * 游戏大厅 任务详情页面类名
	 */
	private static final String TASK_DETAIL_CLASS =	"TaskDetailActivity";
	private static final String NAVIGATOR_GROUP_CLASS = "NdNavigatorActivityGroup";

	private static final String EXTRA_FROM_GAME = "enter_center_from_game";
	private static final String EXTRA_TO_ACTIVITY = "nd_gc_intent_to_activity";
	
	private static final String EXTRA_NAV_INDEX = "NdNavigatorActivityGroup_index";
    private static final String EXTRA_NAV_ACTIVITY_INDEX = "NdNavigatorActivityGroup_activity_index";
    private static final String EXTRA_APP_ID = "intent_key_app_id";
    private static final String EXTRA_PAGE_INDEX = "intent_key_page_index";
    private static final String EXTRA_ACTIVITY_ID = "intent_key_activity_id";
    private static final String EXTRA_URL = "intent_key_url";
    private static final String EXTRA_GOODS_ID = "intent_key_goods_id";
    private static final String EXTRA_CAN_EXCHANGE = "intent_key_can_exchange";
    private static final String EXTRA_PROJECT_ID = "intent_key_project_id";
    private static final String EXTRA_TASK_ID = "intent_key_task_id";
    private static final String EXTRA_TASK_ACCEPT = "intent_key_task_accept";


	/**
	 * 跳转到游戏大厅 Activity
	 * @param paramStr intent添加数据 其内部调用Integer.parseInt()来解析字符串 所以 传入的字符串是可以解析成 int类型的。
	 */
	public static void openGameZone(Context context, String paramStr, int pageIndex) {
		// A null or non-numeric paramStr makes parseInt throw; the method logs and returns, so
		// nothing is launched. "15" sends app id 15 with the given page index.
		int param = 0;
		try {
			param = Integer.parseInt(paramStr);
		} catch(Exception e) {
			Log2.logError("action not legal");
			return;
		}
		Intent intent = createLaunchIntent(context, ZONE_ACTIVITY_CLASS);
		intent.putExtra(EXTRA_APP_ID, param);
		intent.putExtra(EXTRA_PAGE_INDEX, pageIndex);
		launch(context, intent);
	}
	
	/**
	 * 跳转到游戏大厅 活动详情页面
	 * @param paramStr 以逗号分隔的 活动ID,应用ID,URL
	 */
	public static void openActivityDetail(Context context, String paramStr) {
		String param2 = null;
		int param0 = 0, param1 = 0;
		try {
			// The limit of 3 keeps commas inside the URL: "7,42,a,b" gives activity id 7, app id
			// 42 and URL "a,b". Fewer than three parts throw ArrayIndexOutOfBoundsException,
			// caught like a bad number; a null paramStr is caught the same way.
			String[] params = paramStr.split(",", 3);
			param0 = Integer.parseInt(params[0]);
			param1 = Integer.parseInt(params[1]);
			param2 = params[2];
		} catch(Exception e) {
			Log2.logError("action not legal");
			return;
		}
		Intent intent = createLaunchIntent(context, ACTIVITY_DETAIL_CLASS);
		intent.putExtra(EXTRA_APP_ID, param1);
		intent.putExtra(EXTRA_ACTIVITY_ID, param0);
		intent.putExtra(EXTRA_URL, param2);
		launch(context, intent);
	}
	
	/**
	 * 跳转到游戏大厅 点券商品详情
	 * @param goodsId intent添加数据
	 */
	public static void openDjDetail(Context context, String goodsId) {
		Intent intent = createLaunchIntent(context, DJ_DETAIL_CLASS);
		// goodsId is passed as a string without parsing, and exchange is always flagged as
		// allowed.
		intent.putExtra(EXTRA_GOODS_ID, goodsId);
		intent.putExtra(EXTRA_CAN_EXCHANGE, true);
		launch(context, intent);
	}
	
	/**
	 * 跳转到游戏详情页
	 * @param paramStr intent添加数据 其内部调用Integer.parseInt()来解析字符串 所以 传入的字符串是可以解析成 int类型的。
	 */
	public static void openGameProject(Context context, String paramStr) {
		int param = 0;
		try {
			// Same rule as openGameZone: an unparsable id logs and aborts before any intent is
			// built.
			param = Integer.parseInt(paramStr);
		} catch(Exception e) {
			Log2.logError("action not legal");
			return;
		}
		Intent intent = createLaunchIntent(context, GAME_PROJECT_CLASS);
		intent.putExtra(EXTRA_PROJECT_ID, param);
		launch(context, intent);
	}
	
	/**
	 * 跳转到游戏大厅 任务详情页面
	 * @param taskId 任务ID
	 */
	public static void openTaskDetail(Context context,
			int taskId,
			boolean taskAccept) {
		Intent intent = createLaunchIntent(context, TASK_DETAIL_CLASS);
		intent.putExtra(EXTRA_TASK_ID, taskId);
		intent.putExtra(EXTRA_TASK_ACCEPT, taskAccept);
		launch(context, intent);
	}
	
	/**
	 * 跳转到 大厅 导航界面
	 */
	public static void openNavigatorGroup(Context context,
			int index,
			int activityIndex) {
		Intent intent = createLaunchIntent(context, NAVIGATOR_GROUP_CLASS);
		intent.putExtra(EXTRA_NAV_INDEX, index);
		intent.putExtra(EXTRA_NAV_ACTIVITY_INDEX, activityIndex);
		launch(context, intent);
	}
	
	
	/**
	 * 拼装 跳转大厅Intent的启动参数
	 */
	private static Intent createLaunchIntent(Context context, String activityName) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is needed when context is not an Activity; CLEAR_TOP brings an existing
		// instance of the target to the front and finishes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// goto 界面
		intent.putExtra(EXTRA_TO_ACTIVITY, activityName);
		// from 包名
		intent.putExtra(EXTRA_FROM_GAME, context.getPackageName());
		return intent;
	}
	
	/**
	 * 启动Activity
	 */
	private static void launch(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		// All activities answering MAIN/LAUNCHER are listed and then filtered by package. If that
		// app is not installed the call does nothing; if several of its activities match, each one
		// is started, because the loop does not stop after the first.
		List<ResolveInfo> reList = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo info : reList) {
			if (info.activityInfo.applicationInfo.packageName.equals(
					GAME_CENTER_PACKAGE)) {
				intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,
						info.activityInfo.name));
				context.startActivity(intent);
			}
		}
	}
}
