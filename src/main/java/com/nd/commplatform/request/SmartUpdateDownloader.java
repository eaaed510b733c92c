/*
 * Drives an update download for a service and shows its progress in a notification. The
 * constructor reads the intent extras, parses the update info, and builds the notification views
 * and a main-looper Handler. start submits the manifest download. When it completes, its handler
 * is detached and the patch download is submitted; when the patch completes, a finished message is
 * posted. Every stage reports through postProgress: arg1 is 1 for progress, -1 for failure and 2
 * for finished, and arg2 is a percent. The static pendingTasks map holds the id of whichever
 * request is currently active, so cancelPreDownload can cancel it.
 */
package com.nd.commplatform.request;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.nd.commplatform.entry.NdSmartUpdateInfo;
import com.nd.commplatform.versionupdate.ND2VersionUpdateNotify;
import com.nd.commplatform.versionupdate.ND2VersionUpdateService;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于智能版本更新的下载器。分为两个阶段： 1.下载低频文件清单 2.下载增量包。
 */
public class SmartUpdateDownloader {

	/**
	 * Static and shared by all instances; keyed by downloadKey, and its value is overwritten with
	 * the patch task id when the second stage starts.
	 */
	public static HashMap<Integer, Integer> pendingTasks = new HashMap<Integer, Integer>();

	private Context context;

	private ND2VersionUpdateService service;

	private String url = null;

	private String appFilePath = null;

	private String updateFolder;

	private NdSmartUpdateInfo updateInfo;

	private ManifestDownloader manifestTask;

	private PatchDownloader patchTask;

	private long totalSize;

	private long downloadedSize;

	private NotificationManager notificationManager;

	private Notification notification = new Notification();

	private int notificationId;

	private Intent notifyIntent;

	private Context appContext;

	private String version;

	/**
	 * Id of the request currently running. The handler checks it for a live connection, and it is
	 * placed in the notification intent.
	 */
	private int sessionId;

	private int startId;// 记录下载App的serviceId

	private RemoteViews remoteViews;

	private String appName;

	private Handler handler;

	private int downloadKey;

	/**
	 * If the SmartUpdate extra is missing or not valid JSON, updateInfo stays null and start()
	 * returns -1. The notificationId is also the pendingTasks key.
	 */
	public SmartUpdateDownloader(Context context,
			ND2VersionUpdateService service, int startId, Intent intent,
			int notificationId) {
		appContext = context.getApplicationContext();
		downloadKey = notificationId;
		String updateInfoJson = intent.getStringExtra("SmartUpdate");
		try {
			JSONObject json = new JSONObject(updateInfoJson == null ? "" : updateInfoJson);
			updateInfo = new NdSmartUpdateInfo(json);
		} catch (JSONException e) {

		}

		updateFolder = intent.getStringExtra("UpdateFolder");
		version = intent.getStringExtra("version");
		url = intent.getStringExtra("url");
		appFilePath = intent.getStringExtra("sdCardPath");
		appName = intent.getStringExtra("name");
		totalSize = intent.getLongExtra("size", -1);
		// When updateInfo parsed, its update size replaces the "size" extra; otherwise the extra's
		// default of -1 marks the size as unknown in updateProgressText.
		totalSize = updateInfo != null ? updateInfo.getUpdateSize() : totalSize;
		this.context = service.getApplicationContext();
		this.notificationId = notificationId;
		this.startId = startId;
		Log.d("ND2VersionUpdateAct's serviceId", String.valueOf(startId));
		this.service = service;
		notificationManager = (NotificationManager) context.getSystemService("notification");
		// Clears any notification already shown under this id before a new one is built.
		notificationManager.cancel(notificationId);
		buildRemoteViews(context);
		// The handler must exist before start, because ManifestDownloader.start posts through it
		// at once.
		this.getHandler();
	}

	/**
	 * Returns -1 when no update info was parsed, otherwise 0; the manifest task id goes to
	 * sessionId rather than to the caller.
	 */
	public int start() {
		if (updateInfo == null) {
			return -1;
		}

		sessionId = startManifestDownload();
		return 0;
	}

