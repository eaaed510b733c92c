/*
 * Keeps a lazily created singleton icon cache that fetches missing icons with IconRequest2 and
 * passes the results on to listeners. downloadIcon starts a request, and its IconCallback either
 * stores the returned icon or, when the checksum is the fixed all-'f' value, drops the cached
 * entry and clears the image. It then reports through notifyIconReady. Cached icons go straight to
 * the caller's callback unless that callback is null or destroyed.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;

public class DefaultIconLoader extends IconCache {
	
	private static DefaultIconLoader instance = null;

	protected DefaultIconLoader () {}
	
	public static DefaultIconLoader getInstance () {
		
		if (instance == null) {
			
			instance = new DefaultIconLoader();
		}
		
		return instance;
	}
	
	@Override
	protected void downloadIcon(String key, int type, Context ctx) {

		new IconRequest2().request(key, null, 
				ctx, new IconCallback(key, type));
	}

	@Override
	void notifyIconReady(CacheKey key, int type, NdIcon icon) {

		notifyListeners(key, type, icon);
	}
	
	@Override
	String getStorageName() {

		return "nd2_app_icon_default.png";
	}

	@Override
	void deliverCachedIcon(int type, NdIcon icon,
			NdCallbackListener<NdIcon> callback) {
		
		if (null != callback && !callback.isDestroy()) {
			
			callback.callback(type, icon);
		}
	}
	
	class IconCallback extends NdCallbackListener<NdIcon> {
		
		private String iconKey;
		
		private int iconType;
		
		public IconCallback(String key, int type) {
			
			iconKey = key;
			iconType = type;
		}

		public void onIconLoaded(int retCode, NdIcon icon) {

			// With no icon returned, the key is rebuilt from the requested key and type, so
			// listeners waiting on this request still hear of the failure.
			if (icon == null) {

				CacheKey id = new CacheKey();
				id.setId(iconKey);
				id.setDimension(iconType);
				
				notifyIconReady(id, retCode, icon);

			} else {

				icon.setCached(false);

				CacheKey id = new CacheKey();
				id.setId(icon.getId());
				id.setDimension(icon.getDimension());
				
				if (!"ffffffffffffffffffffffffffffffff".equals(icon.getCheckSum())) {

					storeIcon(id, icon);
				} else {

					removeCached(id);

					icon.setImg(null);
				}
				
				notifyIconReady(id, retCode, icon);
			}
		}

		@Override
		public void callback(int retCode, NdIcon entry) {

			onIconLoaded(retCode, entry);
		}
	}
}
