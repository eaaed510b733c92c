/*
 * Callback contract for a download started through DownloadStarter. It also holds the bundle keys,
 * status codes and reason values that DownloadTaskInfo sends over a ResultReceiver.
 */
package com.nd.commplatform.request;

public interface DownloadCallback {

	public final static String KEY_DOWNLOAD_SIZE = "DownloadSize";

	public final static String KEY_FILE_SIZE = "FileSize";

	public final static String KEY_REASON = "Reason";

	/**
	 * Status codes are 1 to 4: start, progress, complete, failed.
	 */
	public final static int STATUS_START = 1;

	public final static int STATUS_PROGRESS = STATUS_START + 1;

	public final static int STATUS_COMPLETE = STATUS_PROGRESS + 1;

	public final static int STATUS_FAILED = STATUS_COMPLETE + 1;

	public final static int STATE_IDLE = 0;

	public final static int STATE_RUNNING = 1;

	public final static int STATE_PAUSED = 2;

	public final static int STATE_WAITING = 3;

	public final static int STATE_RETRYING = 4;

	public final static int STATE_DONE = 5;

    public void onStart();
  
    public void onProgress(long downloadedSize, long totalSize);
    
    public void onComplete();
    
    public void onError(int error);
}
