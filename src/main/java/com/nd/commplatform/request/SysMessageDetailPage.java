/*
 * Shows one system message without actions: the app header through SysMessageAppHolder, the text
 * (the title uses HideReturnsTransformationMethod) and the send time. showMessage passes the
 * message in a ContentParams under id 3019 and opens category 125. On first setup loadMessage
 * takes it back and unregisters the id; with no message the page stays blank.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.message.widget.NdSysMessageAppView;
import com.nd.commplatform.widget.NdFrameInnerContent;

/**
 * 不带操作按钮的消息页面
 */
public class SysMessageDetailPage extends NdFrameInnerContent {

	private static final String MESSAGE_KEY = "Key";

	private NdSysMessageAppView appView;	//应用视图
	private SysMessageAppHolder presenter;
	private TextView titleView;			//内容标题
	private TextView descView;			//消息发出时间

	private MessageModel message;

	public SysMessageDetailPage(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		Context context = super.getContext();
		refreshPending = true;
		focused = true;
		secondaryTitle = context.getString(ResourceIds.StringIds.message_page_title);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = true;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.sys_message_detail_page, null);
	}

	@Override
	protected void bindView(View v) {
		appView = (NdSysMessageAppView)findViewById(ResourceIds.Id.message_app_view);
		titleView = (TextView)findViewById(ResourceIds.Id.message_title);
		titleView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		descView = (TextView)findViewById(ResourceIds.Id.message_desc);
	}

	@Override
	protected void updateContent(boolean setup, int trigger) {
		// Runs only on first setup; later updates keep the page as built.
		if ( setup ) {
			//取得传入的消息并显示
			loadMessage();
			if ( null == message ) {
				return ;
			}
			initPresenter();
			bindTexts();
		}
	}

	private void initPresenter() {
		presenter = new SysMessageAppHolder(appView, message);
		presenter.refresh();
	}

	private void bindTexts() {
		titleView.setText(message.getText());
		descView.setText(message.getSendTime());
	}
	
	private void loadMessage() {
		// id 3019 is unregistered whether or not params were found, so the message is read from it
		// once.
		ContentParams params = ActivityRouter.getCallback(3019);
		if ( null != params ) {
			message =  (MessageModel)params.getExtra(MESSAGE_KEY);
		}
		ActivityRouter.unregisterCallbackById(3019);
	}
	
	public static void showMessage(MessageModel message) {
		ContentParams params = new ContentParams(3019);
		params.putExtra(MESSAGE_KEY, message);
		ActivityRouter.popCategory(125, params);
	}
}
