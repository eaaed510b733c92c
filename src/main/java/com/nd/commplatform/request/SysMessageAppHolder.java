/*
 * Shows the app that a system message refers to, with its name, badge and icon, and opens that
 * app's detail page on click. refresh rebinds everything and starts a new icon request each time.
 * The checksum returned with a loaded icon is saved on the model.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.message.widget.NdSysMessageAppView;

public class SysMessageAppHolder implements View.OnClickListener {

	private MessageModel appInfo;
	private NdSysMessageAppView appView;
	
	public SysMessageAppHolder(NdSysMessageAppView appView, MessageModel appInfo) {
		this.appView = appView;
		this.appInfo = appInfo;
	}
	
	public void refresh() {
		bindView();
	}

	private void openAppDetail() {
		UserProfileLauncher.showGameMainViewById(appInfo.getAppId2());
	}

	@Override
	public void onClick(View v) {
		openAppDetail();
	}
	
	private void bindView() {
		appView.appName.setText(appInfo.getAppName2());
		// For the app id 110000 the badge is hidden and this branch registers no click listener.
		if ("110000".equals(appInfo.getAppId2())) { 
			appView.appBadge.setVisibility(View.GONE);	//该AppId不显示Badge，也不响应点击
		} else {
			appView.appBadge.setVisibility(View.VISIBLE);
			appView.setOnClickListener(this);
		}
		
		ServiceClient client = ServiceClient.getInstance();
		NdCallbackListener<NdIcon> listener = new NdCallbackListener<NdIcon>() {

			public void onIconLoaded(int requestId, NdIcon obj) {
				if (null == obj) {
					return;
				}
					
				Bitmap avatar = obj.getImg();
				if (avatar != null) {
					appInfo.setCheckSum2(obj.getCheckSum());
					appView.appIcon.setImageBitmap(avatar);
				}
			}

			@Override
			public void callback(int requestId, NdIcon obj) {
				onIconLoaded(requestId, obj);
			}
		};

		// The checksum sent is whatever the model holds; the callback replaces it after each
		// successful load.
		client.loadAppIcon(appInfo.getAppId2(), appInfo.getCheckSum2(), 1, appView.getContext(), listener);
	}
}
