/*
 * Shows the account binding page, with a setting checkbox, a phone binding row, a third-party
 * platforms row and a permission row. On navigation, updateContent requests the permission state.
 * Unless both lists are already cached, it also chains two requests: bound account types first,
 * then platforms once the types succeed. Each request's listener is stored under a type key with
 * replaceListener, and the callback removes it again. Every update also resets BindPhoneManager's
 * in-progress flag and runs bindPhoneOnce, whose callback ends loading and sets the platform and
 * permission status texts.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPermission;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;
import java.util.Vector;

public class ThirdPartyBindContent extends NdFrameInnerContent {

	/**
	 * Views are matched by identity. The checkbox writes its new state straight to ServiceClient.
	 * The bind row opens one of two categories depending on whether a phone is bound. The
	 * platforms row passes both cached lists under the keys list and binded.
	 */
	class BindClickListener implements OnClickListener {

		private BindClickListener() {

		}

		@Override
		public void onClick(View v) {
			if (v == enableCheck) {
				boolean enable = enableCheck.isChecked();
				ServiceClient serviceClient = ServiceClient.getInstance();
				serviceClient.setAccountSettingEnabled(enable, getContext());
			} else if (v == bindItem) {
				ServiceClient serviceClient = ServiceClient.getInstance();
				if (serviceClient.isPhoneBound()) {
					ActivityRouter.popCategory(1109, null);
				} else {
					ActivityRouter.popCategory(1117, null);
				}
			}

			else if (v == platformsItem) {
				// The platforms row does nothing until both lists exist and at least one platform
				// is loaded. A failed load stores an empty platforms list, so the tap stays inert.
				if (accountTypes == null || platforms == null
						|| platforms.size() == 0) {
					return;
				}
				ContentParams params = new ContentParams(4003);
				params.putExtra("list", platforms);
				params.putExtra("binded", accountTypes);
				ActivityRouter.popCategory(1115, params);
			} else if (v == permissionItem) {
				if (BindStateManager.isBound()) {
					ChangePhoneContent.popChangePhone();
				} else {
					BindPhoneInputContent.closeBindPhoneInput();
				}

			}
		}
	}

	/**
	 * These are the keys that replaceListener and removeListeners use to group callbacks by
	 * request kind.
	 */
	private static final int TYPE_ACCOUNT_TYPES = 1;

	private static final int TYPE_PLATFORMS = 2;
	private static final int TYPE_EXTRA = 3;

	private static final int TYPE_PERMISSION = 4;

	protected TextView titleText;
	protected CheckBox enableCheck;

	protected View bindItem;
	protected TextView statusText;

	private View bindingPanel;

	protected View platformsItem;
	private ImageView platformIcon;
	private TextView platformText;
	private TextView platformStatusText;

	protected View permissionItem;
	protected TextView permissionStatusText;

	/**
	 * These stay null until loaded. Once both are non-null, a navigation reuses them instead of
	 * requesting again.
	 */
	private List<NdThirdPartyPlatform> platforms;
	private List<NdThirdAccountTypeInfo> accountTypes;

	public ThirdPartyBindContent(Context context) {
		super(context);

	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(
				ResourceIds.StringIds.account_bind_title);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = true;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.account_bind, null);
	}

	@Override
	protected void bindView(View view) {
		BindClickListener clickListener = new BindClickListener();
		titleText = (TextView) view.findViewById(ResourceIds.Id.bind_title);
		enableCheck = (CheckBox) view.findViewById(ResourceIds.Id.enable_check);
		enableCheck.setOnClickListener(clickListener);

		bindItem = view.findViewById(ResourceIds.Id.bind_phone_item);
		bindItem.setOnClickListener(clickListener);
		statusText = (TextView) view.findViewById(ResourceIds.Id.bind_phone_status);

		bindingPanel = view.findViewById(ResourceIds.Id.binding_panel);

		platformsItem = view.findViewById(ResourceIds.Id.platforms_item);
		platformsItem.setOnClickListener(clickListener);
		platformIcon = (ImageView) view.findViewById(ResourceIds.Id.platform_icon);
		platformText = (TextView) view.findViewById(ResourceIds.Id.platform_text);

		permissionItem = view.findViewById(ResourceIds.Id.permission_item);
		permissionItem.setOnClickListener(clickListener);
		permissionStatusText = (TextView) view.findViewById(ResourceIds.Id.permission_status);
		platformStatusText = (TextView) view.findViewById(ResourceIds.Id.platform_status);

		// The header is filled once, with the account name at bind time, so later updates do not
		// refresh it.
		titleText.setText(getContext().getString(ResourceIds.StringIds.account_bind_header,
				ServiceClient.getInstance().getAccountName()));

		// The progress layout starts hidden, and the permission callback shows it.
		View layoutProgress = view.findViewById(ResourceIds.Id.bind_progress_layout);
		layoutProgress.setVisibility(View.GONE);
	}

	@Override
	protected void updateContent(boolean naviTo, int updateMode) {
		enableCheck.setChecked(ServiceClient.getInstance().isAccountSettingEnabled(getContext()));

		// Navigation waits for the permission callback to set the phone status. Other updates set
		// it at once from ServiceClient's local state.
		if (naviTo) {
			requestPermissionState();
			if (null != platforms && null != accountTypes) {
				updatePlatformView(platforms);
			} else {
				requestAccountTypes();
			}
		} else {
			if (ServiceClient.getInstance().isPhoneBound()) {
				statusText.setText(ResourceIds.StringIds.phone_bound);
			} else {
				statusText.setText(ResourceIds.StringIds.phone_unbound);
			}

			if (null != platforms && null != accountTypes) {
				updatePlatformView(platforms);
			}
		}

		// This runs on every update, so loading stays on until bindPhoneOnce's callback clears it.
		// The in-progress flag is reset before that call.
		setLoading(true);
		BindPhoneManager.setBindInProgress(false);
		BindPhoneManager.bindPhoneOnce(getContext(),
				new BindPhoneManager.DoneCallback() {

					@Override
					public void onDone() {
						setLoading(false);
						platformStatusText
								.setText(ResourceIds.StringIds.platform_status);
						if (BindPhoneManager.isBindingPending()) {
							permissionStatusText
									.setText(ResourceIds.StringIds.binding_pending);
						} else {
							permissionStatusText
									.setText(ResourceIds.StringIds.binding_idle);
						}
					}
				});
	}

	private void requestPermissionState() {
		NdCallbackListener<NdPermission> listener = new NdCallbackListener<NdPermission>() {

			@Override
			public void callback(int nRetCode, NdPermission data) {
				// The listener is removed from the TYPE_PERMISSION group as soon as it fires, and
				// the progress layout is shown whatever the return code.
				removeListeners(TYPE_PERMISSION);

				View layoutProgress = findViewById(ResourceIds.Id.bind_progress_layout);
				layoutProgress.setVisibility(View.VISIBLE);

				// On success, the phone state is read from ServiceClient rather than from the
				// returned NdPermission.
				if (0 == nRetCode) {
					ServiceClient serviceClient = ServiceClient.getInstance();
					if (serviceClient.isPhoneBound()) {
						statusText.setText(ResourceIds.StringIds.phone_bound);
					} else {
						statusText.setText(ResourceIds.StringIds.phone_unbound);
					}

				} else {
					ToastHelper.showErrorToast(this, getContext(), nRetCode);
				}
			}
		};
		replaceListener(TYPE_PERMISSION, listener, true);
		ServiceClient serviceClient = ServiceClient.getInstance();
		serviceClient.getPermission(getContext(), listener);

	}

	private void requestPlatforms() {
		NdCallbackListener<List<NdThirdPartyPlatform>> platformCallback = new NdCallbackListener<List<NdThirdPartyPlatform>>() {

			@Override
			public void callback(int nRetCode, List<NdThirdPartyPlatform> data) {
				setLoading(false);
				removeListeners(TYPE_PLATFORMS);
				if (0 == nRetCode) {
					// A successful but null list is stored as null, so updatePlatformView hides
					// the row and the next navigation requests again.
					platforms = data;
					updatePlatformView(platforms);
				} else {
					platforms = new Vector<NdThirdPartyPlatform>();
					ToastHelper.showErrorToast(this, getContext(), nRetCode);
				}
			}
		};
		setLoading(false);
		replaceListener(TYPE_PLATFORMS, platformCallback, true);
		setLoading(true);
		ServiceClient serviceClient = ServiceClient.getInstance();
		serviceClient.getThirdPartyPlatforms(getContext(), platformCallback);
	}

	private void requestAccountTypes() {
		NdCallbackListener<List<NdThirdAccountTypeInfo>> listener = new NdCallbackListener<List<NdThirdAccountTypeInfo>>() {

			@Override
			public void callback(int nRetCode, List<NdThirdAccountTypeInfo> data) {
				setLoading(false);

				if (0 == nRetCode) {
					// A null success list becomes an empty Vector, so the cache check in
					// updateContent treats the types as loaded.
					accountTypes = (null == data ? new Vector<NdThirdAccountTypeInfo>()
							: data);
					requestPlatforms();
				} else {
					// On failure, both caches get empty lists and the binding panel is hidden.
					// Later navigations then skip both requests, and updatePlatformView hides the
					// platforms row.
					accountTypes = new Vector<NdThirdAccountTypeInfo>();
					platforms = new Vector<NdThirdPartyPlatform>();
					bindingPanel.setVisibility(View.GONE);
					ToastHelper.showErrorToast(this, getContext(), nRetCode);
				}
			}
		};

		setLoading(false);
		replaceListener(TYPE_ACCOUNT_TYPES, listener, true);
		setLoading(true);
		ServiceClient serviceClient = ServiceClient.getInstance();
		serviceClient.getBoundAccountTypes(getContext(), listener);
	}

	private void updatePlatformView(final List<NdThirdPartyPlatform> list) {
		// A null or empty list hides the row. Any non-empty list shows one fixed icon and label,
		// not one entry per platform.
		if (null == list || list.size() == 0) {
			platformsItem.setVisibility(View.GONE);
			return;
		}

		platformsItem.setVisibility(View.VISIBLE);
		platformIcon.setImageResource(ResourceIds.DrawableIds.third_party_icon);
		platformText.setText(ResourceIds.StringIds.third_party_accounts);
	}

	public static void openThirdPartyBind(Context context) {
		ActivityRouter.startViewWithCallback(context, 4, 1102, null);
	}
}
