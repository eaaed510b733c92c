/*
 * Downloads an APK into a folder on external storage and shows a cancellable progress dialog while
 * it runs. When the download ends it offers an install prompt and reports status codes to the
 * caller's callback. The progress dialog and the progress listener are static fields, so each call
 * to downloadApk replaces the ones from the call before. Callbacks read the progress dialog field
 * when they run, not the dialog that was current when they were created.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.nd.commplatform.NdCallbackListener;

import java.io.File;

/**
 * APK下载器
 *
 */
public class ApkDownloader {
	/**
	 * Progress callbacks keyed by task id; downloadApk fills the static field below with the
	 * progress dialog's implementation, which is then handed to the download request.
	 */
	public interface DownloadListener2 {
		public void onProgress(int taskId, long current, long max);
		public void onStateChanged(int taskId, int oldState);
		public void onError(int taskId, int err);
		public void onComplete(int taskId, int extraId);
	}

	/**
	 * Shared by every instance and by the static downloadApk, which overwrites it on each call, so
	 * a value set through setListener lasts only until the next download starts.
	 */
	private static DownloadListener2 listener; 
	/**
	 * Passed as the second argument to the caller's callback; the first argument is always 0 in
	 * this class.
	 */
	public static final int STATUS_DONE = 7;			/// 下载成功
	public static final int STATUS_FAILED = 8;			/// 下载失败
	public static final int STATUS_CANCELED = 9;		/// 用户点了取消安装按钮
	public static final int STATUS_INSTALL_ERROR = 10;	/// 打开安装程序失败
	public static final int STATUS_INSTALL_CANCELED = 11;/// 用户点了强制更新的取消安装按钮

	private static CancelableProgressDialog progressDialog;

    public void setListener(DownloadListener2 listener) {
        ApkDownloader.listener = listener;
    }

    public DownloadListener2 getListener() {
        return listener;
    }
    /**
     * 下载APK方法
     * @param forceUpdate 是否强制更新
     * @param url 下载的URL
     * @param context 上下文
     * @param taskTitle 任务标题
     * @param taskId 任务ID
     * @param taskName 任务名称
     * @param callback 下载完成后的回调函数
     */
	public static void downloadApk(final boolean forceUpdate, final boolean startListener, final String url, final Context context, String taskTitle, final int taskId, String taskName, final NdCallbackListener<Integer> callback) {
		// The raw arguments are kept before the title is normalised, so the cancel-install handler
		// can tell whether the caller passed null for both title and name.
		final String originalTitle = taskTitle;
		final String originalName = taskName;
		if (taskTitle == null || taskTitle.trim().equals("".trim())) {
			taskTitle = "".trim();
		}
		
		final String displayName = taskTitle;
		
		// Index 0 means success, and the object is then the saved file path; any other index is
		// reported as STATUS_FAILED.
		NdCallbackListener<String> filePathListener = new NdCallbackListener<String>() {
			@Override
			public void callback(int index, String object) {
				if (index == 0) {
					// 弹出提示
					try {
						// The install prompt appears only for a non-blank path, but STATUS_DONE is
						// still reported below when the path is blank.
						if (null != object && false == object.trim().equals("".trim())) {
							final String savedPath = object;
							String str = String.format(context.getString(ResourceIds.StringIds.downloadCompleteFormat), displayName);
							new AlertDialog.Builder(context).setTitle(ResourceIds.StringIds.downloadCompleteTitle).setMessage(str)
							.setPositiveButton(ResourceIds.StringIds.installButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										Uri uri = Uri.fromFile(new File(savedPath));
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setDataAndType(uri, "application/vnd.android.package-archive");
										context.startActivity(intent);// 安装
									} catch (Exception e) {
										if (null != callback) {
											callback.callback(0, STATUS_INSTALL_ERROR);
										}
									}
								}
							}).setNegativeButton(ResourceIds.StringIds.cancelButton, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									
									// 如果用户选了取消安装，而且没有传入标题和文件名，直接删除apk文件
									if (null == originalTitle && null == originalName) {
										File file = new File(savedPath);
										if ( file.exists()) {
											file.delete();
										}
									}
									if(null != callback){
										if (forceUpdate){
											callback.callback(0, STATUS_INSTALL_CANCELED);
										}else{
											callback.callback(0, STATUS_CANCELED);
										}
									}
								}
							}).show().setCanceledOnTouchOutside(false);
						}
					} catch (Exception e) {
					}
					// Sent right after the prompt is shown, before the user picks a button, so one
					// callback can get STATUS_DONE followed by STATUS_CANCELED,
					// STATUS_INSTALL_CANCELED or STATUS_INSTALL_ERROR.
					if (null != callback) {
						callback.callback(0, STATUS_DONE);
					}
				}
				else {
					if (null != callback) {
						callback.callback(0, STATUS_FAILED);
					}
				}
				
				// Closes whatever dialog the static field holds at this moment, on both success
				// and failure.
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
		};
		
		final DownloadRequest request = new DownloadRequest();

		String storageRoot = Environment.getExternalStorageDirectory().getPath();
		if (null == storageRoot || storageRoot.equals("")) {
			storageRoot = "/sdcard";
		}
		StringBuilder dirBuilder = new StringBuilder(storageRoot);
		// The directory constant starts and ends with a slash, so a root of "/sdcard" gives
		// "/sdcard/ndcommplatform/downapp/", and a task name is appended directly as the file
		// name.
		dirBuilder.append(ConfigConstants.downloadDirPath);
		final String downloadDirPath = dirBuilder.toString();
		
		
		// The dialog must exist before start() so that its progress listener can be passed to the
		// request.
		progressDialog = new CancelableProgressDialog(taskTitle, context);
		listener = progressDialog.getProgressListener();
		final int requestId;
		if (taskName == null || taskName.trim().equals("".trim())) {
			requestId = request.start(taskId, url, downloadDirPath, context, filePathListener, listener);
		}
		else {
			requestId = request.start(taskId, url, downloadDirPath + taskName, context, filePathListener, listener);
		}
		// The cancel handler is attached after start() because it needs the request id that
		// start() returns.
		progressDialog.setCancelListener(new CancelableProgressDialog.CancelListener() {
			@Override
			public void onCancel() {
				HttpRequestManager.getInstance().cancelRequest(requestId, new NetHandler());
				if(null != callback){
					if (forceUpdate){
						// Cancelling the progress dialog reports 0x2 or 0x3 depending on
						// forceUpdate, not one of the STATUS_ constants.
						callback.callback(0, 0x2);
					}else{
						callback.callback(0, 0x3);
					}
				}
			}
		});
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
}
