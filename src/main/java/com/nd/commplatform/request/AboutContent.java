/*
 * Shows an about page with a status notice line, fixed notice and hint texts, the platform
 * version, and the host app's name, version and icon from the package manager. It also shows the
 * merchant name, which it fetches asynchronously through ServiceClient. bindView caches the child
 * views that updateContent and its helpers fill later, so it must have run first. The status line
 * is refreshed on every update. The static texts, the package data and the merchant request run
 * only when naviTo is true.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppServProInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class AboutContent extends NdFrameInnerContent {

	private TextView appVersionText;
	private TextView merchantText;
	private TextView noticeText;
	private TextView statusText;
	private TextView accountText;
	private TextView hintText;
	private TextView nameText;
	private ImageView iconView;

	public AboutContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.about, null);
	}

	@Override
	protected void bindView(View view) {
		iconView = (ImageView) findViewById(ResourceIds.Id.app_icon);
		nameText = (TextView) findViewById(ResourceIds.Id.app_name);
		appVersionText = (TextView) findViewById(ResourceIds.Id.about_version_text);
		merchantText = (TextView) findViewById(ResourceIds.Id.about_merchant_text);
		statusText = (TextView) findViewById(ResourceIds.Id.about_status);
		noticeText = (TextView) findViewById(ResourceIds.Id.about_notice);
		accountText = (TextView) findViewById(ResourceIds.Id.about_sdk_version);
		hintText = (TextView) findViewById(ResourceIds.Id.about_hint);

	}

	@Override
	protected void updateContent(boolean naviTo, int updateMode) {

		// There are three cases. With a status notice, the view keeps its layout text and is
		// shown. With only an alternate notice, alternate_status replaces the text. With neither,
		// the line is hidden with GONE.
		if (ServiceClient.getInstance().hasStatusNotice()) {
			statusText.setVisibility(VISIBLE);
		} else if (ServiceClient.getInstance().hasAlternateStatusNotice()) {
			statusText
					.setText(ResourceIds.StringIds.alternate_status);
			statusText.setVisibility(VISIBLE);
		} else {
			statusText.setVisibility(GONE);
		}
		// Plain refreshes skip this block, so getAppServiceInfo is not sent again on every update.
		if (naviTo) {
			showStaticTexts();
			loadAppInfo();
		}
	}

	private void showStaticTexts() {
		noticeText.setText(ResourceIds.StringIds.about_notice);
		accountText.setText(getContext().getResources().getString(
				ResourceIds.StringIds.version_format, ServiceClient.getInstance()
						.getVersion()));
		hintText.setText(ResourceIds.StringIds.about_hint);
	}

	private void loadAppInfo() {
		nameText.setText(ServiceClient.getInstance().getAppName());

		// If the lookup of the app's own package throws NameNotFoundException, the version text
		// and icon keep their layout defaults.
		try {
			PackageInfo pkg = getContext().getPackageManager().getPackageInfo(
					getContext().getPackageName(), 0);
			String versionName = pkg.versionName;
			appVersionText.setText(getContext().getResources().getString(
					ResourceIds.StringIds.version_format, versionName));

			Drawable appIcon = pkg.applicationInfo.loadIcon(getContext()
					.getPackageManager());
			if (appIcon != null) {
				iconView.setImageDrawable(appIcon);
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A merchant is shown only for return code 0 with non-null data. Any other code, or code 0
		// with null data, gives an error toast for that code. Loading is cleared in both cases.
		NdCallbackListener<NdAppServProInfo> l = new NdCallbackListener<NdAppServProInfo>() {

			@Override
			public void callback(int nRetCode, NdAppServProInfo data) {
				setLoading(false);
				if (nRetCode == 0
						&& data != null) {
					merchantText.setText(data.getMerchant());
				} else {
					ToastHelper.showErrorToast(this, getContext(), nRetCode);
				}
			}

		};

		// Loading is turned on and the listener is registered before the request goes out, so the
		// callback's setLoading(false) is paired with this call.
		setLoading(true);
		addListener(l);
		ServiceClient.getInstance().getAppServiceInfo(getContext(), l);

	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(
				ResourceIds.StringIds.about_title);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = true;
		scrollable = true;
	}

}
