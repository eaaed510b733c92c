/*
 * Receives connection events as Android Messages on a Looper thread and routes each one, by its
 * what code, to the listener set for that event. arg1 carries the session id, and arg2 a state or
 * error code. Events whose listener is null are dropped. Response and progress events are also
 * dropped once HttpRequestManager no longer returns a connection for the session.
 */
package com.nd.commplatform.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class NetHandler extends Handler {

	// 连接开始
	protected static final int MSG_START = 0;
	// 连接结束
	protected static final int MSG_FINISH = 1;
	// 连接响应
	protected static final int MSG_RESPONSE = 2;
	// 连接状态
	protected static final int MSG_STATE = 3;	
	// 进度（当前响应的长度和总长度）
	protected static final int MSG_PROGRESS = 4;
	// 连接错误（抛出的异常）
	protected static final int MSG_ERROR = -1;
	// 预置消息，交给取消监听处理
	protected static final int MSG_MESSAGE = -2;
	// 携带文本，交给消息监听处理
	protected static final int MSG_CANCEL = 5;
	// 回调函数接口

	// 开始连接接口
	public static interface OnStartListener {
		void onStart(int sessionId, int state);
	}

	// 结束连接接口
	public static interface OnFinishListener {
		void onFinish(int sessionId, int state);
	}

	/**
	 * 取消监听接口
	 */
	public static interface OnCancelListener {
		void onCancel(int sessionId);
	}
	
	 // 连接状态接口
	public static interface OnStateListener {
		void onState(int sessionId, int state);
	}

	// 连接错误接口
	public static interface OnErrorListener {
		void onError(int sessionId, int state, Exception e);
	}

	// 收取数据接口
	public static interface OnResponseListener {
		void onResponse(int sessionId, int state);
	}

	// 消息回调接口
	public static interface OnMessageListener {
		void onMessage(int sessionId, String message);
	}

	// 进度接口
	public static interface OnProgressListener {
		void onProgress(int sessionId, long readBytes, long totalBytes);
	}

	public NetHandler(Looper looper) {
		super(looper);
	}

	public NetHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}

	/**
	 * Binds to the calling thread's Looper, which is why callers must construct it on a thread
	 * that has one.
	 */
	public NetHandler() {
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes not listed here fall through the switch and are ignored.
		switch (msg.what) {
		case MSG_START:
			if (startListener != null)
				startListener.onStart(msg.arg1, msg.arg2);
			break;
		case MSG_FINISH:
			if (finishListener != null)
				finishListener.onFinish(msg.arg1, msg.arg2);
			break;
		case MSG_STATE:
			if (stateListener != null)
				stateListener.onState(msg.arg1, msg.arg2);
			break;
		case MSG_RESPONSE:
			// Also requires HttpRequestManager to still hold a connection for the session; a null
			// connection drops the message with no callback.
			if (responseListener != null && HttpRequestManager.getInstance()
					.getConnection(msg.arg1) != null)
				responseListener.onResponse(msg.arg1, msg.arg2);
			break;
		case MSG_PROGRESS:
			if (progressListener != null && HttpRequestManager.getInstance()
					.getConnection(msg.arg1) != null) {
				// obj must be a Long array holding bytes read and then total bytes, for example
				// {2048, 8192} reports 2048 of 8192; any other type throws ClassCastException.
				Long[] params = (Long[]) msg.obj;
				progressListener.onProgress(msg.arg1, params[0], params[1]);	
			}
			break;
		case MSG_ERROR:
			// obj must hold the Exception, or be null, for the cast to succeed.
			if (errorListener != null)
				errorListener.onError(msg.arg1, msg.arg2, (Exception) msg.obj);
			break;
		case MSG_MESSAGE:
			if(cancelListener != null) {
				cancelListener.onCancel(msg.arg1);
			}
			break;
		case MSG_CANCEL:
			if (messageListener != null) {
				// obj must be a String or null for this cast.
				String m = (String) msg.obj;
				messageListener.onMessage(msg.arg1, m);
			}
			break;
		}
	}

	// startListener 监听
	private OnStartListener startListener;

	public void setStartListener(OnStartListener startListener) {
		this.startListener = startListener;
	}

	// finishListener 监听
	private OnFinishListener finishListener;

	public void setFinishListener(OnFinishListener finishListener) {
		this.finishListener = finishListener;
	}

	// stateListener 监听
	private OnStateListener stateListener;
	public void setStateListener(OnStateListener stateListener) {
		this.stateListener = stateListener;
	}

	// responseListener 监听
	public OnResponseListener responseListener;

	public void setResponseListener(OnResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	// errorListener 监听
	private OnErrorListener errorListener;

	public void setErrorListener(OnErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	// messageListener 监听
	public OnMessageListener messageListener;

	/**
	 * @param messageListener
	 */
	public void setMessageListener(OnMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/**
	 * progressListener 监听
	 */
	public OnProgressListener progressListener;

	public void setProgressListener(OnProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * 取消监听 
	 */
	private OnCancelListener cancelListener;

	public void setCancelListener(OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	// 监听设置的别名
	public void setOnStartListener(OnStartListener l) { setStartListener(l); }
	public void setOnStateListener(OnStateListener l) { setStateListener(l); }
	public void setOnErrorListener(OnErrorListener l) { setErrorListener(l); }
	public void setOnProgressListener(OnProgressListener l) { setProgressListener(l); }
	/**
	 * The setListener overloads are chosen by the argument's static type, so a bare null argument
	 * is ambiguous and needs a cast.
	 */
	public void setListener(OnStartListener l) { setStartListener(l); }
	public void setListener(OnStateListener l) { setStateListener(l); }
	public void setListener(OnErrorListener l) { setErrorListener(l); }
	/**
	 * The setListener overloads cover no finish, message, progress or cancel listener; those need
	 * their own setters.
	 */
	public void setListener(OnResponseListener l) { setResponseListener(l); }

	
}
