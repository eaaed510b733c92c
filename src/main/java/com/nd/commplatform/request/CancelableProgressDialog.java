/*
 * Shows a download progress dialog for one file and supplies a listener that turns byte counts
 * into a bar percentage and a size text. The owner takes the listener from getProgressListener and
 * hands it to the downloader. An optional CancelListener runs before the dialog cancels, whether
 * the cancel comes from the cancel button, the back key or a failed HTTP status.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;

import java.text.DecimalFormat;

public class CancelableProgressDialog extends AlertDialog {
	
	private Context context;
	
	private String fileName;
	
	private ProgressBar progressBar;
	
	private TextView messageView;
	
	private TextView progressText;
	
	private Button cancelButton;
	
	private Button closeButton;
	
	private LinearLayout contentLayout;
	
	private LayoutInflater inflater;
	
	private ApkDownloader.DownloadListener2 progressListener;
	
	private CancelListener cancelListener;

	public void setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}
	
	public ApkDownloader.DownloadListener2 getProgressListener() {
		return progressListener;
	}
	
	public CancelableProgressDialog(String fileName, Context context) {
		super(context);
		this.context = context;
		this.fileName = fileName;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout fileInfo = (LinearLayout) inflater.inflate(AppResources.Layout.downloadProgressDialog, null);
		progressBar = (ProgressBar) fileInfo.findViewById(AppResources.Id.progressBar);
		// Progress is kept as a percentage, so onProgress scales byte counts to 0..100.
		progressBar.setMax(100);
		messageView = (TextView) fileInfo.findViewById(AppResources.Id.messageText);
		progressText = (TextView) fileInfo.findViewById(AppResources.Id.progressText);
		// Shows "--" for both sizes until the first progress event arrives.
		updateProgressText();
		createProgressListener();
		cancelButton = (Button) fileInfo.findViewById(AppResources.Id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CancelableProgressDialog.this.cancelListener != null) {
					CancelableProgressDialog.this.cancelListener.onCancel();
				}
				CancelableProgressDialog.this.cancel();
			}
		});
		updateMessage();
		setView(fileInfo);
	}
	
	private void updateProgressText() {
		String text = String.format(context.getResources().getString(AppResources.StringIds.downloadProgressKbKb),
				"--", "--");
		progressText.setText(text);
	}
	
	private void updateMessage() {
		if (null == messageView) {
			return;
		}
		
		String msg = context.getResources().getString(AppResources.StringIds.downloadingFileFormat);
		String text = String.format(msg, fileName);
		messageView.setText(text);
	}
	
	private void createProgressListener() {
		progressListener = new ApkDownloader.DownloadListener2() {
			
			public void onProgress(int taskId, long downloadedSize, long totalSize) {
				// A zero total would make the percentage divide by zero, so such events are
				// skipped entirely.
				if (0 == totalSize) {
					return;
				}
				
				final long KB = 1024;
				final long MB = KB * KB;
				String downloadSize = null; 
				DecimalFormat decimalFormat = new DecimalFormat("##.##");		
				// Each value picks its own unit: under 1 MB shows KB, otherwise MB. For 512000 of
				// 2097152 bytes this gives 500 KB of 2 MB. When the downloaded size is at least 1
				// MB but the total is below, no case matches and only the bar is updated.
				if (downloadedSize < MB && totalSize < MB) {
					downloadSize = String.format(context.getResources().getString(AppResources.StringIds.downloadProgressKbKb), 
							decimalFormat.format((double) downloadedSize / KB), 
							decimalFormat.format((double) totalSize / KB));
				} else if (downloadedSize < MB && totalSize >= MB) {
					downloadSize = String.format(context.getResources().getString(AppResources.StringIds.downloadProgressKbMb),
							decimalFormat.format((double) downloadedSize / KB),
							decimalFormat.format((double) totalSize / MB));
				} else if (downloadedSize >= MB && totalSize >= MB) {
					downloadSize = String.format(context.getResources().getString(AppResources.StringIds.downloadProgressMbMb),
							decimalFormat.format((double) downloadedSize / MB),
							decimalFormat.format((double) totalSize / MB));
				}
				
				if (null != downloadSize) {
					progressText.setText(downloadSize);
				}
				
				// Multiplying before dividing keeps integer precision: 512000 * 100 / 2097152
				// gives 24.
				int progress = (int) (downloadedSize * 100 / totalSize);
				progressBar.setProgress(progress);
			}

			public void onComplete(int taskId, int extraId) {
				progressBar.setProgress(100);
			}

			public void onStateChanged(int taskId, int httpStatus) {
				if (httpStatus < 200 || httpStatus > 299) {
					// Redirects 301 and 302 are let through. Any other status outside 200..299
					// shows a failure toast and clicks the cancel button, which notifies the
					// cancel listener and cancels the dialog.
					if (httpStatus == 301 || httpStatus == 302) {
						return;
					}
					ToastHelper.showToastByResId(context, AppResources.StringIds.downloadFailed);
					if (CancelableProgressDialog.this.cancelButton != null) {
						CancelableProgressDialog.this.cancelButton.performClick();
					}
				}
			}

			public void onError(int taskId, int error) {
				// An error code of -1 is ignored; other codes go to the service client's error
				// handling with a callback that does nothing.
				if (error != -1) {
					ServiceClient.getInstance().handleError(error, context, new NdCallbackListener() {
						@Override
						public void callback(int errorCode, Object result) {
							
						}
						
					});
				}
			}
		
		};
	}
	
	public interface CancelListener{
		public void onCancel();
	}
	
    /**
     * The back key runs the same steps as the cancel button: notify the listener, then cancel.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if (cancelListener != null) {
        		cancelListener.onCancel();
        	}
        	cancel();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
