/*
 * Wraps one HttpRequestManager download and reports its outcome through two callbacks. start
 * stores the parameters, builds a NetHandler whose listeners drop events for any other task id,
 * and submits the request, returning its task id. On the state event, the handler is detached with
 * cancelRequest and the listener receives code 0 with the response text, then the progress
 * callback gets onComplete. A start or error event with a nonzero state gives the listener -2 and
 * null. Finish and progress events go to the progress callback only.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;

public class DownloadRequest {
	private final String TAG = "ND2DownApp";
	
	private final short errorCode = -2099;
	
	private int taskId;
	
	private NetHandler callbacks;
	
	private NdCallbackListener<String> listener;
	
	private ApkDownloader.DownloadListener2 progressCallback;
	
	private String url = null;
	
	private Context context;
	
	private String savePath = null;
	
	private int extraId = -1;
	
	/**
	 * registerListeners must run before submitTask, because the NetHandler it builds is handed to
	 * submitRequest; either callback may be null.
	 */
	public int start(int extraId, 
			String url, 
			String savePath, 
			Context context,
			NdCallbackListener<String> listener,
			ApkDownloader.DownloadListener2 progressCallback){
		
		this.extraId = extraId;
		this.url = url;
		this.savePath = savePath;
		this.context = context;
		this.listener = listener;
		this.progressCallback = progressCallback;
		
		registerListeners();
		Log.d(TAG, "begin request data!");
		return submitTask();
	}
	
	private void registerListeners(){

		callbacks = new NetHandler();

		/*
		 * 数据接收完毕的回调函数
		 */
		callbacks.setStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int taskId, int state) {
				// taskId is assigned only when submitRequest returns, and every listener here
				// compares against that stored value.
				if(taskId != DownloadRequest.this.taskId){
					return;
				}
				
				// The listener gets the response text before progressCallback hears onComplete.
				onDownloadComplete(taskId);
				if(progressCallback != null){
					progressCallback.onComplete(taskId, extraId);
				}
			}
		});

		/*
		 * 请求开始的回调函数,状态非0时通知调用者失败
		 */
		callbacks.setStartListener(new NetHandler.OnStartListener() {

			@Override
			public void onStart(int taskId, int state) {
				
				if(state != 0 && taskId == DownloadRequest.this.taskId && listener != null){
					listener.callback(-2, null);
				}
			}
		});

		/*
		 * 网络请求错误的回调函数 
		 */
		callbacks.setErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int taskId, int state, Exception ex) {
				if(taskId != DownloadRequest.this.taskId){
					return;
				}
				
				if(state != 0 && listener != null){
					listener.callback(-2, null);
				}
			}
		});

		callbacks.setFinishListener(new NetHandler.OnFinishListener() {
			
			@Override
			public void onFinish(int taskId, int state) {
				if(taskId != DownloadRequest.this.taskId || progressCallback == null){
					return;
				}
				
				progressCallback.onStateChanged(taskId, state);
			}
		});
		
		callbacks.setProgressListener(new NetHandler.OnProgressListener() {
			
			@Override
			public void onProgress(int taskId, long bytes, long total) {
				if(taskId != DownloadRequest.this.taskId || progressCallback == null){
					return;
				}
				
				progressCallback.onProgress(taskId, bytes, total);
			}
		});
	}
	
	/**
	 * The response is read with the stored taskId after the handler has been detached from that
	 * task.
	 */
	private void onDownloadComplete(int taskId){
		removeCallbacks();
		
		if(listener!=null)
			listener.callback(0, HttpRequestManager.getInstance().getResponseText(this.taskId));
	}
	
	private void removeCallbacks(){
		try {
			// Any exception is printed and swallowed, so the listener callback in
			// onDownloadComplete still runs.
			HttpRequestManager.getInstance().cancelRequest(this.taskId, callbacks);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private int submitTask(){
		ResponseBuffer response = new ResponseBuffer();

		// 提交请求
		taskId = HttpRequestManager.getInstance().submitRequest(url, savePath, false, null,
				callbacks, context);
		
		// The returned id is the same value the listeners match incoming events against.
		return taskId;
	}
}
