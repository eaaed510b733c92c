/*
 * Saves icons as PNG files under root/ndcommplatform/icon/<userKey>/, named id_dimension_checksum,
 * and keeps a static WeakHashMap of decoded bitmaps keyed by full path. Every public file
 * operation first checks that external storage is mounted. Loading an icon resets the file's
 * modified time, and cleanExpired uses that time to delete files left untouched for more than 15
 * days, as well as empty files.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.nd.commplatform.entry.NdIcon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.WeakHashMap;

//! 图标存储系统
/*!
	这个类实现了图标的持久存储。
	
	创建对象时， userKey 用作不同人的图标的区分标示，用空， "" , null都不会产生问题
*/
public class IconStorage {
	private static final String iconDirName = "ndcommplatform/icon";	//!< 在sdcard上面的目录名
	private static final String persistenceTag = "ND2IconPersistence";
	/**
	 * These are pixel counts, side times side, not side lengths.
	 */
	private static final int dimSmall = 16 * 16;
	private static final int dimDefault = 48 * 48;
	private static final int dimMedium = 120 * 120;
	private static final int dimLarge = 200 * 200;
	
	private static final int thresholdValue = 50;

	private static int bitmapCount = 0;
	private static WeakHashMap<String,Bitmap> bitmapCache = null; //! 入内存的图标
	private String userKey; //! 用于区分不同人的图标
	private String storageRoot; // 外部存储根目录
	
