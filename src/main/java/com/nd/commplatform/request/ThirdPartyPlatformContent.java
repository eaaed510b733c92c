/*
 * Builds a tappable row for each third-party platform in the list handed over through callback id
 * 4001, and routes a tap on a row onward with that platform. updateContent reads the list and then
 * unregisters the callback. addPlatformItems inflates one row per platform into the items
 * container, starts an icon request for it and tags its button with the platform, which the click
 * listener reads back.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.ui.request.Res.Id;
import com.nd.commplatform.ui.request.Res.Layout;
import com.nd.commplatform.ui.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

public class ThirdPartyPlatformContent extends NdFrameInnerContent {
	private List<NdThirdPartyPlatform> platforms;

	public ThirdPartyPlatformContent(Context context) {
		super(context);
	}
	
	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(StringIds.third_platform_list_title);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = true;
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		View contentView = inflater.inflate(Layout.third_platform_list, null);
		return contentView;
	}
	
	@Override
	protected void bindView(View view) {
	}
	
	@Override
	protected void updateContent(boolean focused, int callId) {
		if (focused) {
			ContentParams params = ActivityRouter.getCallback(4001);
			if (null == params) {
				return;
			}
			
			// A null list adds no rows, but the callback is still unregistered.
			platforms = (List<NdThirdPartyPlatform>) params.getExtra("list");
			
			addPlatformItems(platforms);
			ActivityRouter.unregisterCallbackById(4001);
		}
	}
	
	private void addPlatformItems(List<NdThirdPartyPlatform> platforms) {
		if (null == platforms) {
			return;
		}
		
		PlatformClickListener onClickListener = new PlatformClickListener();
		ViewGroup itemsLayer = (ViewGroup)findViewById(Id.platform_items);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		final int platformCount = platforms.size();
		for (int i=0; i<platformCount; i++) {
			final NdThirdPartyPlatform platform = platforms.get(i);
			View widget = inflater.inflate(Layout.third_platform_item, null);
			
			View clickButton = widget.findViewById(Id.platform_button);
			View dividingLine = widget.findViewById(Id.platform_divider);
			ImageView iconView = (ImageView)widget.findViewById(Id.platform_icon);
			TextView titleView = (TextView)widget.findViewById(Id.platform_title);
			
			titleView.setText(getContext().getString(StringIds.third_platform_item_text, platform.getName()));
			loadPlatformIcon(iconView, platform);
			// The first row has no divider above it; every later row shows one.
			dividingLine.setVisibility((0==i?View.GONE:View.VISIBLE));
			
			// The click listener gets the platform only from this tag, so the tag and listener
			// must be set together.
			clickButton.setTag(platform);
			clickButton.setOnClickListener(onClickListener);
			itemsLayer.addView(widget, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	private void loadPlatformIcon(ImageView iconView, NdThirdPartyPlatform platform) {
		PlatformIconCallback callback = new PlatformIconCallback(iconView, platform);
		// The callback is registered with this content before the icon request is sent.
		addListener(callback);
		ServiceClient.getInstance().getPlatformIcon(platform.getType(), platform.getCheckSum(), getContext(), callback);
	}
	
	class PlatformClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			final ContentParams params = new ContentParams(4002);
			params.putExtra("platform", v.getTag());
			// The platform goes out under "platform" in params with id 4002. A login type of 1
			// pops category 1008, and any other value pops 1012.
			if (((NdThirdPartyPlatform)v.getTag()).getLoginType() == 1) {
				ActivityRouter.popCategory(1008, params);
			}
			else {
				ActivityRouter.popCategory(1012, params);
			}
		}
	}
	
	class PlatformIconCallback extends NdCallbackListener<NdIcon> {
		private ImageView iconView;
		private NdThirdPartyPlatform platform;
		
		public PlatformIconCallback(ImageView iconView, NdThirdPartyPlatform platform) {
			this.iconView = iconView;
			this.platform = platform;
		}
		
		@Override
		public void callback(int error, NdIcon icon) {
			// Sets a bitmap only when there is no error and both the icon and its image are
			// present; otherwise the icon view keeps what the layout gave it.
			if (0 == error && null != icon) {
				if (null != icon.getImg()) {
					iconView.setImageBitmap(icon.getImg());
				}
			}
		}
	}

}
