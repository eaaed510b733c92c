/*
 * Opens a message on the action page when it has actions, otherwise on the detail page.
 */
package com.nd.commplatform.request;

public class SysMessageRouter {

	/**
	 * 根据消息是否带操作路由到对应的页面
	 */
	public static void routeMessage(MessageModel message) {
		if ( message.hasActions() ) {
			SysMessageActionPage.showMessage(message);
		} else {
			SysMessageDetailPage.showMessage(message);
		}
	}
}