	//! 载入图片到内存
	/*!
		\param filePath 文件路径
		\param dim 大小
		\return 如果成功载入则返回图标,否则返回null
	*/
	private static Bitmap decodeCachedBitmap(String filePath,int dim) {
	
		if ( null == bitmapCache) {
			bitmapCache = new WeakHashMap<String,Bitmap>();	 // 初始化Bitmap缓存
		}
		
		// A cached bitmap is returned without decoding, and dim is not used. A failed decode
		// stores null, so the next call tries to decode the file again.
		Bitmap	b = bitmapCache.get(filePath);
		try {
			if ( null == b ) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				opts.inSampleSize = 1;
				opts.inJustDecodeBounds = false;
				b = BitmapFactory.decodeFile(filePath,opts);
				bitmapCache.put(new String(filePath), b);
			}
		}catch(Exception exp){
			b = null;
		}
		return b;
	}
	
	/**
	 * Maps 0 to 16*16, 2 to 120*120, 3 to 200*200, and any other value to 48*48.
	 */
	private static int sizeForType(int dimension){
		int size = dimDefault;
		switch(dimension){
		case 0:
			size = dimSmall;
			break;
		case 2:
			size = dimMedium;
			break;
		case 3:
			size = dimLarge;
			break;
		default:
			break;
		}
		
		return size;
	}
	
	private static int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeSampleRatio(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		// Ratios up to 8 round up to a power of two and larger ones to a multiple of 8; for
		// example, 5 becomes 8 and 11 becomes 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private static int computeSampleRatio(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// For example, a 400x400 image with a limit of 2304 pixels gives sqrt(160000/2304) ≈ 8.33,
		// which rounds up to 9. A value of -1 switches off either limit.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	private static void evictBitmap(String filePath) {
		if (bitmapCache == null) {
			return;
		}
		bitmapCache.remove(filePath);
	}
	
	//! 外部存储是否已经安装并能使用
	private static boolean isStorageMounted() {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		return true;
	}
	
	//! 构造函数
	/*!
		\param key 用于区分不同人的图标
	*/
	public IconStorage(String key) {
		// A null key still works, because StringBuilder appends it as the folder name "null".
		this.userKey = key;
		initDirectory();
	}
	
	//! 初始化图标保存目录， 不需要外部调用
	public void initDirectory() {
		// When storage is not mounted, storageRoot stays null; every public method checks for
		// mounted storage again before building a path.
		if (!isStorageMounted()) {
			return;
		}
		try {
			storageRoot = Environment.getExternalStorageDirectory().getPath();
			if (storageRoot == null || storageRoot.equals("")) {
				storageRoot = "/sdcard";
			}
			String dirPath = this.getDirectoryPath();
			File iconDir = new File(dirPath);
			iconDir.mkdirs();
		}
		catch (Exception e) {
		}
	}
	
	//! 列出已经缓存的图标
	/*!
		此函数用于载入之前已经保存的图标列表，只包括了 id、dimension 和 checkSum 三个属性。
		\return 成功则返回图标列表，错误则返回空列表
	*/
	public ArrayList<NdIcon> listIcons() {
		if (!isStorageMounted()) {
			return new ArrayList<NdIcon>();
		}
		File iconDir = new File(this.getDirectoryPath());
		ArrayList<NdIcon> list = new ArrayList<NdIcon>();
		try {
			String[] files = iconDir.list();
			// list() returns null for a missing folder, and the resulting exception yields an
			// empty list.
			for (int i = 0; i < files.length; ++i) {
				if (parseIconFile(files[i]) != null) {
					list.add(parseIconFile(files[i]));
				}
			}
		}
		catch (Exception e) {
			list.clear();
		}
		return list;
	}
	
	private NdIcon parseIconFile(String fileName) {
		// Names must split into exactly three parts, so ids or checksums containing '_' are
		// skipped. A non-numeric middle part makes parseInt throw, which clears the whole list in
		// listIcons.
		String[] items = fileName.split("_");
		if (!isValidIconName(items)) {
			return null;
		}
		
		NdIcon icon = new NdIcon();
		icon.setId(items[0]);
		icon.setDimension(Integer.parseInt(items[1]));
		icon.setCheckSum(items[2]);
		icon.setImg(null);
		
		return icon;
	}
	
	//! 把图片保存到sdcard
	/*!
		\param fileName 只是文件名，不需要包含路径
		\param bitmap 要保存的图片
		\return true说明成功，false 标识保存失败
	*/
	public boolean saveIcon(String fileName, Bitmap bitmap) {
		if (fileName == null || fileName.length() == 0 || bitmap == null) {
			return false;
		}
		if (!isStorageMounted()) {
			return false;
		}
		String filePath = getIconPath(fileName);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The whole PNG is encoded in memory before the old file is deleted and the new one is
			// written.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			FileOutputStream fos = null;
			File f = new File(filePath);
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			fos = new FileOutputStream(f);
			fos.write(bos.toByteArray());
			fos.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	boolean isValidIconName(String[] items) {
		if (items.length != 3) {
			return false;
		}
		// ID / Size /checkSum
		return true;
	}
	
	//! 清理过期的缓存文件
	/*!
		读取图标时会把当前时间设为文件的最后修改时间。
		超过15天没有读写的文件和空文件会被删除。
	*/
	public void cleanExpired() {
		if (!isStorageMounted()) {
			return;
		}
		String dirPath = this.getDirectoryPath();
		File dir = new File(dirPath);
		String[] files = dir.list();
		if (files == null) {
			return;
		}
		for (String s : files) {
			removeStaleFile(dirPath, s);
		}
	}
	
	boolean removeStaleFile(String dirPath, String fileName) {
		// dirPath already ends with a separator.
		String fullPath = new StringBuilder(dirPath).append(fileName).toString();
		try {
			File f = new File(fullPath);
			if (!f.exists()) {
				return true;
			}
			if (f.isDirectory()) {
				return  false;
			}
			long modifyTime = f.lastModified();
			long now = System.currentTimeMillis();
			final long oneDayMsec = 86400000;
			final long maxDays = 15; // 十五天没读写的就删除
			// Integer division means a file must be at least 16 whole days old: 15.9 days gives 15
			// and is kept, while 16 days is deleted.
			if (now > modifyTime && (now - modifyTime) / oneDayMsec > maxDays) {
				deleteIcon(fileName);
				return true;
			}
			if (f.length() > 0) {
				return false;
			}
			// Only non-empty files are kept; an empty file is deleted with File.delete, so its
			// cached bitmap is not evicted.
			f.delete();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	//! 从sdcard 中删除指定图片文件
	/*!
		\param fileName 只是文件名，不需要包含路径
		\return true说明成功，false 标识删除失败
	*/
	public boolean deleteIcon(String fileName) {
		if (!isStorageMounted()) {
			return false;
		}
		String filePath = getIconPath(fileName);
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				return true;
			}
			boolean deleted = f.delete();
			// Evicting the cache entry keeps a later load from returning the bitmap of a file that
			// has been deleted.
			evictBitmap(filePath);
			return deleted;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	//! 从sdcard 中加载指定的文件系统中的图片
	/*!
		\param fileName 只是文件名，不需要包含路径
		\return 如果成功载入则返回图标,否则返回null
	*/
	public Bitmap loadIcon(String fileName,int dim) {
		if (!isStorageMounted()) {
			return null;
		}
		String filePath = getIconPath(fileName);
		Bitmap returnBitmap;
		try {
			returnBitmap = decodeCachedBitmap(filePath,dim);
		}
		catch (Exception e) {
			return null;
		}
		try {
			File f = new File(filePath);
			// Touching the file here keeps icons in use from being removed by cleanExpired.
			f.setLastModified(System.currentTimeMillis());
		}
		catch (Exception e) {
		}
		return returnBitmap;
	}
	
	private String getDirectoryPath() {
		StringBuilder dirBuilder = new StringBuilder(100);
		dirBuilder.append(storageRoot);
		dirBuilder.append(File.separator);
		dirBuilder.append(iconDirName);
		dirBuilder.append(File.separator);
		dirBuilder.append(userKey);
		dirBuilder.append(File.separator);
		
		return dirBuilder.toString();
	}
	
	private String getIconPath(String fileName) {
		StringBuilder pathBuilder = new StringBuilder(100);
		pathBuilder.append(storageRoot);
		pathBuilder.append(File.separator);
		pathBuilder.append(iconDirName);
		pathBuilder.append(File.separator);
		pathBuilder.append(userKey);
		pathBuilder.append(File.separator);
		pathBuilder.append(fileName);
		return pathBuilder.toString();
	}
}
