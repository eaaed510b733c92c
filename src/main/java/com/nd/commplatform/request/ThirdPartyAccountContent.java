/*
 * Binds a third-party platform account from an entered account and password. open first fetches
 * account types. If the platform's type is found and validated, it shows ThirdPlatformContent.
 * Otherwise, including on failure or an empty list, savePlatform hands the platform over under id
 * 114 and pops category 1009, and setupView reads it back through loadPlatform. The title click
 * listener checks the inputs, submits them, and on success shows ThirdPlatformContent and pops
 * view 1009.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.HashMap;
import java.util.List;

public class ThirdPartyAccountContent extends NdFrameInnerContent {

	/**
	 * Never null after loadPlatform, which falls back to a new empty NdThirdPartyPlatform;
	 * setupView and the hint both call getName on it.
	 */
	private NdThirdPartyPlatform platform;

	private EditText accountInput;

	private EditText passwordInput;

	private TextView hintView;

	public ThirdPartyAccountContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.thirdPartyAccount, null);
	}

	@Override
	protected void bindView(View contentView) {
		accountInput = contentView.findViewById(ResourceIds.Id.accountInput);
		// 绑定邮箱后缀提示下拉框
		EmailSuggestHelper.attach(accountInput);
		passwordInput = contentView.findViewById(ResourceIds.Id.passwordInput);
		hintView = contentView.findViewById(ResourceIds.Id.platformHint);
		// Stays hidden until updateContent shows it with the platform name.
		hintView.setVisibility(View.GONE);
	}

	@Override
	protected void updateContent(boolean createViews, int requestId) {
		// Only the view-creating pass fills the hint, using the platform name as the format
		// argument.
		if (createViews && null != platform) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(getContext().getString(ResourceIds.StringIds.thirdPartyAccountHint, platform.getName()));
		}
	}

	@Override
	public NdFrameInnerContent selectPage(int page) {
		// 绑定邮箱后缀提示下拉框
		EmailSuggestHelper.attach(accountInput);
		return super.selectPage(page);
	}

	@Override
	protected void setupView() {
		// Must run before the title is built, since the title and the click listener read
		// platform.
		loadPlatform();

		refreshPending = true;
		focused = true;
		hasTitle = true;
		name = getContext().getString(ResourceIds.StringIds.bindThirdPartyAccount);
		// Plain concatenation with no separator; for example, a name "Bind " and platform "X"
		// gives "Bind X" only if the resource string ends in a space.
		secondaryTitle = name + platform.getName();
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declared final so the callback can put the account into the success message.
				final String account = accountInput.getText().toString();
				String password = passwordInput.getText().toString();
				// 判断空
				if (TextUtils.isEmpty(account)) {
					ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.accountEmpty);
					return;
				}
				if (TextUtils.isEmpty(password)) {
					ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.passwordEmpty);
					return;
				}
				NdCallbackListener callback = new NdCallbackListener() {
					@Override
					public void callback(int iRet, Object arg1) {
						// A return code of 0 means success; any other code is shown as an error
						// toast.
						if (iRet == 0) {
							// 成功返回第三方账号界面
							String toast = getContext().getString(ResourceIds.StringIds.bindThirdPartyAccountSuccess, new String[]{
									platform.getName(), account, ServiceClient.getInstance().getCurrentAccount()});
							ToastHelper.showToast(getContext(), toast);
							// ThirdPlatformContent is shown before view 1009 is popped, so the
							// user returns to the platform screen.
							ThirdPlatformContent.show(platform);
							ActivityRouter.popView(1009);
						} else {
							ToastHelper.showErrorToast(this, getContext(), iRet);
						}
					}
				};
				// The callback is registered with this content before the request starts.
				addListener(callback);
				// 调用服务端验证
				ServiceClient.getInstance().bindThirdPartyAccount(platform.getType(), account, password, getContext(),
						callback);
			}
		};
		allowBack = true;
		scrollable = true;
	}

	/**
	 * Does not open this page directly; fetchAccountTypes decides whether the form or
	 * ThirdPlatformContent appears.
	 */
	public static void open(NdFrameInnerContent content, NdThirdPartyPlatform platform) {
		fetchAccountTypes(content, platform);
	}

	private void loadPlatform() {
		// Reads and then unregisters id 114, the id savePlatform registers, so the platform is
		// consumed once.
		ContentParams contentParams = ActivityRouter.getCallback(114);
		if (contentParams != null) {
			platform = (NdThirdPartyPlatform) contentParams.getExtra("ndThirdPartyPlatform");
		}
		if (platform == null) {
			platform = new NdThirdPartyPlatform();
		}
		ActivityRouter.unregisterCallbackById(114);
	}

	private static void fetchAccountTypes(final NdFrameInnerContent content, final NdThirdPartyPlatform platform) {
		NdCallbackListener callback = new NdCallbackListener() {

			public void onAccountTypes(int error, List<NdThirdAccountTypeInfo> list) {
				// Loading is cleared first on every outcome, pairing with the setLoading(true)
				// before the request.
				content.setLoading(false);
				// A non-empty list is indexed by account type. An error, a null list or an empty
				// list all go straight to the binding form.
				if (error == 0 && null != list && !list.isEmpty()) {
					handleAccountTypes(DeviceUtil.indexByAccountType(list), platform);
				} else {
					savePlatform(platform);
				}
			}

			@Override
			public void callback(int error, Object result) {
				onAccountTypes(error, (List<NdThirdAccountTypeInfo>) result);
			}
		};
		content.addListener(callback);
		content.setLoading(true);
		ServiceClient.getInstance().fetchAccountTypes(content.getContext(), callback);
	}

	private static void handleAccountTypes(HashMap<Integer, NdThirdAccountTypeInfo> accountTypes,
			NdThirdPartyPlatform platform) {
		// platform.getType() must parse as an integer, or parseInt throws NumberFormatException;
		// the parsed value is the lookup key.
		NdThirdAccountTypeInfo accountTypeInfo = accountTypes.get(Integer.parseInt(platform.getType()));
		// A validated entry for this type goes straight to ThirdPlatformContent. A missing or
		// unvalidated one opens the binding form via savePlatform.
		if (null != accountTypes && null != accountTypeInfo && accountTypeInfo.isValidated()) {
			ThirdPlatformContent.show(platform);
		} else {
			savePlatform(platform);
		}

	}

	private static void savePlatform(NdThirdPartyPlatform platform) {
		// Id 114 and the extra key must match what loadPlatform reads back.
		ContentParams params = new ContentParams(114);
		params.putExtra("ndThirdPartyPlatform", platform);
		ActivityRouter.popCategory(1009, params);
	}

}