	/**
	 * 取消当前的下载任务
	 */
	public void cancelPreDownload() {
		// 将任务取消掉
		Log.d("cancelPreDown", String.valueOf(downloadKey));
		if (pendingTasks != null && !pendingTasks.isEmpty()) {
			// Cancels only when an entry exists and is nonzero, and passes no handler.
			if (pendingTasks.get(downloadKey) != null && pendingTasks.get(downloadKey) != 0) {
				HttpRequestManager.getInstance().cancelRequest(pendingTasks.get(downloadKey), null);
			}
		}
	}

	private int startManifestDownload() {
		manifestTask = new ManifestDownloader();
		int taskId = manifestTask.start();
		if (pendingTasks != null) {
			pendingTasks.put(downloadKey, taskId);
		}
		return taskId;
	}

	/**
	 * Called from the manifest state listener: it detaches the manifest handler, printing any
	 * failure, and then starts the patch stage, which takes over sessionId.
	 */
	private void attachCallbacks(int taskId, NetHandler callbacks) {
		try {
			HttpRequestManager.getInstance().cancelRequest(taskId, callbacks);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		sessionId = startPatchDownload();
	}

	private int startPatchDownload() {
		patchTask = new PatchDownloader();
		int taskId = patchTask.start();
		if (pendingTasks != null) {
			pendingTasks.put(downloadKey, taskId);
		}
		return taskId;
	}

	/**
	 * Runs when the patch is done. It detaches the patch callbacks before posting the finished message.
	 */
	private void attachPatchCallbacks(int taskId, NetHandler callbacks) {
		try {
			HttpRequestManager.getInstance().cancelRequest(taskId, callbacks);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Finished status with a full bar.
		postProgress(2, 100);
	}

	private void onManifestDone() {
	}

	private void onPatchDone() {
	}

	private Handler getHandler() {
		if (handler != null) {
			return handler;
		}

		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.arg1 == 1) {
					// Converts the percent to bytes, for example a total of 2,000,000 at 25 gives
					// 500,000.
					downloadedSize = totalSize * msg.arg2 / 100;
					updateProgressText(context);
					remoteViews.setProgressBar(ResourceIds.Id.downloadProgressBar, 100, msg.arg2, false);
					updateNotification();
					// The notification stays visible only while HttpRequestManager still has a
					// connection for sessionId; otherwise it is removed.
					if (HttpRequestManager.getInstance().getConnection(sessionId) == null) {
						notificationManager.cancel(notificationId);
					} else {
						notificationManager.notify(notificationId, notification);
					}

				} else if (msg.arg1 == -1) {
					notificationManager.cancel(notificationId);
					Log.d("ND2VersionUpdateAct", "stop service");
					if (service != null) {
						// Failure removes the notification and stops the service for this startId.
						ND2VersionUpdateService.stopServiceSafely(service, startId);
					}
				} else if (msg.arg1 == 2) {
					remoteViews.setTextViewText(ResourceIds.Id.downloadTitle, context.getString(ResourceIds.StringIds.downloadFinished, appName == null ? ""
							: appName));
					remoteViews.setProgressBar(ResourceIds.Id.downloadProgressBar, 100, 100, false);
					remoteViews.setViewVisibility(ResourceIds.Id.downloadSizeText, View.GONE);
					// updateNotification first sets up the in-progress extras, which the lines
					// below then overwrite with the finished flag and file path.
					updateNotification();
					notifyIntent.putExtra("nd2snsNotifyId", notificationId);
					notifyIntent.putExtra("nd2snsSessionid", sessionId);
					notifyIntent.putExtra("nd2downfinishFlag", true);
					notifyIntent.putExtra("nd2startId", startId);
					notifyIntent.putExtra("nd2appFilePath", appFilePath);
					// FLAG_UPDATE_CURRENT makes the broadcast carry the new extras, and using
					// notificationId as the request code keeps separate downloads' intents apart.
					notification.contentIntent = PendingIntent.getBroadcast(context, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.icon = android.R.drawable.stat_sys_download_done;
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(notificationId, notification);
				}
			}
		};

		return handler;
	}

	/**
	 * arg1 carries the status and arg2 the percent, and both are handled on the main looper.
	 */
	private void postProgress(int status, int percent) {
		Message message = handler.obtainMessage();
		message.arg1 = status;
		message.arg2 = percent;
		handler.sendMessage(message);
	}

