/*
 * Binds one feed row: poster name, content, a display name, an avatar and an optional horizontal
 * gallery of thumbnails, each loaded asynchronously. Row data flows through a shared
 * UserFangleModel that bind fills and reset empties. The nested adapter creates or recycles one
 * ImageView per thumbnail, keeps each thumbnail callback in a list and tags each view with its
 * callback, so both cancelPendingLoad and view recycling can destroy earlier requests. New
 * checksums from the avatar and thumbnails are pushed back into the model.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.request.UserFangleModel.ItemImage;
import com.nd.commplatform.widget.NdUserFangleExtItem;

import java.util.ArrayList;
import java.util.List;

public class UserFangleExtHolder<T> extends BaseHolder {
	
	private UserFangleModel<T> model;
	
	private NdUserFangleExtItem itemView;
	private NdCallbackListener<NdIcon> iconCallback;

	private ExtImageAdapter<T> imageAdapter;
	
	public UserFangleExtHolder(NdUserFangleExtItem item, UserFangleModel<T> dataItem) {
		model = dataItem;
		itemView = item;
	}
	
	public void bind(T entry) {
		// Pending avatar and thumbnail requests are cancelled before the model changes, so
		// callbacks for the previous entry are destroyed first.
		cancelPendingLoad();
		updateBackground();
		
		model.setItem(entry);
		itemView.titleView.setText(model.getNickNameSafe());
		itemView.contentView.setContent(model.getDisplayTextSafe());
		itemView.subtitleView.setText(model.getDisplayName());
		
		loadIcon(model.getUinSafe(), model.getCheckSumSafe());
		bindImages(model.getImagesSafe());
	}
	
	public void reset() {
		cancelPendingLoad();
		updateBackground();
		
		model.setItem(null);
		itemView.titleView.setText(AppResources.StringIds.emptyItemText);
		itemView.contentView.setContent("");
		itemView.subtitleView.setText("");
		setDefaultIcon();
		itemView.imageGallery.setVisibility(View.GONE);
		
	}
	
	private void setDefaultIcon() {
		itemView.iconView.setImageResource(AppResources.DrawableIds.defaultUserIcon);
	}
	
	private void cancelPendingLoad() {
		if (iconCallback != null) {
			iconCallback.destroy();
			iconCallback = null;
		}
		
		// The adapter is created only once a row has images, so it can still be null here.
		if (imageAdapter != null) {
			imageAdapter.cancelAll();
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
			// notify the gallery to rebuild.
			if (null == imageAdapter) {
				imageAdapter = new ExtImageAdapter<T>(itemView.getContext());
				imageAdapter.setData(images, model);
				itemView.imageGallery.setAdapter(imageAdapter);
			} else {
				imageAdapter.setData(images, model);
				imageAdapter.notifyDataSetChanged();
			}
			
			//总是让最中间的图片作为选中状态
			int selection = images.length / 2;
			// The middle index is selected: 5 images give index 2, and 4 images also give 2, the
			// right one of the two middle items.
			itemView.imageGallery.setSelection(selection);
			itemView.imageGallery.setVisibility(View.VISIBLE);
		} else {
			// With null or zero images the gallery is hidden; this covers an empty model, since
			// getImagesSafe returns null then.
			itemView.imageGallery.setVisibility(View.GONE);
		}
	}
	
	private void updateBackground() {
		if (getPosition() % 2 == 0) {
			itemView.setBackgroundResource(AppResources.DrawableIds.listItemBgEven);
		} else {
			itemView.setBackgroundResource(AppResources.DrawableIds.listItemBgOdd);
		}
	}
	
	static final class ExtImageAdapter<T> extends BaseAdapter {
		
		private static final String TAG = "ImageAdapter";
		private Context context;
		private UserFangleModel<T> model;
		private ItemImage images[];
		/**
		 * Holds each callback started by loadImage until cancelAll destroys them and empties the
		 * list.
		 */
		private List<NdCallbackListener<NdIcon>> pendingCallbacks = new ArrayList<NdCallbackListener<NdIcon>>();
		
		/**
		 * Converts 30 dp to whole pixels, rounding up: at density 2.0 that is 60 px, and 30 times
		 * 1.33 gives 39.9, rounded to 40. Without a context the system resources supply the
		 * display metrics.
		 */
		private int getImageSize() {
			Context ctx = context;
			Resources resources;
			if (ctx == null) {
				resources = Resources.getSystem();
			} else {
				resources = ctx.getResources();
			}
			float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					30.0F, resources.getDisplayMetrics());
			return (int)Math.ceil(widthPx);
		}
		
		public void cancelAll() {
			for (NdCallbackListener<NdIcon> listener : pendingCallbacks) {
				listener.destroy();
			}
			pendingCallbacks.clear();
		}
		
		public ExtImageAdapter(Context context) {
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
			// Ids count down from Integer.MAX_VALUE, so position 0 has id 2147483647 and each
			// later position is one less; they stay distinct for any array length.
			return Integer.MAX_VALUE - position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView img = (ImageView)convertView;
			if (null == img) {
                int imageSize = getImageSize();
				img = new ImageView(context);
                img.setLayoutParams(new Gallery.LayoutParams(imageSize, imageSize));
                img.setScaleType(ScaleType.FIT_XY);
                
			} else {
				// A recycled view still carries the callback of the thumbnail it showed before,
				// which is destroyed before the view is used for this position.
				NdCallbackListener<NdIcon> listener = (NdCallbackListener<NdIcon>)img.getTag();
				if (listener != null) {
					listener.destroy();
					img.setTag(null);
				}
			}
			
			// getView is reached only when getCount is above zero, so images is non-null here.
			loadImage(position, images[position], img);
			return img;
		}
		
		
		private void loadImage(final int position, ItemImage image, final ImageView imageView) {
			// The placeholder depends on the type; any other type gets resource 0, which leaves
			// the view without an image.
			if (ItemImage.TYPE_REMOTE == image.type) {
				imageView.setImageResource(AppResources.DrawableIds.defaultUserIcon);
			} else if (ItemImage.TYPE_APP == image.type) {
				imageView.setImageResource(AppResources.DrawableIds.defaultAppIcon);
			} else {
				imageView.setImageResource(0);
			}
			// Without an id no request is made and the placeholder stays.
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
						// position is checked against the current array because setData may have
						// replaced it with a shorter one, and the model is told only when the
						// checksum actually changed.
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
			pendingCallbacks.add(listener);
			
			// For a type that is neither remote nor app, the callback is still tagged and listed
			// but no request is sent.
			if (ItemImage.TYPE_REMOTE == image.type) {
				client.loadUserIcon(image.id, image.checkSum, DeviceUtil.getScreenLayoutType(context), context, listener);
			} else if (ItemImage.TYPE_APP == image.type) {
				client.loadAppIcon(image.id, image.checkSum, 1, context, listener);
			}
		}
		
	}
}
