/*
 * Shows the third-party login platforms in three groups: the ones bound to the account, the one
 * the session is signed in with, and the ones not yet bound. A forced update reads the platform
 * list and bound-account list from router callback 4003, then renderPlatforms rebuilds every group
 * from those two fields. Tapping a bound, validated platform asks to confirm unbinding it, and
 * tapping an unbound or unverified one opens a binding screen through the router. Icon loads and
 * unbind results arrive asynchronously through listeners registered with addListener, and a
 * successful unbind removes the entry from bindedAccounts and redraws.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;
import java.util.Vector;

public class ThirdPartyBindPage2 extends NdFrameInnerContent {

	/**
	 * Full platform list from the router extras; while it is null renderPlatforms draws nothing.
	 */
	private List<NdThirdPartyPlatform> platforms;
	/**
	 * Bound accounts, read by findBindedInfo and handed on to the binding screen; a successful
	 * unbind removes entries from this list in place.
	 */
	private List<NdThirdAccountTypeInfo> bindedAccounts;

	public ThirdPartyBindPage2(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		// Only sets base-class presentation fields; the page content is built in updateContent.
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(Res.StringIds.bindPageTitle);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = true;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(Res.Layout.thirdPartyBindPage, null);
	}

	@Override
	protected void bindView(View view) {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void updateContent(boolean force, int direction) {
		// Only a forced update reads callback 4003, and it unregisters the callback afterwards, so
		// a later forced update finds nothing and returns without redrawing, while a non-forced
		// update redraws from the stored lists.
		if (force) {
			ContentParams ca = ActivityRouter.getCallback(4003);
			if (null == ca) {
				return;
			}
			platforms = (List<NdThirdPartyPlatform>) ca.getExtra("list");
			bindedAccounts = (List<NdThirdAccountTypeInfo>) ca.getExtra("binded");
			ActivityRouter.unregisterCallbackById(4003);
		}
		renderPlatforms(platforms);
	}

	/**
	 * Each group clears its views before filling, so repeated calls, such as the redraw after an
	 * unbind, never duplicate rows. Example: with the session on type "3" and bound types 3 and 5,
	 * platforms of type 3, 5 and 7 land in the current, bound and unbound groups.
	 */
	private void renderPlatforms(List<NdThirdPartyPlatform> platforms) {
		if (null == platforms) {
			return;
		}

		PlatformClickListener clickListener = new PlatformClickListener();

		LayoutInflater inflater = LayoutInflater.from(getContext());

		Vector<NdThirdPartyPlatform> notBinded = new Vector<NdThirdPartyPlatform>(platforms.size());
		NdThirdPartyPlatform currentPlatform = null;

		ViewGroup bindedBar = (ViewGroup) findViewById(Res.id.boundPlatformGroup);
		bindedBar.removeAllViews();
		// Hides the divider on the first row of each group.
		boolean first = true;
		int size = platforms.size();
		for (int i = 0; i < size; ++i) {
			NdThirdPartyPlatform platform = platforms.get(i);

			// The current-account test comes first, so the signed-in platform appears only in the
			// current group even when it is also bound.
			if (isCurrentAccount(platform)) {
				currentPlatform = platform;
			} else {
				if (findBindedInfo(platform) == null) {
					notBinded.add(platform);
				} else {
					View platformView = inflater.inflate(Res.Layout.thirdPartyPlatformItem, null);

					View bg = platformView.findViewById(Res.id.platformItemBackground);
					View lineV = platformView.findViewById(Res.id.platformItemDivider);
					ImageView icon = (ImageView) platformView.findViewById(Res.id.platformItemIcon);
					TextView name = (TextView) platformView.findViewById(Res.id.platformItemName);
					TextView hint = (TextView) platformView.findViewById(Res.id.platformItemHint);

					lineV.setVisibility(first ? View.GONE : View.VISIBLE);
					loadIcon(icon, platform);
					name.setText(platform.getName());

					hint.setText(getContext().getString(Res.StringIds.boundHint));
					// findBindedInfo is non-null in this branch; an unverified binding swaps the
					// bound hint for the unverified hint.
					if (!findBindedInfo(platform).isValidated()) {
						hint.setText(Res.StringIds.unverifiedHint);
					}
					hint.setVisibility(View.VISIBLE);

					// PlatformClickListener reads this tag back to learn which platform was
					// tapped.
					bg.setTag(platform);
					bg.setOnClickListener(clickListener);

					bindedBar.addView(platformView, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					first = false;
				}
			}
		}
		// A group with no rows is hidden entirely.
		bindedBar.setVisibility(bindedBar.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		ViewGroup currentBar = (ViewGroup) findViewById(Res.id.currentPlatformGroup);
		currentBar.removeAllViews();
		first = true;
		if (currentPlatform != null) {
			NdThirdPartyPlatform platform = currentPlatform;

			View platformView = inflater.inflate(Res.Layout.thirdPartyPlatformItem, null);

			// The current row switches to the alternate panel and gets no click listener, so it
			// cannot be tapped.
			platformView.findViewById(Res.id.platformItemNormalPanel).setVisibility(View.GONE);
			platformView.findViewById(Res.id.platformItemCurrentPanel).setVisibility(View.VISIBLE);
			View lineV = platformView.findViewById(Res.id.platformItemDivider);
			ImageView icon = (ImageView) platformView.findViewById(Res.id.platformItemIcon);
			TextView name = (TextView) platformView.findViewById(Res.id.platformItemCurrentName);

			lineV.setVisibility(first ? View.GONE : View.VISIBLE);
			loadIcon(icon, platform);
			name.setText(platform.getName());

			currentBar.addView(platformView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			first = false;
		}
		currentBar.setVisibility(currentBar.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		ViewGroup unbindedBar = (ViewGroup) findViewById(Res.id.unboundPlatformGroup);
		unbindedBar.removeAllViews();
		first = true;
		for (int i = 0; i < notBinded.size(); ++i) {
			NdThirdPartyPlatform platform = notBinded.get(i);

			View platformView = inflater.inflate(Res.Layout.thirdPartyPlatformItem, null);

			View bg = platformView.findViewById(Res.id.platformItemBackground);
			View lineV = platformView.findViewById(Res.id.platformItemDivider);
			ImageView icon = (ImageView) platformView.findViewById(Res.id.platformItemIcon);
			TextView name = (TextView) platformView.findViewById(Res.id.platformItemName);
			TextView hint = (TextView) platformView.findViewById(Res.id.platformItemHint);

			lineV.setVisibility(first ? View.GONE : View.VISIBLE);
			loadIcon(icon, platform);
			name.setText(platform.getName());

			hint.setText(getContext().getString(Res.StringIds.unboundHint));
			hint.setVisibility(View.VISIBLE);

			bg.setTag(platform);
			bg.setOnClickListener(clickListener);

			unbindedBar.addView(platformView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			first = false;
		}
		unbindedBar.setVisibility(unbindedBar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each icon gets its own callback, registered with addListener before the request is sent.
	 */
	private void loadIcon(ImageView icon, NdThirdPartyPlatform platform) {
		IconCallback callback = new IconCallback(icon, platform);
		addListener(callback);
		ServiceClient.getInstance().loadPlatformIcon(platform.getType(), platform.getCheckSum(), getContext(), callback);
	}

	class IconCallback extends NdCallbackListener {
		private ImageView iconView;
		@SuppressWarnings("unused")
		private NdThirdPartyPlatform platform;

		public IconCallback(ImageView imageView_, NdThirdPartyPlatform platform_) {
			iconView = imageView_;
			platform = platform_;
		}

		@Override
		public void callback(int code, Object icon) {
			onIconLoaded(code, (NdIcon) icon);
		}

		public void onIconLoaded(int code, NdIcon icon) {
			// Only a success code with a bitmap replaces the image; any failure leaves the
			// layout's default icon.
			if (0 == code && null != icon) {
				if (icon.getImg() != null)
					iconView.setImageBitmap(icon.getImg());
			}
		}
	}

	class PlatformClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			NdThirdPartyPlatform tag = (NdThirdPartyPlatform) view.getTag();
			final NdThirdAccountTypeInfo bindedInfo = findBindedInfo(tag);
			if (null != bindedInfo && bindedInfo.isValidated()) {
				NdThirdAccountTypeInfo info = SessionState2.getInstance()
						.getThirdAccountType();
				// Blocks unbinding the platform the session is signed in with, by comparing the
				// session account type's string form with the tapped type.
				if (info == null
						|| !(String.valueOf(info.getAccountType()))
								.equals(tag.getType())) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setMessage(getResources().getString(
							Res.StringIds.unbindConfirmMessage, tag.getName(), ""));
					builder.setPositiveButton(Res.StringIds.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									unbindAccount(bindedInfo.getAccountType()
											+ "", bindedInfo.getAccountName());
									dialog.cancel();
								}
							});
					builder.setNegativeButton(Res.StringIds.cancel, null);
					AlertDialog alert = builder.show();
					// The dialog closes only through its buttons, not by a touch outside it.
					alert.setCanceledOnTouchOutside(false);

				}
			} else {
				// Unbound or unverified platforms open a binding request 4004 carrying the tapped
				// platform and the bound list; login type 1 pops category 1116 and any other type
				// pops 1118.
				ContentParams ca = new ContentParams(4004);
				ca.putExtra("platform", view.getTag());
				ca.putExtra("binded", bindedAccounts);
				if (tag.getLoginType() == 1) {
					ActivityRouter.popCategory(1116, ca);
				} else {
					ActivityRouter.popCategory(1118, ca);
				}

			}
		}
	}

	/**
	 * Returns the first bound account whose account type, as a string, matches the platform type
	 * ignoring case; null when the list is null or nothing matches.
	 */
	private NdThirdAccountTypeInfo findBindedInfo(NdThirdPartyPlatform platform) {

		String type = platform.getType();
		if (null == bindedAccounts) {
			return null;
		}
		int size = bindedAccounts.size();
		for (int i = 0; i < size; ++i) {
			if ((String.valueOf(bindedAccounts.get(i).getAccountType()))
					.equalsIgnoreCase(type)) {
				return bindedAccounts.get(i);
			}
		}
		return null;
	}

	/**
	 * False when the session has no third-party account.
	 */
	private boolean isCurrentAccount(NdThirdPartyPlatform platform) {
		NdThirdAccountTypeInfo info = SessionState2.getInstance()
				.getThirdAccountType();
		if (null == info) {
			return false;
		}
		return (String.valueOf(info.getAccountType()))
				.equalsIgnoreCase(platform.getType());

	}

	private void unbindAccount(String accountType, String accountName) {
		NdCallbackListener callback = new NdCallbackListener() {

			public void onUnbindResult(int code, String bindedTypes) {
				setLoading(false);
				if (code == 0) {
					NdThirdAccountTypeInfo removedInfo = null;
					for (NdThirdAccountTypeInfo info : bindedAccounts) {
						// The result string is parsed as an integer account type and compared with
						// the unboxed value; a non-numeric result would throw
						// NumberFormatException.
						if (info.getAccountType() == Integer.valueOf(bindedTypes)) {
							removedInfo = info;
							break;
						}
					}
					if(removedInfo != null)
						bindedAccounts.remove(removedInfo);
					
					// Redraws with the reduced list, so the unbound platform moves from the bound
					// group to the unbound group.
					renderPlatforms(platforms);
				} else {
					// On failure only a toast is shown and both lists stay unchanged.
					ToastHelper.showErrorToast(this, 
							ThirdPartyBindPage2.this.getContext(), code);
				}

			}

			@Override
			public void callback(int code, Object result) {
				onUnbindResult(code, (String) result);
			}
		};
		addListener(callback);
		setLoading(false);
		ServiceClient.getInstance().unbindThirdAccount(getContext(), accountType, accountName, callback);
		// The loading indicator stays on until onUnbindResult turns it off.
		setLoading(true);
	}
}