	/**
	 * The intent is created once and reused; every call resets its extras and rebuilds the
	 * PendingIntent with the in-progress icon.
	 */
	private void updateNotification() {
		if (notifyIntent == null) {
			notifyIntent = new Intent(context, ND2VersionUpdateNotify.class);
		}
		notifyIntent.setAction("android.intent.nd.sns.commplatform.versionupdate.notify");
		notifyIntent.putExtra("nd2snsNotifyId", notificationId);
		notifyIntent.putExtra("nd2snsSessionid", sessionId);
		notifyIntent.putExtra("nd2downfinishFlag", false);
		notifyIntent.putExtra("nd2startId", startId);
		notification.contentIntent = PendingIntent.getBroadcast(context, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView = remoteViews;
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	/**
	 * Built only once; the time shows as time of day when the download started today, otherwise as
	 * a date.
	 */
	private RemoteViews buildRemoteViews(Context context) {
		if (remoteViews == null) {
			remoteViews = new RemoteViews(context.getPackageName(), ResourceIds.Layout.downloadNotification);
			remoteViews.setTextViewText(ResourceIds.Id.downloadTitle, context.getString(ResourceIds.StringIds.downloading, appName == null ? "" : appName));
			remoteViews.setViewVisibility(ResourceIds.Id.downloadSizeText, View.GONE);
			remoteViews.setProgressBar(ResourceIds.Id.downloadProgressBar, 100, 0, false);
			long millis = System.currentTimeMillis();
			Date date = new Date(millis);
			String dateText = DateUtils.isToday(millis) ? DateFormat.getTimeFormat(context).format(date) : DateFormat.getDateFormat(context).format(date);
			remoteViews.setTextViewText(ResourceIds.Id.downloadTime, dateText);
		}
		return remoteViews;
	}

	private void updateProgressText(Context context) {
		String text = null;
		// A negative total shows only the downloaded size; otherwise the text shows downloaded and
		// total sizes.
		if (totalSize < 0) {
			text = String.format(context.getString(ResourceIds.StringIds.sizeUnknown), DeviceUtil.formatFileSize(downloadedSize));
		} else {
			text = String.format(context.getString(ResourceIds.StringIds.sizeKnown), DeviceUtil.formatFileSize(downloadedSize),
					DeviceUtil.formatFileSize(totalSize));
		}

		remoteViews.setViewVisibility(ResourceIds.Id.downloadSizeText, View.VISIBLE);
		remoteViews.setTextViewText(ResourceIds.Id.downloadSizeText, text);

	}

	/**
	 * 低频文件清单的下载封装。
	 */
	class ManifestDownloader
	{
		private NetHandler callbacks;

		private int taskId;

		private String url;

		private String localPath;

		public ManifestDownloader()
		{
			url = updateInfo.getLowFilelistUrl();
			// Saves as packageName_version_manifest.zip in updateFolder, creating missing parent
			// folders.
			String fileName = appContext.getPackageName() + '_' + version + '_' + "manifest.zip";
			File file = new File(updateFolder, fileName);
			file.getAbsoluteFile().getParentFile().mkdirs();
			localPath = file.getAbsolutePath();
			registerCallbacks();
		}

		public String getLocalPath() {
			return localPath;
		}

		public int start() {
			taskId = HttpRequestManager.getInstance().submitRequest(url, localPath, false, null, callbacks, appContext);
			postProgress(1, 0);
			return taskId;
		}

		private void registerCallbacks() {

			callbacks = new NetHandler();

			/*
			 * 下载完成的回调函数,完成后开始下载增量包
			 */
			callbacks.setStateListener(new NetHandler.OnStateListener() {
				@Override
				public void onState(int taskId, int state) {
					if (taskId == ManifestDownloader.this.taskId) {
						// calcPercent(100) is the manifest's share of the whole update, shown just
						// before the patch stage starts.
						postProgress(1, calcPercent(100));
						attachCallbacks(taskId, callbacks);
					}
				}
			});

			/*
			 * 请求开始的回调函数,状态非0时结束下载
			 */
			callbacks.setStartListener(new NetHandler.OnStartListener() {

				@Override
				public void onStart(int taskId, int state) {
					if (state != 0 && taskId == ManifestDownloader.this.taskId) {
						postProgress(-1, 0);
					}
				}
			});

			/*
			 * 网络请求错误的回调函数
			 */
			callbacks.setErrorListener(new NetHandler.OnErrorListener() {
				@Override
				public void onError(int taskId, int state, Exception ex) {
					if (taskId == ManifestDownloader.this.taskId && state != 0) {
						postProgress(-1, 0);
					}
				}
			});

			/*
			 * 响应数据下载流程的回调函数 这里用于更新下载百分比
			 */
			callbacks.setResponseListener(new NetHandler.OnResponseListener() {
				@Override
				public void onResponse(int taskId, int percent) {
					if (taskId == ManifestDownloader.this.taskId) {
						postProgress(1, calcPercent(percent));
					}
				}
			});
		}

		private int calcPercent(int percent) {
			if (updateInfo.getLowFilelistSize() == 0 || updateInfo.getUpdateSize() == 0) {
				//避免除0异常 
				return 0;
			}
			// The manifest's share of the whole update: percent 50, a manifest of 200,000 and an
			// update of 1,000,000 give 100,000 bytes, which is 10. The long cast keeps percent
			// times size in 64-bit arithmetic.
			return (int) (((long) percent * updateInfo.getLowFilelistSize() / 100 + 0) * 100 / updateInfo.getUpdateSize());
		}

	}

	/**
	 * 增量包的下载封装。
	 */
	class PatchDownloader
	{
		private NetHandler callbacks;

		private int taskId;

		private String url;

		private String localPath;

		public PatchDownloader()
		{
			url = updateInfo.getIncrementalFileUrl();
			// Saves as packageName_version_patch.zip next to the manifest.
			String fileName = appContext.getPackageName() + '_' + version + '_' + "patch.zip";
			File file = new File(updateFolder, fileName);
			file.getAbsoluteFile().getParentFile().mkdirs();
			localPath = file.getAbsolutePath();
			registerCallbacks();
		}

		public String getLocalPath() {
			return localPath;
		}

		public int start() {
			taskId = HttpRequestManager.getInstance().submitRequest(url, localPath, false, null, callbacks, appContext);
			postProgress(1, 0);
			return taskId;
		}

		private void registerCallbacks() {
			callbacks = new NetHandler();
			/*
			 * 下载完成的回调函数
			 */
			callbacks.setStateListener(new NetHandler.OnStateListener() {
				@Override
				public void onState(int taskId, int state) {
					if (taskId == PatchDownloader.this.taskId) {
						// Detaches this handler and then posts the finished message.
						attachPatchCallbacks(taskId, callbacks);
					}
				}
			});

			/*
			 * 请求开始的回调函数,状态非0时结束下载
			 */
			callbacks.setStartListener(new NetHandler.OnStartListener() {

				@Override
				public void onStart(int taskId, int state) {
					if (state != 0 && taskId == PatchDownloader.this.taskId) {
						postProgress(-1, 0);
					}
				}
			});

			/*
			 * 网络请求错误的回调函数
			 */
			callbacks.setErrorListener(new NetHandler.OnErrorListener() {
				@Override
				public void onError(int taskId, int state, Exception ex) {
					if (taskId == PatchDownloader.this.taskId && state != 0) {
						postProgress(-1, 0);
					}

				}
			});

			/*
			 * 响应数据下载流程的回调函数 这里用于更新下载百分比
			 */
			callbacks.setResponseListener(new NetHandler.OnResponseListener() {
				@Override
				public void onResponse(int taskId, int percent) {
					if (taskId == PatchDownloader.this.taskId) {
						postProgress(1, calcPercent(percent));
					}
				}
			});
		}

		private int calcPercent(int percent) {
			if (updateInfo.getIncrementalFileSize() == 0 || updateInfo.getUpdateSize() == 0) {
				//避免除0异常 
				return 0;
			}
			// Offset by the manifest size: percent 50, a patch of 800,000, a manifest of 200,000
			// and an update of 1,000,000 give 600,000 bytes, which is 60.
			return (int) (((long) percent * updateInfo.getIncrementalFileSize() / 100 + updateInfo
					.getLowFilelistSize()) * 100 / updateInfo.getUpdateSize());
		}

	}

}
