/*
 * Background service that downloads an update file for each start intent. onStart reads the url,
 * save path, name, size and notification id, and initialises the platform with this service as
 * context. It then hands the intent to a SmartUpdateDownloader when the "SmartUpdate" extra
 * exists; otherwise it cancels any earlier session for that id and starts a VersionUpdateNotifier
 * download. Both paths post one message to a new main-looper handler, so the actual start runs on
 * the main thread after onStart returns. The static pendingDownloads map links notification ids to
 * session ids, so later starts and the notify receiver can cancel them.
 */
package com.nd.commplatform.versionupdate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.request.HttpRequestManager;
import com.nd.commplatform.request.SmartUpdateDownloader;
import com.nd.commplatform.request.VersionUpdateNotifier;

import java.util.HashMap;

public class ND2VersionUpdateService extends Service{
	private String downloadUrl;
	private String savePath;
	private String fileName;
	private long fileSize;
	private int notifyId;
	private int startId;
	private Handler handler;
	/**
	 * Serialises stopServiceSafely calls made from different threads.
	 */
	static final Object lock = new Object();
	// 保存id和下载任务的session
	public static HashMap<Integer, Integer> pendingDownloads = new HashMap<Integer, Integer>();
	/**
	 * A new smart update cancels and discards the previous one, so at most one is held here.
	 */
	private static SmartUpdateDownloader smartUpdater;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		int ndUniqueId;
		Service self;
		try {
			// 取得intent中的变量数据
			downloadUrl = intent.getStringExtra("url");
			savePath = intent.getStringExtra("sdCardPath");
			fileName = intent.getStringExtra("name");
			fileSize = intent.getLongExtra("size", 0);
			// Falls back to -1 when the extra is absent; the same value is the download's unique
			// id and its pendingDownloads key.
			notifyId = intent.getIntExtra("notifyId", -1);
			ndUniqueId = notifyId;
			self = this;
			this.startId = startId;
			NdAppInfo ai = new NdAppInfo();
            ai.setCtx(self);
            NdCommplatform.getInstance().initial(0, ai);
			// The mere presence of the extra selects the smart path; its value is not read.
			if(intent.hasExtra("SmartUpdate")){
				startSmartUpdate(self,startId,intent,ndUniqueId);
			}else{
				// 切断前一个连接
				cancelPreDownload(self,notifyId);
				
				// Casting fileSize to int means a size above 2147483647 wraps to a negative value.
				this.startDownload(downloadUrl, savePath, fileName,
						(int) fileSize, ndUniqueId, startId, self);
			}
		} catch (Exception e) {
			// 不处理异常，只停止服务
			this.stopSelf();
			return;
		}
	}
	
	private void startSmartUpdate(Context context, int startId, Intent intent,int ndUniqueId) {
		// 如果已有智能更新任务,先取消
		if(smartUpdater!=null){
			smartUpdater.cancelPreDownload();
			smartUpdater = null;
		}
		// Because the downloader is built inside handleMessage, it is constructed on the main
		// thread.
		handler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				smartUpdater = new SmartUpdateDownloader(context,ND2VersionUpdateService.this,
						startId,intent,ndUniqueId);
				
				smartUpdater.start();
			}

		};
		Message msg = handler.obtainMessage();
		handler.sendMessage(msg);
	}
	
	/**
	 * Repeats the last download with the fields saved by onStart, after cancelling that id's
	 * current session.
	 */
	public void restartDownload(){
		Service self=this;
		cancelPreDownload(self, notifyId);
		this.startDownload(downloadUrl, savePath, fileName,
				(int) fileSize, notifyId, startId, self);
	
	}
	
	/**取消还在进行的过时的下载*/
	private void cancelPreDownload(Context ct,int nid){
		// 如果之前有下载过这个文件关闭原来的连接
		Log.d("cancelPreDown", String.valueOf(nid));
		// A missing or zero session id means there is nothing to cancel.
		if (pendingDownloads!=null&&!pendingDownloads.isEmpty()&&pendingDownloads.get(nid) != null
				&& pendingDownloads.get(nid) != 0) {
			HttpRequestManager.getInstance().cancelSession(pendingDownloads.get(nid), null);
		} 
	}
	
	/**
	 * scheduleDownload must run first, because it replaces the handler that the message below is
	 * sent to.
	 */
	private void startDownload(final String url, final String savePath,final String fileName,final int fileSize, final int ndUniqueId, final int startId,final Context context) {
		scheduleDownload(url, savePath,fileName, fileSize , ndUniqueId, startId,context);
		Message msg = handler.obtainMessage();
		handler.sendMessage(msg);
	}

	private void scheduleDownload(final String url,final String savePath, final String fileName, final int fileSize,final int ndUniqueId, final int startId,final Context context) {
		handler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				VersionUpdateNotifier vun = new VersionUpdateNotifier();
				int sessionID = vun.start(url, savePath, fileName,
						fileSize, ndUniqueId, startId,
						ND2VersionUpdateService.this);
				// Records the session so that a restart, or the notify receiver, can cancel or
				// clear it.
				pendingDownloads.put(ndUniqueId, sessionID);
			}

		};
	}
	
	/**
	 * stopSelfResult only stops the service when startId is the latest start request; any
	 * exception is swallowed.
	 */
	public static void stopServiceSafely(Service service, int startId) {
		synchronized (lock) {
			try {
				service.stopSelfResult(startId);
			} catch (Exception e) {
			}
		}
	}

}
