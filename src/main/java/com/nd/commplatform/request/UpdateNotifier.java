/*
 * Reports app downloads through toasts and status bar notifications, one notification per download
 * URL. The constructor resolves layout, view and string ids by name into the static ResIds fields,
 * which the other methods read. updateProgress gets or creates a NotifyHolder for the URL, whose
 * RemoteViews and tap intent are reused across updates, and reposts the notification.
 * onDownloadFinished switches the same views to a finished state, posts a notification that opens
 * the downloaded package for install and drops the holder; showDownloadFailedToast removes the
 * notification.
 */
package com.nd.commplatform.request;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nd.commplatform.service.NdDownloadService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateNotifier {
	
	private Context context;
	/**
	 * Holders are keyed by URL and held weakly, so one may be collected between updates;
	 * getOrCreateHolder then builds a new one with fresh views and a new timestamp.
	 * Collections.synchronizedMap makes each single get, put and remove synchronized.
	 */
	private Map<String, WeakReference<NotifyHolder>> pendingNotifications;
	private NotificationManager notificationManager;

	public UpdateNotifier(Context context) {
		super();
		this.context = context;
		this.pendingNotifications = Collections.synchronizedMap(new HashMap<String, WeakReference<NotifyHolder>>());
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Ids are looked up by resource name in the app's own package; getIdentifier returns 0 for
		// a name it cannot find. The results go into static fields, so each new instance rewrites
		// them for all instances.
		initResourceIds();
	}
	private void initResourceIds() {
		Resources res = context.getResources();
		String pkgName = context.getPackageName();
		ResIds.LayoutIds.versionUpdateLayout = res.getIdentifier("nd3_version_update", "layout", pkgName);
		ResIds.ViewIds.versionUpdateView = res.getIdentifier("nd3_version_update", "id", pkgName);
		ResIds.ViewIds.progressTipText = res.getIdentifier("nd3_progress_tip", "id", pkgName);
		ResIds.ViewIds.timeText = res.getIdentifier("nd3_time", "id", pkgName);
		ResIds.ViewIds.titleText = res.getIdentifier("nd3_title", "id", pkgName);
		ResIds.StringIds.downloadProgressNoTotal = res.getIdentifier("nd3_version_download_progress_2", "string", pkgName);
		ResIds.StringIds.downloadProgress = res.getIdentifier("nd3_version_download_progress", "string", pkgName);
		ResIds.StringIds.updateLoaded = res.getIdentifier("nd3_version_update_loaded", "string", pkgName);
		ResIds.StringIds.updateLoading = res.getIdentifier("nd3_version_update_loading", "string", pkgName);
		ResIds.StringIds.downloadFailed = res.getIdentifier("nd_softpromotion_download_fail", "string", pkgName);
		ResIds.StringIds.downloadFinished = res.getIdentifier("nd_softpromotion_download_finish", "string", pkgName);
		ResIds.StringIds.sdcardUnmounted = res.getIdentifier("nd3_unmounted_sdcard", "string", pkgName);
		ResIds.StringIds.downloadNow = res.getIdentifier("nd_softpromotion_download_now", "string", pkgName);
		ResIds.StringIds.downloadStart = res.getIdentifier("nd_softpromotion_download_start", "string", pkgName);
	}
	
	public void showSdcardUnmountedToast() {
		// Uses the Toast overload that takes a string resource id.
		Toast.makeText(context, ResIds.StringIds.sdcardUnmounted, Toast.LENGTH_SHORT).show();
	}

	public void showDownloadNowToast(String appName) {
		Toast.makeText(context, context.getString(ResIds.StringIds.downloadNow, appName), Toast.LENGTH_SHORT).show();
	}
	
	public void updateProgress(String url, String appName, long loaded, long total) {
		NotifyHolder holder = getOrCreateHolder(url, appName);
		RemoteViews contentView = holder.contentView;
		// Converts bytes to a percentage: for example, 512 of 2048 loaded gives 25. total must not
		// be 0, because long division by zero throws ArithmeticException.
		int progress = (int) (loaded * 100 / total);
		// Capped at 99, so a full bar is shown only by onDownloadFinished.
		if (progress >=100) {
			progress = 99;
		}
		contentView.setProgressBar(ResIds.ViewIds.versionUpdateView, 100, progress, false);
		contentView.setTextViewText(ResIds.ViewIds.progressTipText, formatProgress(loaded, total));
		
		showNotification(holder, url);
	}
	
	private void showNotification(NotifyHolder holder, String url) {
		// A new Notification is built each time, and posting it under the same id replaces the
		// previous one. With FLAG_AUTO_CANCEL, a tap dismisses it and fires the holder's intent,
		// which sends the cancel action and this URL to NdDownloadService.
		Notification notification = new Notification();
		notification.contentView = holder.contentView;
		notification.contentIntent = holder.contentIntent;
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notificationManager.notify(notificationId(url), notification);
	}
	private void showInstallNotification(RemoteViews contentView, String appName, String url, String destPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The activity is started from a plain Context, so FLAG_ACTIVITY_NEW_TASK is needed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(destPath)), 
				"application/vnd.android.package-archive");
		// The request code comes from the URL, and FLAG_UPDATE_CURRENT makes a repeat for the same
		// URL update the existing intent instead of keeping stale contents.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, url.hashCode(),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.contentView = contentView;
		notification.contentIntent = pendingIntent;
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Posted under the progress notification's id, so it replaces that notification.
		notificationManager.notify(notificationId(url), notification);
		Toast.makeText(context, context.getString(ResIds.StringIds.downloadFinished, appName), Toast.LENGTH_SHORT).show();
	}
	
	private void cancelNotification(String url) {
		notificationManager.cancel(notificationId(url));
	}
	
	/**
	 * Progress, install and cancel all use this id, so they act on the same notification; two URLs
	 * with equal hash codes would share one.
	 */
	private int notificationId(String url) {
		return url.hashCode();
	}
	
	public void showDownloadStartToast(String url, String appName) {
		Toast.makeText(context, context.getString(ResIds.StringIds.downloadStart, appName), Toast.LENGTH_SHORT).show();
	}
	
	public void showDownloadFailedToast(String url, String appName) {
		Toast.makeText(context, context.getString(ResIds.StringIds.downloadFailed, appName), Toast.LENGTH_SHORT).show();
		cancelNotification(url);
	}
	
	private NotifyHolder getOrCreateHolder(String url, String appName) {
		WeakReference<NotifyHolder> ref = pendingNotifications.get(url);
		
		// A holder is rebuilt when none was stored or its weak reference has been cleared.
		if (ref == null || ref.get() == null) {
			NotifyHolder holder = new NotifyHolder();
			ref = new WeakReference<NotifyHolder>(holder);
			holder.contentView = createRemoteViews(appName);
			
			Intent cancelIntent = new Intent(context, NdDownloadService.class);
			cancelIntent.setAction("com.nd.commplatform.download.cancel");
			cancelIntent.putExtra("fileurl", url);
			// The request code is derived from the URL, so each download keeps its own cancel
			// intent.
			holder.contentIntent = PendingIntent.getService(context, url.hashCode(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			pendingNotifications.put(url, ref);
		}
		
		return ref.get();
	}
	private String formatProgress(long loaded, long total) {
		String text;
		// A total equal to Integer.MAX_VALUE selects the format that shows only the loaded size;
		// any other total shows both the loaded and the total size.
		if (total == 0x7FFFFFFF) {
			text = String.format(context.getString(ResIds.StringIds.downloadProgressNoTotal), DeviceUtil.formatFileSize(loaded));
		} else {
			text = String.format(context.getString(ResIds.StringIds.downloadProgress),
					DeviceUtil.formatFileSize(loaded),
					DeviceUtil.formatFileSize(total));
		}
		return text;
	}
	public void onDownloadFinished(String url, String appName, String destPath) {
		NotifyHolder holder = getOrCreateHolder(url, appName);
		RemoteViews contentView = holder.contentView;
		
		contentView.setTextViewText(ResIds.ViewIds.titleText,
				context.getString(ResIds.StringIds.updateLoaded, appName));
		contentView.setProgressBar(ResIds.ViewIds.versionUpdateView, 100, 100, false);
		// Hides the progress text; createRemoteViews makes it visible again for any new holder.
		contentView.setViewVisibility(ResIds.ViewIds.progressTipText, View.GONE);
		showInstallNotification(contentView, appName, url, destPath);
		
		// Removing the holder means a later download of the same URL starts with new views.
		pendingNotifications.remove(url);
	}
	private RemoteViews createRemoteViews(String appName) {
		RemoteViews contentView = new RemoteViews(context.getPackageName(), ResIds.LayoutIds.versionUpdateLayout);
		contentView.setTextViewText(ResIds.ViewIds.titleText,
				context.getString(ResIds.StringIds.updateLoading, appName));
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		java.text.DateFormat dateFormat;
		// The timestamp shows only the time for today and only the date otherwise.
		if (DateUtils.isToday(time)) {
			dateFormat = DateFormat.getTimeFormat(context);
		} else {
			dateFormat = DateFormat.getDateFormat(context);
		}
		contentView.setTextViewText(ResIds.ViewIds.timeText, dateFormat.format(date));
		contentView.setViewVisibility(ResIds.ViewIds.progressTipText, View.VISIBLE);
		return contentView;
	}
	
	/**
	 * Per-URL notification state: the reused views and the tap intent.
	 */
	static final class NotifyHolder {
		RemoteViews contentView;
		PendingIntent contentIntent;
	}
	
	 /**
	  * Ids filled by initResourceIds; each stays 0 until a notifier is constructed.
	  */
	 static final class ResIds {
		
		public static final class LayoutIds {
			public static int versionUpdateLayout;
		}
		public static final class ViewIds {
			public static int progressTipText;
			public static int timeText;
			public static int titleText;
			public static int versionUpdateView;
		}
		public static final class StringIds {
			public static int downloadProgressNoTotal;
			public static int downloadProgress;
			public static int updateLoaded;
			public static int updateLoading;
			public static int downloadFailed;
			public static int downloadFinished;
			public static int sdcardUnmounted;
			public static int downloadNow;
			public static int downloadStart;
		}
	}
}
