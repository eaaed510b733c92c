package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.uap.widget.NdActivityDescriptionPlusImageView;

/**
 * Description with a user's icon: binds the texts, then loads the icon into the view's image and
 * keeps the checksum that came with it.
 */
public class DescriptionIconItem extends DescriptionBinder {
	protected NdActivityDescriptionPlusImageView imageView;
	protected IconItem<?> iconItem;
	protected NdCallbackListener<NdIcon> iconCallback;

	public DescriptionIconItem(NdActivityDescriptionPlusImageView view, IconItem<?> item) {
		super(view, item);
		this.imageView = view;
		this.iconItem = item;
	}

	@Override
	public void bindView() {
		// The texts are bound before the icon request starts.
		super.bindView();
		loadIcon();
	}

	/**
	 * A null id sends no request; a null checksum is sent as "".
	 */
	private void loadIcon() {
		String id = iconItem.getIconId();
		if (null == id) {
			return;
		}
		String checkSum = iconItem.getCheckSum();
		if (null == checkSum) {
			checkSum = "";
		}
		iconCallback = new NdCallbackListener<NdIcon>() {
			@Override
			public void callback(int code, NdIcon icon) {
				// The code is ignored; a null icon or image leaves the current image and checksum.
				if (null == icon) {
					return;
				}
				Bitmap bitmap = icon.getImg();
				if (null != bitmap) {
					// The checksum changes only together with a shown image, so the next request
					// sends the checksum of what is on screen.
					iconItem.setCheckSum(icon.getCheckSum());
					imageView.imageView.setImageBitmap(bitmap);
				}
			}
		};
		requestIcon(id, checkSum, iconCallback);
	}

	/**
	 * Protected so a subclass can fetch the icon another way.
	 */
	protected void requestIcon(String id, String checkSum, NdCallbackListener<NdIcon> callback) {
		Context context = imageView.getContext();
		ServiceClient.getInstance().loadUserIcon(id, checkSum,
				DeviceUtil.getScreenLayoutType(context), context, callback);
	}
}
