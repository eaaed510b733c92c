/*
 * Invite screen with a button that opens the friend-invite content and a list of third-party
 * platforms. launchInvite and sendInviteApp store invite text and an app id under callback id 116
 * and route to category 104. On the first updateContent, restoreInviteData reads them, overriding
 * the app id taken from ServiceClient in the constructor. loadThirdPartyPlatforms then fetches the
 * platform list and inflates one row per platform; each row fetches its own icon and opens
 * ThirdPartyAccountContent when tapped.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

public class InviteContent extends NdFrameInnerContent {

	private View inviteButton;
	private LinearLayout platformContainer;
	
	private int appId;
	/**
	 * Stays null unless the stored params carry "inviteDesc"; sendInviteApp never sets it.
	 */
	private String inviteDesc;
	
	public InviteContent(Context context) {
		super(context);
		// Default app id; restoreInviteData replaces it when the params carry "app".
		appId = ServiceClient.getInstance().getAppId();
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.invite, null);
	}

	@Override
	protected void bindView(View contentView) {
		inviteButton = findViewById(ResourceIds.Id.inviteButton);
		inviteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the fields at click time, so values restored in updateContent are used.
				InviteFriendContent.launch(inviteDesc, appId);
			}
		});
		platformContainer = (LinearLayout)findViewById(ResourceIds.Id.platformContainer);
	}

	@Override
	protected void updateContent(boolean firstLoad, int page) {
		// Rows are only appended to the container, so loading again on a refresh would duplicate
		// them.
		if (!firstLoad) {
			return;
		}

		restoreInviteData();
		loadThirdPartyPlatforms();
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(ResourceIds.StringIds.inviteTitle);
		hasTitle = false;
		allowBack = true;
		scrollable = true;
	}

	private void loadThirdPartyPlatforms() {
		NdCallbackListener<List<NdThirdPartyPlatform>> platformCallback = new NdCallbackListener<List<NdThirdPartyPlatform>>() {
			@Override
			public void callback(int errCode, final List<NdThirdPartyPlatform> originPlatforms) {
				// Cleared before the error check, so the loading state ends on failure too.
				setLoading(false);
				if (errCode != 0) {
					return;
				}
				if (originPlatforms != null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					for (final NdThirdPartyPlatform originPlatform : originPlatforms) {
						// listing stops at the first platform whose type is not 1
						if (!originPlatform.getType().equals(String.valueOf(1))) {
							return;
						}
						View platformView = inflater.inflate(ResourceIds.Layout.thirdPartyPlatformItem, null);
						// The row is added before its icon arrives; the icon callback sets the
						// image later, and a failed fetch leaves the layout's default image.
						platformContainer.addView(platformView);
						final ImageView iconView = (ImageView) platformView.findViewById(ResourceIds.Id.platformIcon);
						TextView nameView = (TextView) platformView.findViewById(ResourceIds.Id.platformName);
						nameView.setText(originPlatform.getName());

						NdCallbackListener<NdIcon> iconCallback = new com.nd.commplatform.NdCallbackListener<NdIcon>() {
							@Override
							public void callback(int errCode, NdIcon originData) {
								if (errCode != 0 || originData == null || originData.getImg() == null) {
									return;
								}

								iconView.setImageBitmap(originData.getImg());
							}
						};
						ServiceClient.getInstance().fetchPlatformIcon(originPlatform.getType(), originPlatform.getCheckSum(), getContext(),
								iconCallback);
						// The platform is kept as the row's tag, and the click handler reads it
						// back from the clicked view.
						platformView.setTag(originPlatform);
						platformView.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								NdThirdPartyPlatform tagPlatform = (NdThirdPartyPlatform) v.getTag();
								if (tagPlatform != null) {
									ThirdPartyAccountContent.open(InviteContent.this, tagPlatform);
								}
							}
						});
					}
				}
			}
		};
		addListener(platformCallback);
		
		setLoading(true);
		ServiceClient.getInstance().fetchThirdPartyPlatforms(getContext(), platformCallback);
	}
	
	public static void sendInviteApp(int appId) {
		// Same id 116 that restoreInviteData reads; only "app" is stored, so inviteDesc stays
		// null.
		ContentParams params = new ContentParams(116);
		params.putExtra("app", Integer.valueOf(appId));
		ActivityRouter.popCategory(104, params);
	}
	
	private void restoreInviteData() {
		ContentParams params = ActivityRouter.getCallback(116);
		if (params == null) {
			return;
		}

		inviteDesc = (String)params.getExtra("inviteDesc");
		// A missing "app" keeps the app id from the constructor.
		Integer appVal = (Integer)params.getExtra("app");
		if (appVal != null) {
			appId = appVal.intValue();
		}
		
		// Reached only when params exist, so the stored entry is removed after it has been read.
		ActivityRouter.unregisterCallbackById(116);
	}
	
	public static void launchInvite(Context context, String inviteDesc, int appId) {
		ContentParams params = new ContentParams(116);
		params.putExtra("inviteDesc", inviteDesc);
		params.putExtra("app", Integer.valueOf(appId));
		// Unlike sendInviteApp, this starts the view from the given context and passes both
		// extras.
		ActivityRouter.startViewWithCallback(context, -1, 104, params);
	}
	
}
