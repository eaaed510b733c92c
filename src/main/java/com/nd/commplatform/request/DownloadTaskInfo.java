/*
 * Holds one download's settings, read from the start intent extras, and sends its status to the
 * caller's ResultReceiver as a status code plus a bundle. Every notify method does nothing when no
 * receiver was supplied.
 */
package com.nd.commplatform.request;

import android.os.Bundle;
import android.os.ResultReceiver;

public class DownloadTaskInfo {

	private String fileName;

	private String title;

	private String tempFileName;

	private long fileSize;

	/**
	 * Starts as STATE_IDLE; DownloadService then sets it to the task id from
	 * DownloadTask.startDownload.
	 */
	private int state;
	
	private ResultReceiver receiver;

	public DownloadTaskInfo(Bundle args) {
		state = DownloadCallback.STATE_IDLE;
		title = args.getString(DownloadService.EXTRA_TITLE);
		fileName = args.getString(DownloadService.EXTRA_FILE_NAME);
		// The temp name appends .download, e.g. game.apk becomes game.apk.download, and it is
		// renamed back when the download completes.
		tempFileName = fileName + ".download";
		fileSize = args.getLong(DownloadService.EXTRA_FILE_SIZE);
		receiver = (ResultReceiver) args.getParcelable(DownloadService.EXTRA_RECEIVER);
	}

	public String getTitle() {
		return title;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public void notifyStarted() {
		if (null != receiver) {
			receiver.send(DownloadCallback.STATUS_START, null);
		}
	}

	public void notifyProgress(long downloadSize, long totalSize) {
		if (null != receiver) {
			Bundle args = new Bundle();
			args.putLong(DownloadCallback.KEY_DOWNLOAD_SIZE, downloadSize);
			args.putLong(DownloadCallback.KEY_FILE_SIZE, totalSize);
			receiver.send(DownloadCallback.STATUS_PROGRESS, args);
		}
	}

	public void notifyComplete() {
		if (null != receiver) {
			receiver.send(DownloadCallback.STATUS_COMPLETE, null);
		}
	}

	public void notifyError(int reason) {
		if (null != receiver) {
			Bundle args = new Bundle();
			args.putInt(DownloadCallback.KEY_REASON, reason);
			receiver.send(DownloadCallback.STATUS_FAILED, args);
		}
	}
}
