/*
 * Calls StartupLoader.loadAll, then asks the StatReporter singleton to upload stored events.
 */
package com.nd.commplatform.request;

import android.content.Context;

public class StatInitializer {
	
	// 请求并加载 统计图片
	public static void init(Context context) {
		StartupLoader.loadAll(context);
		StatReporter.getInstance().upload(context);
	}

}
