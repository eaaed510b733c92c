/*
 * Caches head portrait icons on top of IconCache. downloadIcon asks PhotoRequest for an id at a
 * size code, and HeadIconCallback stores the reply under an id-and-dimension CacheKey before
 * listeners are notified; when the server reports no portrait, the cached entry is removed
 * instead. saveResizedIcons fills the same cache from a local bitmap at four sizes. getInstance
 * creates one shared instance lazily.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;

public class HeadIconCache extends IconCache {
	private static HeadIconCache instance = null;
	
	protected HeadIconCache() {
		super();
	}
	
	public static HeadIconCache getInstance() {
		if (instance == null) {
			instance = new HeadIconCache();
		}
		
		return instance;
	}

	@Override
	protected void downloadIcon(final String id, final int dimension, Context context) {
		PhotoRequest request = new PhotoRequest();
		
		HeadIconCallback callback = new HeadIconCallback(id, dimension);
		request.requestPhoto(id, String.valueOf(dimension), null, context, callback);
	}

	@Override
	void notifyIconReady(CacheKey key,
			int requestId, NdIcon icon) {
		notifyListeners(key, requestId, icon);
	}

	@Override
	void deliverCachedIcon(int requestId, NdIcon icon, NdCallbackListener<NdIcon> callback) {
		if (callback != null && ! callback.isDestroy()) {
			callback.callback(requestId, icon);
		}
	}

	/**
	 * Scales bmp to fit 16, 48, 120 and 160 px squares while keeping its aspect ratio, and stores
	 * each under dimension index 0–3 rather than its pixel size. Example: a 200×100 bitmap at 48
	 * becomes 48 × 24 (48·100/200). With integer division, a very thin image can give a side of 0,
	 * which createScaledBitmap rejects.
	 */
	public String saveResizedIcons(String id, String checkSum, Bitmap bmp) {
		final int iconMeasures[] = new int[] { 16, 48, 120, 160 };

		int width = bmp.getWidth();
		int height = bmp.getHeight();
		for (int i = 0; i < iconMeasures.length; i++) {
			int resizeWidth = iconMeasures[i];
			int resizeHeight = iconMeasures[i];

			if (width > height) {
				resizeHeight = resizeWidth * height / width;
			} else {
				resizeWidth = resizeHeight * width / height;
			}

			Bitmap bitmap = Bitmap.createScaledBitmap(bmp, resizeWidth, resizeHeight, false);
			
			CacheKey key = new CacheKey();
			key.setId(id);
			key.setDimension(i);
			
			NdIcon icon = new NdIcon();
			icon.setId(id);
			icon.setDimension(i);
			icon.setImg(bitmap);
			icon.setCheckSum(checkSum);
			storeIcon(key, icon);
		}
		
		return checkSum;
	}

	@Override
	String getStorageName() {
		return "nd2_head.png";
	}
	
	class HeadIconCallback extends NdCallbackListener<NdIcon> {		
		private String id;
		private int dimension;
		public HeadIconCallback(String id, int dimension) {
			this.id = id;
			this.dimension = dimension;
		}
		
		@Override
		public void callback(int requestId, NdIcon data) {
			onIconReceived(requestId, data);
		}
		
		public void onIconReceived(int requestId, NdIcon data) {
			// A null reply carries no id, so the key is rebuilt from the id and dimension the
			// request was made with, and listeners still receive the null result.
			if (data == null) {
				CacheKey key = new CacheKey();
				key.setId(this.id);
				key.setDimension(this.dimension);
				notifyIconReady(key, requestId, data);
				return;
			}
			data.setCached(false);

			CacheKey key = new CacheKey();
			key.setId(data.getId());
			key.setDimension(data.getDimension());
			
			// 全 f 的校验和表示没有头像
			if (!"ffffffffffffffffffffffffffffffff".equals(data.getCheckSum())) {
				storeIcon(key, data);
			} else {
				removeCached(key);
				data.setImg(null);
			}
			
			notifyIconReady(key, requestId, data);
		}
	}
}
