/*
 * Downloads an update package and mirrors its progress in a status-bar notification. start stores
 * the download details, clears any old notification under the same id, builds the custom layout,
 * creates a main-thread Handler, registers NetHandler listeners and starts the transfer. The
 * listeners turn network events into messages whose arg1 is a code: 1 for progress with the
 * percent in arg2, -1 for failure and 2 for finished. The Handler then updates the RemoteViews and
 * the notification. On completion, the notification's broadcast to ND2VersionUpdateNotify carries
 * the downloaded file path and a finished flag.
 */
package com.nd.commplatform.request;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

import com.nd.commplatform.versionupdate.ND2VersionUpdateNotify;

import java.util.Date;

public class VersionUpdateNotifier {
	private final String TAG = "ND2VersionUpdateAct";
	private final short errorCode = -2099;
	/**
	 * Receives the download callbacks; each listener acts only on events whose id matches
	 * sessionId.
	 */
	private NetHandler downloadTask;
	/**
	 * Id returned by HttpRequestManager.send. It filters callbacks, looks up the live connection
	 * and reads the downloaded file path.
	 */
	private int sessionId;
	private String url = null;
	private Context context;
	/**
	 * Bytes shown as downloaded, derived from the percent in each progress message.
	 */
	private long downloadedSize;
	private String fileName = null;
	private Notification notification = new Notification();
	/**
	 * Broadcast intent behind the notification. It is created once in buildNotification and
	 * reused, with its extras rewritten on completion.
	 */
	private Intent intent;
	private String versionName;
	private NotificationManager notificationManager;
	private RemoteViews remoteViews;
	private int notifyId;
	private long totalSize;
	private Handler handler;
	private int startId;
	private Service service;

	public int start (final String fUrl,final String fileName, final String appName, final long fSize, int notifyId, int startId, Service service) {
		// Without a URL nothing is set up and -1 is returned.
		if (null == fUrl) {
			return -1;
		}
		
		this.url = fUrl;
		this.fileName = fileName;
		this.versionName = appName;
		this.totalSize = fSize;
		this.context = service.getApplicationContext();
		this.notifyId = notifyId;
		this.startId = startId;
		Log.d(TAG + "'s serviceId",String.valueOf(startId));
		
		this.service = service;
		
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
		// Removes any notification left under this id before a new one is built.
		notificationManager.cancel(notifyId);
		
		buildRemoteViews(context);
		createHandler();
		
        setupListeners();
        
        Log.d(TAG, "begins request data!");
        
        // The handler and listeners must exist before the download starts, because the first
        // progress message is posted right after send returns.
        return this.startDownload();
	}
	
	
	/**
	 * Puts the status code in arg1 and its value in arg2; Message.what stays unset, and the
	 * handler reads only arg1 and arg2.
	 */
	private void postProgress(int what,int arg) {		
        Message msg = handler.obtainMessage();
        msg.arg1 = what;
        msg.arg2 = arg;	
		handler.sendMessage(msg);
	}

	
	
