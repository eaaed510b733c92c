/*
 * Shows an in-app upgrade page. When the page becomes visible it fills the header with the running
 * package's icon, label and version, then sends two service requests: one for new-version details
 * and one for merchant info. The version callback stores its result in versionInfo. Only when that
 * result has a non-blank download URL does it rewrite the name, version and size, possibly add a
 * mobile-data warning, set hasTitle and call notifyFinished. The click listener opens a
 * confirmation dialog from the stored versionInfo, and its confirm button hands that info to
 * AppUpdateLauncher.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppServProInfo;
import com.nd.commplatform.entry.NdNewAppVersionInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

/**
 * 升级页面
 *
 */
public class AppUpdateView extends NdFrameInnerContent {
	private TextView statusView;
	private TextView appNameView;
	private TextView versionView;
	private TextView sizeView;
	private TextView warningView;
	private ImageView iconView;
	private TextView merchantView;
	private String versionName;
	/**
	 * Stays null until a successful version callback, and showUpdateDialog returns early on null,
	 * so a click before the response arrives does nothing.
	 */
	private NdNewAppVersionInfo versionInfo;
	private String newVersion;
	
	public AppUpdateView(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.nd_app_upgrade_layout, null);
		return view;
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(R.string.nd_title_suggest);
		hasTitle = false;
		name = getContext().getString(R.string.nd_app_upgrade);
		// The handler reads versionInfo when the click happens, not when setupView runs, so it
		// sees whatever the latest callback stored.
		clickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showUpdateDialog(versionInfo);
			}
		};
		allowBack = false;
		scrollable = true;
		
	}

	@Override
	protected void bindView(View view) {
		statusView = (TextView)findViewById(R.id.ND2InfoFlag);
		// Hidden until the version callback runs; that callback makes it visible on success and on
		// failure alike.
		statusView.setVisibility(View.INVISIBLE);
		
		appNameView = (TextView)findViewById(R.id.ND2AppName);
		versionView = (TextView)findViewById(R.id.ND2AppVersion);
		sizeView = (TextView)findViewById(R.id.ND2Connection);
		warningView = (TextView)findViewById(R.id.ND2InfoFlag2);
		iconView = (ImageView)findViewById(R.id.ND2AppImg);
		merchantView = (TextView)findViewById(R.id.ND2AppDiscrib);
	}

	@Override
	protected void updateContent(boolean visible, int step) {
		// Nothing is loaded while hidden, but every visible update re-reads package info and sends
		// both requests again.
		if (false == visible) {
			return;
		}
		PackageManager pm = getContext().getPackageManager();
		PackageInfo info;
        try {
            info = pm.getPackageInfo(getContext().getPackageName(), 0);
            versionName = info.versionName;
            // String.valueOf turns a null versionName into the text "null" instead of throwing.
            String versionText = String.valueOf(versionName);
            Drawable drawable = info.applicationInfo.loadIcon(pm);
            if (null != drawable) {
            	iconView.setImageDrawable(drawable);
            }
            appNameView.setText(info.applicationInfo.loadLabel(pm));
            versionView.setText(getContext().getString(R.string.nd_version, versionText));
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        requestVersionInfo();
	}
	
	private void requestVersionInfo() {
		NdCallbackListener<NdNewAppVersionInfo> listener = new NdCallbackListener<NdNewAppVersionInfo>() {

			@Override
			public void callback(int code, NdNewAppVersionInfo paramT) {
				setLoading(false);
				statusView.setVisibility(View.VISIBLE);
				if (code == 0 && paramT != null) {
					versionInfo = paramT;
					if (paramT.getNewVersion() != null) {
						newVersion = paramT.getNewVersion();
					}
					// A null, empty or whitespace-only URL means no update. The views then keep
					// the installed app's values, and hasTitle and notifyFinished are left
					// untouched.
					if (paramT.getNewVersionUrl() != null && !paramT.getNewVersionUrl().trim().equals("".trim())) {
						appNameView.setText(paramT.getAppName());
						statusView.setText(getContext().getString(R.string.nd_has_upgrade));
						versionView.setText(getContext().getString(R.string.nd_version, paramT.getNewVersion()));
						String sizeText = DeviceUtil.formatFileSize(paramT.getSoftSize());
						sizeView.setText(getContext().getString(R.string.nd_app_size, sizeText));
						sizeView.setVisibility(View.VISIBLE);
						// Both conditions must hold: no Wi-Fi and a size DeviceUtil judges too
						// large. Either one alone leaves the warning in its current state.
						if (!DeviceUtil.isWifiConnected(getContext()) && DeviceUtil.isFileTooLarge(paramT.getSoftSize())) {
							warningView.setText(R.string.nd_download_suggest);
							warningView.setVisibility(View.VISIBLE);
						}
						hasTitle = true;
						notifyFinished();
					}

				} else {
					ToastHelper.showErrorToast(this,getContext(), code);
				}
			}
		};
		// Loading is switched on once per request, and each callback switches it off. The first
		// response to arrive therefore clears the loading state even while the other request is
		// pending.
		setLoading(true);
		addListener(listener);
		ServiceClient.getInstance().requestAppVersion(getContext(), listener);
		NdCallbackListener<NdAppServProInfo> merchantListener = new NdCallbackListener<NdAppServProInfo>() {
			@Override
			public void callback(int code, NdAppServProInfo paramT) {
				setLoading(false);
				if (code == 0 && paramT != null) {
					merchantView.setText(getContext().getString(R.string.nd_merchant, paramT.getMerchant()));
				} else {
					ToastHelper.showErrorToast(this,getContext(), code);
				}
			}
		};
		// The merchant request is independent of the version result, so its text may be set even
		// when the version request fails.
		setLoading(true);
		addListener(merchantListener);
		ServiceClient.getInstance().requestAppServPro(getContext(), merchantListener);
	}

	private void showUpdateDialog(NdNewAppVersionInfo paramT) {
		if (paramT == null) {
			return;
		}
		final Context context = getContext();
		final NdNewAppVersionInfo info = paramT;
		paramT.getNewVersion();
		DeviceUtil.formatFileSize(paramT.getSoftSize());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.nd_new_app_vesion);
		builder.setMessage(context.getString(R.string.nd_do_you_upgrade));
		builder.setPositiveButton(R.string.nd_upgrade, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUpdateLauncher.start(info, context);
				// The toast and warning appear 1 * 1000 ms, that is one second, after the launcher
				// is started, posted through this view.
				postDelayed(new Runnable() {	
					@Override
					public void run() {
						ToastHelper.showToast(context, context.getString(R.string.nd_download_hint));			
						warningView.setVisibility(View.VISIBLE);
					}
				}, 1 * 1000);
			}
		});
		builder.setNegativeButton(R.string.nd_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
					
		final AlertDialog dialog = builder.show();
		// Tapping outside the dialog no longer dismisses it, so the user must choose a button.
		dialog.setCanceledOnTouchOutside(false);
	}
	
	public static void openUpdatePage() {
		ActivityRouter.popCategory(1120,null);
	}
}
