/*
 * Per-URL download events that DownloadTask reports to DownloadService's listener.
 */
package com.nd.commplatform.request;

public interface DownloadListener2 {
	
	public void onProgress(String url, long downloadedSize, long totalSize);
	
	public void onComplete(String url, String filePath);
	
	public void onFailed(String url);
}
