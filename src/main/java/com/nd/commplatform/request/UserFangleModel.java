/*
 * Extends the item wrapper with a display name, a thumbnail list and an image update hook. The
 * final getters return null for an empty item, and updateImageIfEnabled skips the update in that
 * case.
 */
package com.nd.commplatform.request;

public abstract class UserFangleModel<T> extends DataItem<T> {
	
	public static final class ItemImage {
		public static final int TYPE_REMOTE = 0;
		public static final int TYPE_APP = 1;
		
		/**
		 * New images default to the remote type unless type is set otherwise.
		 */
		public int type = TYPE_REMOTE;
		public String id;
		public String checkSum;
	}
	
	public abstract String getName();
	
	public final String getDisplayName() {
		if (isItemEmpty()) {
			return null;
		} else {
			return getName();
		}
	}
	
	public abstract ItemImage[] getImages();
	
	public final ItemImage[] getImagesSafe() {
		if (isItemEmpty()) {
			return null;
		} else {
			return getImages();
		}
	}
	
	public abstract void updateImage(ItemImage image);
	
	public final void updateImageIfEnabled(ItemImage image) {
		if (isItemEmpty()) {
			return ;
		} else {
			updateImage(image);
		}
	}
}