	private void setupListeners() {
	    downloadTask = new NetHandler();
        downloadTask.setListener(new NetHandler.OnStateListener(){
            @Override
            public void onState(final int id, final int state) {
				if(id == sessionId) {
					// Completion first posts 100 percent, then hands the session back through
					// registerTask.
					postProgress(2, 100);
				    VersionUpdateNotifier.this.onTaskFinished(id);
                }
            }

        });
        downloadTask.setListener(new NetHandler.OnStartListener(){
            @Override
            public void onStart(final int id, final int totalLength) {
                // A start event with a non-zero total length is treated like a failure and cancels
                // the notification.
                if (totalLength != 0&&id==sessionId) {
                	postProgress(-1, 0);
                }
            }
        });
        downloadTask.setListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int id, final int errorCode, final Exception e) {
                if(id==sessionId){
                	if(errorCode !=0){
                		postProgress(-1, 0);
                	}
                }
            }
        });
        downloadTask.setListener(new NetHandler.OnResponseListener(){
            @Override
            public void onResponse(final int id, final int progress) {
                if(id==sessionId) {
                	// Progress values are percentages; the handler scales them by totalSize.
                	postProgress(1, progress);
                }
            }
        });
	}

    private void onTaskFinished(int id) {
        registerTask();
    }

    /**
     * Calls HttpRequestManager.bindListener with this session id and task; any exception is
     * printed and swallowed.
     */
    private void registerTask() {
        try {
            HttpRequestManager.getInstance().bindListener(
                sessionId,
                downloadTask
            );
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }


        
    private int startDownload () {
		// sessionId is assigned before the first message is posted, so the intent built while
		// handling that message already carries the right id.
		sessionId = HttpRequestManager.getInstance().send(url,
				fileName,
				false,
				null, 
				downloadTask,
				context
			);
		
		// Posting 0 percent right away makes the notification appear before any data arrives.
		this.postProgress(1,(int)0);
		
		return sessionId;
    }
    
    
    
    //handler放在 主线程中
    private Handler createHandler() {
    	// Bound to the main Looper, so callbacks from any thread update the views and notification
    	// on the main thread.
    	handler = new Handler(Looper.getMainLooper()){
	    @Override
			public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
				int what = msg.arg1;
				// For progress, totalSize 2,000,000 at 35 percent gives downloadedSize 2,000,000 *
				// 35 / 100 = 700,000. The product is computed in long before dividing.
				if (what == 1) {
					//loading
					downloadedSize = (totalSize * msg.arg2) / 100;
					updateProgressText(context);
					remoteViews.setProgressBar(AppResources.Id.hr, 100, msg.arg2, false);
					buildNotification();
				
					//如果downloadTask不存在，则取消notification
					if (HttpRequestManager.getInstance().getConnection(sessionId) == null) {
						notificationManager.cancel(notifyId);
					} else {
					    notificationManager.notify(notifyId, notification);
					}

					
				} else if (what == -1) {
					//下载失败
					notificationManager.cancel(notifyId);	    
					Log.d(TAG, "stop service");
				} else if (what == 2) {
					//完成
					String downloadFinishDesc = context.getString(AppResources.StringIds.kG, 
							(versionName == null ? "" : versionName)
						);
					remoteViews.setTextViewText(AppResources.Id.gU, downloadFinishDesc);
					remoteViews.setProgressBar(AppResources.Id.hr, 100, 100, false);
					remoteViews.setViewVisibility(AppResources.Id.fK, View.GONE);
					buildNotification();
				    
					// The same intent object gets its extras overwritten: the finished flag
					// becomes true, and the file path HttpRequestManager reports for this session
					// is added.
					intent.putExtra("nd2snsNotifyId",notifyId);
					intent.putExtra("nd2snsSessionid",sessionId);
					intent.putExtra("nd2downfinishFlag",true);
					intent.putExtra("nd2startId",startId);
					String path = HttpRequestManager.getInstance().getResponseText(sessionId);			
					intent.putExtra("nd2appFilePath",path);

					
					// A new PendingIntent with the same request code and FLAG_UPDATE_CURRENT makes
					// the existing pending intent carry the new extras.
					notification.contentIntent = PendingIntent.getBroadcast(
			                context, 
			                notifyId, 
			                intent, 
			                PendingIntent.FLAG_UPDATE_CURRENT
			            );
					// Switches to the download-done icon; FLAG_AUTO_CANCEL removes the
					// notification when it is tapped.
					notification.icon = android.R.drawable.stat_sys_download_done;
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(notifyId, notification);	
				}
			}
 
    	};
    	
    	return handler;
    }    
    
    //intent 放在 BroadcastReceiver中使用
    private void buildNotification () {
		// Setup runs only on the first progress message. Later calls do nothing, because the
		// intent, content view and icon are already set.
		if (null == intent) {
			intent = new Intent(context, ND2VersionUpdateNotify.class);
			intent.setAction("android.intent.nd.sns.commplatform.versionupdate.notify");
			intent.putExtra("nd2snsNotifyId",notifyId);
			intent.putExtra("nd2snsSessionid",sessionId);
			intent.putExtra("nd2downfinishFlag",false);
			intent.putExtra("nd2startId",startId);
			notification.contentIntent = PendingIntent.getBroadcast(
	                context, 
	                notifyId, 
	                intent, 
	                PendingIntent.FLAG_UPDATE_CURRENT
	            );
			notification.contentView = remoteViews;
			notification.icon = android.R.drawable.stat_sys_download;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
    }
    
	/**
	 * Builds the layout once. The title includes the version name or an empty string, the size
	 * text is hidden until progress arrives, the bar starts at 0, and the time field shows the
	 * creation time in the device's format.
	 */
	private RemoteViews buildRemoteViews(Context context) {
        if (null == this.remoteViews) {
            remoteViews = new RemoteViews(
        		context.getPackageName(),
                AppResources.Layout.bn);
                String downloadingDesc = context.getString(AppResources.StringIds.kH, 
                	(this.versionName == null ? "" : this.versionName)
                );
                remoteViews.setTextViewText(AppResources.Id.gU, downloadingDesc);
                remoteViews.setViewVisibility(AppResources.Id.fK, View.GONE);
                remoteViews.setProgressBar(AppResources.Id.hr, 100, 0, false);
                
                long now = System.currentTimeMillis();
                Date dNow = new Date(now);
                String sTime;
                if (DateUtils.isToday(now)) {
                    java.text.DateFormat formatTime = DateFormat.getTimeFormat(context);   	
        			sTime = formatTime.format(dNow);
                } else {
                    java.text.DateFormat formatDate = DateFormat.getDateFormat(context);
                    sTime = formatDate.format(dNow);
                }                
                //设置时间
                remoteViews.setTextViewText(AppResources.Id.gS, sTime);
        }
        
        return this.remoteViews;
    }    
    
    private void updateProgressText (final Context context) {
        String text;
        // With a total size of 0, only the downloaded amount is shown; otherwise the text shows
        // downloaded of total.
        if (0 == totalSize) {
            final String downloadedFormat = context.getString(AppResources.StringIds.kw);
            text = String.format(
                downloadedFormat, 
                DeviceUtil.formatFileSize(downloadedSize)
            );
        } else {
            final String progressFormat = context.getString(AppResources.StringIds.kv);
            text = String.format(
                progressFormat, 
                DeviceUtil.formatFileSize(downloadedSize),
                DeviceUtil.formatFileSize(totalSize)
            );    
        }
        
        // Makes the size text visible, because buildRemoteViews hides it and completion hides it
        // again.
        remoteViews.setViewVisibility(AppResources.Id.fK, View.VISIBLE);
        remoteViews.setTextViewText(AppResources.Id.fK, text);
    }
    
}
