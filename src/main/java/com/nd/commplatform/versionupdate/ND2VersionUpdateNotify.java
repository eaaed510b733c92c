/*
 * Handles the version-update notify broadcast, reading a notification id, a download session id, a
 * finished flag and a file path from the intent extras. With a nonzero notification id it cancels
 * that HTTP session and clears the notification. It launches the package installer when the
 * download finished and the path is not blank. Finally it drops the id from the pending maps of
 * the update service and the smart downloader.
 */
package com.nd.commplatform.versionupdate;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nd.commplatform.request.HttpRequestManager;
import com.nd.commplatform.request.SmartUpdateDownloader;

import java.io.File;

public class ND2VersionUpdateNotify extends BroadcastReceiver{
	private Context appContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		appContext=context.getApplicationContext();
		if(intent.getAction().equals("android.intent.nd.sns.commplatform.versionupdate.notify")){
			NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			// These defaults remain if reading the extras throws, and a zero id then turns the
			// rest into a no-op.
			int notifyId=0,sessionID=0;
			boolean downloadOver=false;
			String localFilePath=null;
			// 获取NotificationID及SessionID,下载完成标志
			try {
				// 更新通知栏id
				notifyId = intent.getIntExtra("nd2snsNotifyId", 0);
				sessionID = intent.getIntExtra("nd2snsSessionid", 0);
				// 这个标志表示是否已经下载完了 如果下载完了需要安装,如果没下载完只需要把通知清理掉
				downloadOver = intent.getBooleanExtra("nd2downfinishFlag", false);
				// 文件路径
				localFilePath = intent.getStringExtra("nd2appFilePath");
			} catch (Exception e) {
			}

			// Zero means no notification id was supplied, so nothing is cancelled, installed or
			// removed.
			if (notifyId != 0) {
				// 下载完成后关闭连接
				HttpRequestManager.getInstance().cancelSession(sessionID, null);
				// 清除已存在的通知
				notificationManager.cancel(notifyId);

				if (downloadOver && localFilePath != null
						&& !localFilePath.trim().equals("".trim())) {
					Uri uri = Uri.fromFile(new File(localFilePath));
					Intent i = new Intent(Intent.ACTION_VIEW);
					// NEW_TASK is required because the activity is started from an application
					// context rather than an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setDataAndType(uri,
							"application/vnd.android.package-archive");

					appContext.startActivity(i);
				}
				// The id is boxed so that it matches the Integer keys of pendingDownloads.
				ND2VersionUpdateService.pendingDownloads.remove(Integer.valueOf(notifyId));
				if (SmartUpdateDownloader.pendingTasks != null) {
					SmartUpdateDownloader.pendingTasks.remove(Integer.valueOf(notifyId));
				}
				System.gc();

			}
		}

	}

}
