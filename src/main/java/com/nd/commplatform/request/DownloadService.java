/*
 * Carries out APK downloads for the hosting Android service, whose Context is passed in and cast
 * to Service to stop it. A start intent is checked in turn: storage mounted, URL not already
 * running, paths inside the download directory, final file not already present. It is then handed
 * to a DownloadTask that writes to a temp file. DownloadEventListener turns task events into
 * receiver messages and notifications, and on completion renames the temp file to the final name.
 * Running tasks live in a synchronized map keyed by URL, and the service stops itself when that
 * map is empty after a request finishes or is rejected.
 */
package com.nd.commplatform.request;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.nd.commplatform.service.NdDownloadService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadService {

    public static final String ACTION_START = "com.nd.commplatform.download.start";

    public static final String ACTION_CANCEL = "com.nd.commplatform.download.cancel";

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_FILE_NAME = "filename";

    public static final String EXTRA_FILE_URL = "fileurl";

    public static final String EXTRA_FILE_SIZE = "filesize";

    public static final String EXTRA_RECEIVER = "receiver";
    
    public static final String EXTRA_REQUEST_DUPLICATE = "requestduplicate";

    public static final int MAX_TASKS = 0x7FFFFFFF;

    private Context context;

    /**
     * Keyed by file URL. An entry exists from beginDownload until the task completes, fails or is
     * cancelled, which is how duplicate starts are detected.
     */
    private Map<String, DownloadTaskInfo> downloadTasks;

    private DownloadEventListener listener;

    private static final String DOWNLOAD_DIR_PREFIX = "/ndcommplatform/downappext/";

    /**
     * Set by init to the prefix plus the package name, e.g.
     * /ndcommplatform/downappext/com.example.game/. The static helpers read it, so init must run
     * before any intent is dispatched.
     */
    private static String downloadDir;

    private UpdateNotifier notifier;

    public DownloadService(Context context) {
        this.context = context;
    }

    public void init() {
        listener = new DownloadEventListener();
        downloadTasks = Collections.synchronizedMap(new HashMap<String, DownloadTaskInfo>());
    	downloadDir = DOWNLOAD_DIR_PREFIX + context.getPackageName() + "/";
        notifier = new UpdateNotifier(context);

        cleanupOldFiles();
    }

    private void cleanupOldFiles() {
        // Nothing is cleaned when external storage is not mounted.
        if (!isStorageMounted()) {
        	return;
        }

        String downloadDir = getDownloadDir();
        File dirFile = new File(downloadDir);
        dirFile.mkdirs();
        // Only names ending in .apk are checked, so temp files ending in .download are left alone
        // here.
        String[] list = dirFile.list(new FilenameFilter() {
            @Override
			public boolean accept(File dir, String filename) {
                return filename.endsWith(".apk");
            }
        });

        if (null == list) {
            return;
        }

        for (String filename : list) {
            StringBuilder builder = new StringBuilder(downloadDir);
            builder.append(filename);
            deleteStaleFile(builder.toString());
        }
    }

    /**
     * Returns whether the file is gone or never existed; cleanupOldFiles ignores the result.
     */
    private static boolean deleteStaleFile(String filename) {
    	boolean finished = true;
        try {
            File file = new File(filename);
            if (!file.exists()) {
            	return finished;
            } else if (file.isDirectory()) {
                return finished = false;
            } else {
                long lastModifiedTime = file.lastModified();
                long currentTime = System.currentTimeMillis();
                // Age is counted in whole days by integer division, so a file goes only at two or
                // more days old: 36 hours gives 1, and a non-empty file is kept. Empty files are
                // deleted at any age.
                if ((currentTime - lastModifiedTime) / (1000 * 60 * 60 * 24) > 1) {
                    file.delete();
                } else if (file.length() > 0) {
                    return finished = false;
                } else {
                	file.delete();
                }
            }
        } catch (Exception e) {
            finished = false;
        }

        return finished;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        dispatchIntent(intent);
        // START_NOT_STICKY tells the system not to restart the service with a null intent after
        // killing it. A null intent that does arrive still ends in stopServiceIfIdle.
        return Service.START_NOT_STICKY;
    }

    public void onStart(Intent intent, int startId) {
        dispatchIntent(intent);
    }

    /**
     * Actions other than start and cancel are ignored.
     */
    private void dispatchIntent(Intent intent) {
        if (intent == null) {
            stopServiceIfIdle();
            return;
        }

        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelDownload(intent);
        } else if (ACTION_START.equals(action)) {
        	startDownload(intent);
        }
    }

    private void cancelDownload(Intent intent) {
        String url = intent.getStringExtra(EXTRA_FILE_URL);
        // The entry is removed first, so later task events for this URL find nothing and the
        // listener drops them.
        DownloadTaskInfo info = downloadTasks.remove(url);
        if (null != info) {
            // The state field holds the task id returned by DownloadTask.startDownload, so this
            // stops the running request.
            DownloadTask.cancelTask(info.getState());
            try {
   	        	// The partial temp file is deleted so that a later start does not report its old
   	        	// length as initial progress.
   	        	File file = new File(getDownloadDir() + info.getTempFileName());
   	        	if (file.exists()) {
   	        		file.delete();
   	        	}
   	        } catch (Exception e) {
                Log2.logDebug("delete " + info.getTempFileName() + " fail");
                Log2.logErrorThrowable(e);
   	        }
            // The cancel reaches the receiver as a failure with reason STATE_DONE.
            info.notifyError(DownloadCallback.STATE_DONE);
        }
    }

    private void startDownload(Intent intent) {
        String url = intent.getStringExtra(EXTRA_FILE_URL);
		DownloadTaskInfo info = new DownloadTaskInfo(intent.getExtras());
		
		// Each rejection below sends a start and then a failure with its own reason code, so the
		// receiver always sees both. The service then stops if no other download is running.
		if (!isStorageMounted()) {
			info.notifyStarted();
            info.notifyError(DownloadCallback.STATE_RUNNING);
            notifier.showSdcardUnmountedToast();
            stopServiceIfIdle();
            return;
        }
		
		if (downloadTasks.containsKey(url)) {
            info.notifyStarted();
            info.notifyError(DownloadCallback.STATE_PAUSED);
            notifier.showDownloadNowToast(info.getTitle());
            stopServiceIfIdle();
            return;
        }
		
		String apkFilename = getDownloadDir() + info.getFileName();
		// Canonical-path checks reject file names such as ../x.apk that would resolve outside the
		// download directory.
		if (!isInsideDownloadDir(apkFilename)
				|| !isInsideDownloadDir(getDownloadDir() + info.getTempFileName())) {
			info.notifyStarted();
			info.notifyError(DownloadCallback.STATE_WAITING);
			notifier.showDownloadFailedToast(url, info.getTitle());
			stopServiceIfIdle();
			return;
		}
		File destFile = new File(apkFilename);
		// An existing final file counts as already downloaded and is reported complete at once.
		if (destFile.exists()) {
			info.notifyStarted();
            info.notifyComplete();
            notifier.onDownloadFinished(url, info.getTitle(), apkFilename);
            stopServiceIfIdle();
            return;
		}

        beginDownload(url, info);
    }

    private void beginDownload(String url, DownloadTaskInfo info) {
        // The entry is registered before the task starts, so the first progress events for this
        // URL already find it.
        downloadTasks.put(url, info);
        info.notifyStarted();
        notifier.showDownloadStartToast(url, info.getTitle());

        DownloadTask task = new DownloadTask(context, url, getDownloadDir()
                + info.getTempFileName());
        task.setListener(listener);
        // A temp file left from an earlier attempt is reported as initial progress; with no such
        // file the value is 0.
        long downloadedSize = getFileLength(getDownloadDir() + info.getTempFileName());
        info.notifyProgress(downloadedSize, info.getFileSize());
        // Stores the task id returned by startDownload, which cancelDownload later needs.
        info.setState(task.startDownload());
    }

    final class DownloadEventListener implements DownloadListener2 {
        public void onProgress(String url, long size, long total) {
            DownloadTaskInfo info = downloadTasks.get(url);
            if (info != null) {
            	info.notifyProgress(size, total);
                notifier.updateProgress(url, info.getTitle(), size, total);
            }
        }

        public void onComplete(String url, String filePath) {
            // Removed before the rename, so the URL is free again whatever the outcome.
            DownloadTaskInfo info = downloadTasks.remove(url);
            if (null != info) {
        		File src = new File(filePath);
        		String apkFilename = getDownloadDir() + info.getFileName();
                boolean rename = false;
                if (src.exists()) {
                	// A missing temp file or a failed rename becomes a failure with reason
                	// STATE_RETRYING.
                	rename = src.renameTo(new File(apkFilename));
                }
                if (rename) {
		            info.notifyComplete();
		            notifier.onDownloadFinished(url, info.getTitle(), apkFilename);
                } else {
        			info.notifyError(DownloadCallback.STATE_RETRYING);
		            notifier.showDownloadFailedToast(url, info.getTitle());
        		}
            }
            stopServiceIfIdle();
        }

        public void onFailed(String url) {
            DownloadTaskInfo info = downloadTasks.remove(url);
            if (null != info) {
            	info.notifyError(DownloadCallback.STATE_WAITING);
                notifier.showDownloadFailedToast(url, info.getTitle());
            }

            stopServiceIfIdle();
        }
    }

    private void stopServiceIfIdle() {
        // The context is cast to Service, so the constructor must be given the service itself.
        if (downloadTasks.size() <= 0) {
        	((Service) context).stopSelf();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getDownloadDir() {
        String sdCardDir = Environment.getExternalStorageDirectory().getPath();
        if (null == sdCardDir || sdCardDir.equals("")) {
            sdCardDir = "/sdcard" + downloadDir;
        }
        return sdCardDir + downloadDir;
    }

    private static boolean isInsideDownloadDir(String path) {
        try {
            String base = new File(getDownloadDir()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps the directory itself out, and also a sibling such as
            // com.example.game2 next to com.example.game, which would otherwise match the prefix.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as outside.
            return false;
        }
    }

    private static long getFileLength(String path) {
    	long fileLength = 0;
        File file = new File(path);
        if (file.exists()) {
        	fileLength = file.length();
        }
        return fileLength;
    }
    
    public static void startDownloadService(Context context, String fileName,
			String fileUrl, long fileSize, ResultReceiver rr, String title) {
    	// Sends a start intent to NdDownloadService; the receiver travels as a Parcelable extra
    	// that DownloadTaskInfo reads back.
    	Intent intent = new Intent(context, NdDownloadService.class);

		intent.setAction(ACTION_START);
		intent.putExtra(DownloadService.EXTRA_FILE_URL, fileUrl);
		intent.putExtra(DownloadService.EXTRA_FILE_NAME, fileName);
		intent.putExtra(DownloadService.EXTRA_FILE_SIZE, fileSize);
		intent.putExtra(DownloadService.EXTRA_RECEIVER, rr);
		intent.putExtra(DownloadService.EXTRA_TITLE, title);

		context.startService(intent);
	}
}
