/*
 * Shows one system message that carries actions: the app header through SysMessageAppHolder, the
 * text and send time, and one button per action. showMessage stores the message in a ContentParams
 * under callback id 3020 and opens category 126; on first setup loadMessage reads it back and
 * unregisters the id, and without a message the page stays empty. Each button keeps its TagAction
 * as tag and runs it on this page when clicked. layoutButtons arranges the buttons and runs again
 * each time the page is selected.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.message.widget.NdSysMessageAppView;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

/**
 * 带操作按钮的消息页面
 */
public class SysMessageActionPage extends NdFrameInnerContent {

	private static final String MESSAGE_KEY = "Key";
	
	private NdSysMessageAppView appView;	//应用视图
	private SysMessageAppHolder presenter;
	private TextView titleView;			//内容标题
	private TextView descView;			//消息发出时间
	private LinearLayout buttonContainer;		//消息下方按钮的容器

	private MessageModel message;
	
	/**
	 * Set when any action id is 4, 101, 102 or 103, and read only by layoutButtons; nothing here
	 * sets it back to false.
	 */
	boolean hasSpecialAction = false;

	public SysMessageActionPage(Context context) {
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
		return inflater.inflate(ResourceIds.Layout.sys_message_action_page, null);
	}

	@Override
	protected void bindView(View v) {
		appView = (NdSysMessageAppView)findViewById(ResourceIds.Id.message_app_view);
		titleView = (TextView)findViewById(ResourceIds.Id.message_title);
		titleView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		descView = (TextView)findViewById(ResourceIds.Id.message_desc);
		buttonContainer = (LinearLayout)findViewById(ResourceIds.Id.message_button_container);
	}
	
	@Override
	protected void updateContent(boolean setup, int trigger) {
		// Builds the page only on first setup, so later updates don't add the buttons a second
		// time.
		if ( setup ) {
			//取得传入的消息并显示
			loadMessage();
			if ( null == message ) {
				return ;
			}
			initPresenter();
			bindTexts();
			addActionButtons();
		}
	}

	private void initPresenter() {
		presenter = new SysMessageAppHolder(appView, message);
		presenter.refresh();
	}
	
	private void addActionButtons() {
		// A raw List; each element is cast to TagAction.
		List actions = message.getActions();
		final int actionCount = actions.size();
		for ( int i = 0; i < actionCount; i++ ) {
			TagAction action = (TagAction)actions.get(i);
			switch ( action.getActionId() ) {
			case 4:
			case 101:
			case 102:
			case 103:
				hasSpecialAction = true;
				break;
			}
			Button button = new Button(super.getContext());
			button.setGravity(Gravity.CENTER);
			button.setBackgroundResource(ResourceIds.DrawableIds.action_button_bg);
			button.setText(action.getDescription());
			button.setTextColor(super.getResources().getColor(ResourceIds.ColorIds.action_button_text));
			button.setTag(action);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//执行这个Action
					((TagAction)v.getTag()).execute(SysMessageActionPage.this);
				}
			});
			buttonContainer.addView(button);
		}
		// Runs once all buttons are added, because it uses the child count and hasSpecialAction,
		// which is final only after every action has been scanned.
		layoutButtons();
	}
	
	private void layoutButtons() {
		int buttonCount = buttonContainer.getChildCount();
		// Portrait, or no special action: a vertical stack of full-width buttons with a 5 px
		// bottom margin. Otherwise the buttons sit in one row with width 0 and weight 1, so three
		// buttons get a third of the width each, with 5 px side margins.
		if (ActivityRouter.isPortrait() || !hasSpecialAction) {
			buttonContainer.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < buttonCount; i++) {
				View view = buttonContainer.getChildAt(i);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	params.setMargins(0, 0, 0, 5);
	        	view.setLayoutParams(params);
			}
		} else {
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < buttonCount; i++) {
				View view = buttonContainer.getChildAt(i);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1.0F;
	        	params.setMargins(5, 0, 5, 0);
	        	view.setLayoutParams(params);
			}
		}
		
	}
	
	/**
	 * Lays the buttons out again before selection, so the arrangement follows the screen
	 * orientation at the time the page is shown.
	 */
	@Override
	public NdFrameInnerContent selectPage(int from) {
		layoutButtons();
		return super.selectPage(from);
	}
	
	private void bindTexts() {
		titleView.setText(message.getText());
		descView.setText(message.getSendTime());
	}
	
	private void loadMessage() {
		// id 3020 is unregistered whether or not params were found, so the same message is not
		// read from it again.
		ContentParams params = ActivityRouter.getCallback(3020);
		if ( null != params ) {
			message =  (MessageModel)params.getExtra(MESSAGE_KEY);
		}
		ActivityRouter.unregisterCallbackById(3020);
	}
	
	public static void showMessage(MessageModel message) {
		ContentParams params = new ContentParams(3020);
		params.putExtra(MESSAGE_KEY, message);
		ActivityRouter.popCategory(126, params);
	}
	
}
