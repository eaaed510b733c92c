/*
 * Binds one feed row: poster name, content text, display name, avatar and an optional thumbnail
 * gallery, all filled from a shared UserFangleModel. bind and reset destroy the pending avatar
 * callback before changing the model. Thumbnail callbacks are tracked only through the tag on each
 * ImageView, so one is destroyed when its view is recycled for another position. New checksums
 * found by the avatar or thumbnails are written back through the model.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.request.UserFangleModel.ItemImage;
import com.nd.commplatform.widget.NdUserFangleItem;

public class UserFangleHolder<T> extends BaseHolder {
	
	private UserFangleModel<T> model;
	
	private NdUserFangleItem itemView;
	private NdCallbackListener<NdIcon> iconCallback;

	private FangleImageAdapter<T> imageAdapter;
	
	public UserFangleHolder(NdUserFangleItem item, UserFangleModel<T> dataItem) {
		model = dataItem;
		itemView = item;
	}
	
	public void bind(T entry) {
		cancelPendingLoad();
		updateBackground();
		
		model.setItem(entry);
		itemView.titleView.setText(model.getNickNameSafe());
		itemView.contentView.setText(model.getDisplayTextSafe());
		itemView.subtitleView.setText(model.getDisplayName());
		
		loadIcon(model.getUinSafe(), model.getCheckSumSafe());
		bindImages(model.getImagesSafe());
	}
	
	public void reset() {
		cancelPendingLoad();
		updateBackground();
		
		model.setItem(null);
		itemView.titleView.setText(AppResources.StringIds.emptyItemText);
		itemView.contentView.setText("");
		itemView.subtitleView.setText("");
		setDefaultIcon();
		itemView.imageGallery.setVisibility(View.GONE);
		
	}
	
	private void setDefaultIcon() {
		itemView.iconView.setImageResource(AppResources.DrawableIds.defaultUserIcon);
	}
	
	/**
	 * Only the avatar callback is cancelled here; thumbnail callbacks are reached solely through
	 * the view tags in the adapter.
	 */
	private void cancelPendingLoad() {
		if (iconCallback != null) {
			iconCallback.destroy();
			iconCallback = null;
		}
	}
	
	private void loadIcon(String id, String checkSum) {
		setDefaultIcon();
		if (null == id) {
			return;
		}
		if (null == checkSum) {
			checkSum = "";
		}
		
		ServiceClient client = ServiceClient.getInstance();
		this.iconCallback = new NdCallbackListener<NdIcon>() {

			public void onIconLoaded(int requestId, NdIcon obj) {
				if (null == obj) {
					return;
				}
					
				Bitmap avatar = obj.getImg();
				if (avatar != null) {
					model.updateCheckSum(obj.getCheckSum());
					itemView.iconView.setImageBitmap(avatar);
				}
			}

			@Override
			public void callback(int requestId, NdIcon obj) {
				onIconLoaded(requestId, obj);
			}
		};

		client.loadUserIcon(id, checkSum, DeviceUtil.getScreenLayoutType(itemView.getContext()), itemView.getContext(), iconCallback);
	}
	
	private void bindImages(UserFangleModel.ItemImage[] images) {
		if (null != images && images.length > 0) {
			// The adapter is created once per holder and reused; later binds replace its data and
			// notify the gallery.
			if (null == imageAdapter) {
				imageAdapter = new FangleImageAdapter<T>(itemView.getContext());
				imageAdapter.setData(images, model);
				itemView.imageGallery.setAdapter(imageAdapter);
			} else {
				imageAdapter.setData(images, model);
				imageAdapter.notifyDataSetChanged();
			}
			
			//总是让最中间的图片作为选中状态
			int selection = images.length / 2;
			// The middle index is selected: 3 images give index 1 and 6 images give index 3.
			itemView.imageGallery.setSelection(selection);
			itemView.imageGallery.setVisibility(View.VISIBLE);
		} else {
			// Null or empty image arrays hide the gallery, including the empty-model case where
			// getImagesSafe returns null.
			itemView.imageGallery.setVisibility(View.GONE);
		}
	}
	
	private void updateBackground() {
		// Even positions use the even background and odd positions the odd one.
		if (getPosition() % 2 == 0) {
			itemView.setBackgroundResource(AppResources.DrawableIds.listItemBgEven);
		} else {
			itemView.setBackgroundResource(AppResources.DrawableIds.listItemBgOdd);
		}
	}
	
	static final class FangleImageAdapter<T> extends BaseAdapter {
		
		private static final String TAG = "ImageAdapter";
		private Context context;
		private UserFangleModel<T> model;
		private ItemImage images[];
		
		public FangleImageAdapter(Context context) {
			this.context = context;
		}

		public void setData(ItemImage[] data, UserFangleModel<T> model) {
			images = data;
			this.model = model;
		}
		
		@Override
		public int getCount() {
			if (null == images) {
				return 0;
			}
			return images.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Ids count down from Integer.MAX_VALUE, so each position gets a distinct id, with
			// position 0 at 2147483647.
			return Integer.MAX_VALUE - position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Logs each gallery view request with its position at debug level.
			Log.d(TAG, "getView Position:" + String.valueOf(position));
			
			ImageView img = (ImageView)convertView;
			if (null == img) {
				img = new ImageView(context);
                // Thumbnails are 40 by 40 pixels, a size that does not change with screen density.
                img.setLayoutParams(new Gallery.LayoutParams(40, 40));
                img.setScaleType(ScaleType.FIT_XY);
                
			} else {
				// A recycled view's earlier callback is destroyed and its tag cleared before the
				// view shows a new position.
				NdCallbackListener<NdIcon> listener = (NdCallbackListener<NdIcon>)img.getTag();
				if (listener != null) {
					listener.destroy();
					img.setTag(null);
				}
			}
			
			loadImage(position, images[position], img);
			return img;
		}
		
		
		private void loadImage(final int position, ItemImage image, final ImageView imageView) {
			// The placeholder matches the type; other types get resource 0, which leaves the view
			// without an image.
			if (ItemImage.TYPE_REMOTE == image.type) {
				imageView.setImageResource(AppResources.DrawableIds.defaultUserIcon);
			} else if (ItemImage.TYPE_APP == image.type) {
				imageView.setImageResource(AppResources.DrawableIds.defaultAppIcon);
			} else {
				imageView.setImageResource(0);
			}
			// Without an id no request is sent and the placeholder stays.
			if (null == image.id) {
				return;
			}
			if (null == image.checkSum) {
				image.checkSum = "";
			}
			
			NdCallbackListener<NdIcon> listener = new NdCallbackListener<NdIcon>() {

				public void onIconLoaded(int requestId, NdIcon obj) {
					if (null == obj) {
						return;
					}
						
					Bitmap avatar = obj.getImg();
					if (avatar != null) {
						imageView.setImageBitmap(avatar);
						
						String update = obj.getCheckSum();
						// The bounds check guards against a shorter array set by a later setData;
						// the model is updated only when the checksum differs.
						if (null != update && position < images.length && !update.equals(images[position].checkSum)) {
							images[position].checkSum = obj.getCheckSum();
							model.updateImage(images[position]);
						}
					}
				}

				@Override
				public void callback(int requestId, NdIcon obj) {
					onIconLoaded(requestId, obj);
				}
			};
			
			ServiceClient client = ServiceClient.getInstance();
			imageView.setTag(listener);
			
			// Types other than remote and app get a tagged callback but no request.
			if (ItemImage.TYPE_REMOTE == image.type) {
				client.loadUserIcon(image.id, image.checkSum, DeviceUtil.getScreenLayoutType(context), context, listener);
			} else if (ItemImage.TYPE_APP == image.type) {
				client.loadAppIcon(image.id, image.checkSum, 1, context, listener);
			}
		}
		
	}
}
