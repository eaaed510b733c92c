/*
 * Keeps an in-memory index of icon checksums, and the listeners waiting for each icon, keyed by id
 * and dimension, on top of IconStorage files named id_dimension_checksum under the current
 * namespace. fetchIcon chooses between four cases: the all-f checksum means no image, a request
 * already pending queues the listener, an unknown or stale icon triggers the subclass's download,
 * and a matching checksum loads the file from disk. notifyListeners empties a key's queue.
 * setNamespace should be called before any file work, and the object must not be used after
 * release, which sets both maps to null.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Nd图标缓存功能实现
 *
 */
public abstract class IconCache {
	/**
	 * Equality and hashing both come from the string id + "_" + dimension; for example, id "42"
	 * with dimension 1 gives "42_1".
	 */
	public static class CacheKey {
		private String id = "0";  //!< 图标的Id
		private int dimension = 1; //!< 图标的大小，请查阅NdIcon中的常量定义
		public CacheKey() {
		}
		
		/**
		 * 取得图标的Id
		 */
		public String getId() {
			return id;
		}
		
		/**
		 * 设定图标的ID
		 */
		public void setId(String id) {
			this.id = id;
		}
		
		/**
		 * 取得图标的大小
		 */
		public int getDimension() {
			return dimension;
		}
		
		/**
		 * 设定图标的大小
		 */
		public void setDimension(int dimension) {
			this.dimension = dimension;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			return (this.hashCode() == obj.hashCode());
		}
		
		@Override
		public int hashCode() {
			// A null id makes the StringBuilder constructor throw, so setId(null) leaves a key
			// that cannot be hashed.
			StringBuilder idBuilder = new StringBuilder(this.id);
			idBuilder.append('_');
			idBuilder.append(this.dimension);
			return idBuilder.toString().hashCode();
		}
	}
	
	private String namespace; //!< 用于保存图片的命名空间
	private HashMap<CacheKey, String> checksums; //!< 缓存的校验和
	private HashMap<CacheKey, ArrayList<NdCallbackListener<NdIcon>>> pendingListeners; //!< 保存图片回调函数
	
	protected IconCache() {
		initMaps();
	}
	
	//! 设定图片的命名空间
	public void setNamespace(String namespace) {
		// A null name is ignored, and setting the same name again keeps both maps. A new name
		// clears them and rebuilds the checksum index from that namespace's files.
		if (namespace == null) {
			return;
		}
		if (this.namespace != null) {
			if (!this.namespace.equals(namespace)) {
				this.namespace = namespace;
				checksums.clear();
				pendingListeners.clear();
				loadPersistedIcons();
			}
		}
		else {
			this.namespace = namespace;
			checksums.clear();
			pendingListeners.clear();
			loadPersistedIcons();
		}
	}
	
	//! 下载指定的图片
	/*!
		\param id 图标的Id
		\param dimension 图标的尺寸
		\param checksum 当前已有图标的校验和
		\param context 上下文
		\param listener 下载成功之后的回调函数
		\return true 表示直接返回成功, false 表示需要进一步去获取图标
	*/
	public boolean fetchIcon(String id, int dimension, String checksum, Context context,  NdCallbackListener<NdIcon> listener) {
		if (id == null) {
			return false;
		}
		
		if (checksum == null) {
			checksum = "";
		}
		
		// 校验和为"ffffffffffffffffffffffffffffffff"时表示没有图片，不需要去获取
		if ("ffffffffffffffffffffffffffffffff".equals(checksum)) {
			CacheKey key = new CacheKey();
			key.setId(id);
			key.setDimension(dimension);
			// Deletes the stored file for this key but leaves its checksum entry in the map.
			removeCached(key);
			if (listener == null) {
				return true;
			}
			NdIcon icon = new NdIcon();
			icon.setCached(true);
			icon.setId(id);
			icon.setDimension(dimension);
			icon.setCheckSum("ffffffffffffffffffffffffffffffff");
			// defaultImage always returns null, so this icon has no bitmap.
			icon.setImg(defaultImage(context));
			
			int err = 0;
			deliverCachedIcon(err, icon, listener);
			
			return true;
		}
		
		CacheKey key = new CacheKey();
		key.setId(id);
		key.setDimension(dimension);
		
		// Only the first request for a key starts a download or disk load; later requests for the
		// same key are added to its list and wait.
		if (pendingListeners.containsKey(key)) {
			ArrayList<NdCallbackListener<NdIcon>> listeners = pendingListeners.get(key);
			listeners.add(listener);
			return false;
		}
		
		ArrayList<NdCallbackListener<NdIcon>> list = new ArrayList<NdCallbackListener<NdIcon>>();
		list.add(listener);
		pendingListeners.put(key, list);
		
		String savedChecksum = lookupChecksum(key);
		if (savedChecksum == null) {
			downloadIcon(id, dimension, context);
			return false;
		}
		
		// An empty checksum from the caller accepts whatever checksum is saved.
		if (savedChecksum.equals(checksum) || checksum.equals("")) {
			// 在服务器上面有同样状态的图片存在，不需要再下载了。
			NdIcon icon = new NdIcon();
			icon.setId(id);
			icon.setDimension(dimension);
			icon.setCheckSum(savedChecksum);
			// If the file cannot be decoded, the bitmap stays null and control falls through to a
			// fresh download, with the listener still queued.
			loadBitmap(icon);
			if (icon.getImg() != null) {
				icon.setCached(true);
				if ("ffffffffffffffffffffffffffffffff".equals(icon.getCheckSum())) {
					icon.setImg(null);
				}
				// The key's pending list is only emptied when notifyListeners runs for it.
				notifyIconReady(key, 0, icon);
				return true;
			}
		}
		
		downloadIcon(id, dimension, context);
		
		return false;
	}
	
