/*
 * Caches downloaded images on external storage, one folder per PageType under a root named by
 * SDK_PACKAGE, each file named by its URL's hashCode. saveImage copies a stream into a "_tmp" file
 * and renames it once the copy ends, reporting through DownloadCallback; isCached and loadImage
 * look only at final names, so a half-written file does not count as cached. clearStaleImages
 * deletes, on a background thread, files of one page folder that are absent from a keep list.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class SdCardImageCache {
	private static final String SDK_PACKAGE = "com.nd.gamecenter91.sdk";
	private static final String START_PAGE_DIR = "startpage";
	private static final String PAUSE_PAGE_DIR = "pausepage";
	private static final String EXIT_PAGE_DIR = "exitpage";
	
	/**
	 * 页面类型定义
	 */
	public enum PageType {
		Start,
		Pause,
		Exit
	}
	
	public boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 判断指定图片是否已经缓存
	 */
	public boolean isCached(String url) {
		if (!isExternalStorageMounted()) {
			return false;
		}
		// All three page folders are checked, so an image saved under any PageType counts as
		// cached.
		for (PageType pageType : PageType.values()) {
			File file = new File(getImagePath(url, pageType));
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}
	
	// 获取缓存的根目录
	private String getRootDir() {
		StringBuffer builder = new StringBuffer();
		builder.append(Environment.getExternalStorageDirectory().getPath());
		builder.append("/").append(SDK_PACKAGE);
		return builder.toString();
	}
	
	// 根据页面类型 获取页面的文件夹名
	private String getPageDirName(PageType pageType) {
		String pageName = null;
		switch (pageType) {
		case Start:
			pageName = START_PAGE_DIR;
			break;
		case Pause:
			pageName = PAUSE_PAGE_DIR;
			break;
		case Exit:
			pageName = EXIT_PAGE_DIR;
			break;
		}
		return pageName;
	}
	
	// 返回某个页面的文件夹路径
	private String getPageDirPath(PageType pageType) {
		StringBuffer builder = new StringBuffer();
		builder.append(Environment.getExternalStorageDirectory().getPath());
		builder.append("/").append(SDK_PACKAGE);
		builder.append("/").append(getPageDirName(pageType));
		return builder.toString();
	}

	// 返回 指定页面类型下 图片的路径
	private String getImagePath(String url, PageType pageType) {
		StringBuffer builder = new StringBuffer();
		builder.append(Environment.getExternalStorageDirectory().getPath());
		builder.append("/").append(SDK_PACKAGE);
		builder.append("/").append(getPageDirName(pageType));
		// The name is url.hashCode() in decimal and may be negative: "abc" gives
		// ".../startpage/96354" for Start. URLs with equal hash codes share one file.
		builder.append("/").append(url.hashCode());
		return builder.toString();
	}
	
	private String getTempImagePath(String url, PageType pageType) {
		StringBuffer builder = new StringBuffer();
		builder.append(Environment.getExternalStorageDirectory().getPath());
		builder.append("/").append(SDK_PACKAGE);
		builder.append("/").append(getPageDirName(pageType));
		// Same hash plus "_tmp", e.g. "96354_tmp", in the same folder as the final file.
		builder.append("/").append(url.hashCode() + "_tmp");
		return builder.toString();
	}

	/**
	 * 保存图片到本地
	 * @param in 输入流
	 * @param url 图片在服务器上的位置
	 * @param pageType 保存图片的页面类型 将图片分开保存
	 * @param downloadCallback 返回保存是否成功
	 */
	public void saveImage(InputStream in, String url, PageType pageType, DownloadCallback downloadCallback) {
		
		// downloadCallback must be non-null; it is called even on these early exits.
		if (!isExternalStorageMounted()) {
			downloadCallback.onResult(url, false);
			return;
		}
		
		if ( (in == null) || (url == null) ||
				(url.trim().length() <= 0) ) {
			downloadCallback.onResult(url, false);
			return;
		}

		OutputStream out = null;
		boolean completed = false;

		try {
			
			// 文件夹都没有就将文件夹创建出来
			File rootDir = new File(getRootDir());
			File pageDir = new File(getPageDirPath(pageType));

			// mkdir creates one level only, so the root must exist before the page folder inside
			// it is made.
			if (!rootDir.exists()) {
				rootDir.mkdir();
			}
			if (!pageDir.exists()) {
				pageDir.mkdir();
			}
			
			File tmpFile = new File(getImagePath(url, pageType));
			// An existing final file reports success at once; finally still closes in, and because
			// out is null no second callback is sent.
			if (tmpFile.exists()) {
				Log2.logInfo("图片:" + url + "已存在 不重复下载");
				downloadCallback.onResult(url, true);
				return;
			}
			
			File tmp = new File(getTempImagePath(url, pageType));
			if (!tmp.exists()) {
				tmp.createNewFile();
			}
			
			out = new FileOutputStream(tmp);
			
			byte[] buff = new byte[1024];
			int length = 0;
			// The caller's stream is read to its end and closed by this method, so callers must
			// not reuse it.
			while ((length = in.read(buff)) > 0) {
				out.write(buff, 0, length);
			}
			
			// 全部下载完 将临时文件名改成 规定名称
			tmp.renameTo(tmpFile);
			completed = true;
			
		} catch (FileNotFoundException e) { 
			Log2.logErrorThrowable(e);
			downloadCallback.onResult(url, false);
		} catch (IOException e) {
			Log2.logErrorThrowable(e);
			downloadCallback.onResult(url, false);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
					// Success is reported only after flush and close. After an IOException during
					// the copy, completed stays false, so the catch's failure report is the only
					// one unless closing also fails, which sends a second false.
					if (completed) {
						downloadCallback.onResult(url, true);
					}
				}
			} catch (IOException e) {
				Log2.logErrorThrowable(e);
				downloadCallback.onResult(url, false);
			}
		}

	}

	/**
	 * 加载图片
	 * @param url 图片在服务器上的位置
	 */
	public Bitmap loadImage(String url, BitmapFactory.Options options, PageType pageType) {
		
		// Returns null for a blank URL, a missing file or data BitmapFactory cannot decode;
		// options may be null for default decoding.
		if ( (url == null) ||
				(url.trim().length() <= 0) ) {
			return null;
		}

		InputStream in = null;
		Bitmap bitmap = null;

		try {
			
			// 生成存放图片的文件
			final File file = new File(getImagePath(url, pageType));
			
			// 图片文件不存在
			if (!file.exists()) {
				return bitmap;
			}
				
			in = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}
	
	/**
	 * 该方法是移除已经不使用的 某个页面类型的图片
	 * @param uriList 本地新加载的图片 
	 */
	public void clearStaleImages(List<String> uriList, PageType pageType) {
		new CacheCleanupThread(uriList, pageType).start();
	}

	/**
	 * 图片下载完成后 的回调接口
	 */
	public interface DownloadCallback {
		void onResult(String url, boolean succeed);
	}
	
	
	class CacheCleanupThread extends Thread {
		private List<String> uriList;
		private PageType pageType;
		
		public CacheCleanupThread(List<String> urlList, PageType type) {
			uriList = urlList;
			pageType = type;
		}
		
		@Override
		public void run() {
			if (!isExternalStorageMounted()) {
				return;
			}
			
			File rootDir = new File(getRootDir());
			File pageDir = new File(getPageDirPath(pageType));

			if (!rootDir.exists() || !pageDir.exists()) {
				return;
			}
			
			List<String> imagePathList = new ArrayList<String>();
			// Keep paths follow the same getImagePath rule, so files are compared by full path
			// string. The caller's list is emptied here and must not be reused afterwards.
			for (String imageUrl : uriList) {
				imagePathList.add(getImagePath(imageUrl, pageType));
			}
			
			uriList.clear();
			uriList = null;
			
			File[] files = pageDir.listFiles();
			
			for (File file : files) {
				
				// 如果当前的图片在 要保留的本地列表中 那就保留该图片
				if (imagePathList.contains(file.getPath())) {
					continue;
				}
				if (file.exists()) {
					file.delete();
				}
			}
		}

	}


}