	protected String lookupChecksum(CacheKey key) {
		return checksums.get(key);
	}
	
	private Bitmap defaultImage(Context context) {
		return null;
	}
	
	/**
	 * Listeners that are null (fetchIcon queues a null listener as-is) or already destroyed are
	 * skipped, and the whole list is removed afterwards.
	 */
	void notifyListeners(CacheKey key, int err, NdIcon icon) {
		ArrayList<NdCallbackListener<NdIcon>> listeners = pendingListeners.get(key);
		if (listeners == null) {
			return;
		}
		
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			NdCallbackListener<NdIcon> target = listeners.get(i);
			if (target == null || target.isDestroy()) {	// 如果为空或已经销毁，就不调直接跳过
				continue;
			}
			target.callback(err, icon);
		}
		pendingListeners.remove(key);
	}
	
	abstract void downloadIcon(String id, int dimension, Context context);
	abstract void notifyIconReady(CacheKey key, int err, NdIcon icon);
	abstract void deliverCachedIcon(int err, NdIcon icon, NdCallbackListener<NdIcon> listener);
	abstract String getStorageName();
	
	private void initMaps() {
		checksums = new HashMap<CacheKey, String>();
		pendingListeners = new HashMap<CacheKey, ArrayList<NdCallbackListener<NdIcon>>>();
	}
	
	/**
	 * For example, replacing checksum "ab" with "cd" for id 7 and dimension 1 deletes "7_1_ab",
	 * saves "7_1_cd", and records "cd".
	 */
	void storeIcon(CacheKey key, NdIcon icon) {
		String orgSum = lookupChecksum(key);
		if (orgSum == null) {
			String iconFileName = iconFileName(icon);
			saveBitmap(iconFileName, icon.getImg());
		}
		else {
			String orgCacheFileName = cacheFileName(key, orgSum);
			String newCacheFileName = iconFileName(icon);
			deleteFile(orgCacheFileName);
			saveBitmap(newCacheFileName, icon.getImg());
		}
		checksums.put(key, icon.getCheckSum());
	}
	
	void removeCached(CacheKey key) {
		String checksum = lookupChecksum(key);
		if (checksum != null) {
			String fileName = cacheFileName(key, checksum);
			deleteFile(fileName);
		}
	}
	
	protected String iconFileName(NdIcon icon) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(icon.getId());
		buffer.append('_');
		buffer.append(icon.getDimension());
		buffer.append('_');
		buffer.append(icon.getCheckSum());
		return buffer.toString();
	}
	
	protected String cacheFileName(CacheKey key, String checksum) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(key.getId());
		buffer.append('_');
		buffer.append(key.getDimension());
		buffer.append('_');
		buffer.append(checksum);
		return buffer.toString();
	}
	
	private void loadBitmap(NdIcon icon) {
		String iconFileName = iconFileName(icon);
		IconStorage iconStorage = new IconStorage(namespace);
		Bitmap iconBitmap = iconStorage.loadIcon(iconFileName, icon.getDimension());
		icon.setImg(iconBitmap);
	}
	
	/**
	 * Rebuilds the checksum index from file names only; no bitmaps are decoded here.
	 */
	private void loadPersistedIcons() {
		IconStorage iconStorage = new IconStorage(namespace);
		ArrayList<NdIcon> iconList = iconStorage.listIcons();
		if (iconList == null) {
			return;
		}
		for (NdIcon i : iconList) {
			CacheKey key = new CacheKey();
			key.setId(i.getId());
			key.setDimension(i.getDimension());
			checksums.put(key, i.getCheckSum());
		}
	}
	
	protected void saveBitmap(String fileName, Bitmap bitmap) {
		IconStorage iconStorage = new IconStorage(namespace);
		iconStorage.saveIcon(fileName, bitmap);
	}
	private void deleteFile(String fileName) {
		IconStorage iconStorage = new IconStorage(namespace);
		iconStorage.deleteIcon(fileName);
	}
	
	//! 释放所有资源
	public void release() {
		if (checksums != null) {
			checksums.clear();
			checksums = null;
		}
		if (pendingListeners != null) {
			pendingListeners.clear();
			pendingListeners = null;
		}
	}
}
