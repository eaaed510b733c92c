/*
 * Sends the server reply for a message tag with command 101, then uses the response to refresh the
 * friend list, show a toast and report the outcome. doAction builds the request text from the tag.
 * The response callback first runs syncFriendList, then updateRetText, which calls
 * OnServerEndResultListener if one was set before the response arrives.
 */
package com.nd.commplatform.entry;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.request.FriendBgManager;
import com.nd.commplatform.request.MsgTagRequest;

import java.util.List;

public class NdServerEndTagAction
{
	private NdTag	tag;
	private Context	ctx;
	private OnServerEndResultListener mListener;

	public NdServerEndTagAction(NdTag tag, Context ctx)
	{
		this.tag = tag;
		this.ctx = ctx;
	}
	
	public void setOnUpdateTextListener(OnServerEndResultListener l)
	{
		this.mListener = l;
	}

	public void doAction()
	{
		// Any other command makes this a no-op, and no listener is called.
		if (tag.getCmdId() != 101) {
			return;
		}
		NdCallbackListener l = new NdCallbackListener()
		{
			public void onTagResponse(int errCode, NdMsgTagResp t)
			{
				// A null response stops here, so neither the friend sync nor the listener runs,
				// even for a non-zero error code.
				if (t == null)
					return;

				syncFriendList(errCode, t);
				updateRetText(errCode, t);
			}

			@Override
			public void callback(int nEventCode, Object lParam){
				onTagResponse(nEventCode, (NdMsgTagResp)lParam);
			}
		};
		new MsgTagRequest().requestTag(getReplyText(), ctx, l);
	}

	private String getReplyText()
	{
		// Joins the command id and each parameter with a pipe. For example, cmd 101 with params
		// [1, a, 42] gives "101|1|a|42", and with no params it gives just "101".
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(tag.getCmdId()));
		List<String> params = tag.getParams();
		for (String s : params) {
			sb.append("|");
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 同步好友关系
	 */
	private void syncFriendList(int errCode, NdMsgTagResp t)
	{
		List<String> params = tag.getParams();
		// Needs at least three params with the first equal to "1" after trimming. The third param
		// is the uin to reload, and the reload only happens when the response error code is "0".
		if (params.size()>=3 && params.get(0).trim().equals("1")) {
			String uin = params.get(2);
			if (t.getErrorCode() != null && t.getErrorCode().equals("0")) {
				FriendBgManager.getInstance().postLoad(ctx, uin);
			}
		}
	}
	
	private void updateRetText(int errCode, NdMsgTagResp t)
	{
		List<String> params = tag.getParams();
		// params must not be empty, or get(0) throws. Unlike syncFriendList, action is not trimmed
		// here, so " 1" matches neither action branch.
		String action = params.get(0);
		// errCode 0 gives SUCCESS when the response code is "0" and REJECT otherwise, and any
		// other errCode gives ERROR. Action "1" reports AGREEMENT, "2" reports REJECT, and any
		// other action reports nothing.
		switch (errCode)
		{
		case 0:
			if (t != null) {
				String msg = t.getErrorText();
				if (!TextUtils.isEmpty(msg))
					Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
				if (tag.getCmdId() != 101) {
					return;
				}
				List<String> p = tag.getParams();
				if (p.size() < 3) {
					return;
				}
				
				if ("0".equals(t.getErrorCode())) {
					if (this.mListener != null && "1".equals(action)) {
						this.mListener.onServerEndResult(OnServerEndResultListener.ACTION_TYPE_AGREEMENT, OnServerEndResultListener.ACTION_RESULT_SUCCESS);
					} else if (this.mListener != null && "2".equals(action)) {
						this.mListener.onServerEndResult(OnServerEndResultListener.ACTION_TYPE_REJECT, OnServerEndResultListener.ACTION_RESULT_SUCCESS);
					}
				} else {
					if (this.mListener != null && "1".equals(action)) {
						this.mListener.onServerEndResult(OnServerEndResultListener.ACTION_TYPE_AGREEMENT, OnServerEndResultListener.ACTION_RESULT_REJECT);
					} else if (this.mListener != null && "2".equals(action)) {
						this.mListener.onServerEndResult(OnServerEndResultListener.ACTION_TYPE_REJECT, OnServerEndResultListener.ACTION_RESULT_REJECT);
					}
				}
			}
			break;
		default:
			if (this.mListener != null && "1".equals(action)) {
				this.mListener.onServerEndResult(OnServerEndResultListener.ACTION_TYPE_AGREEMENT, OnServerEndResultListener.ACTION_RESULT_ERROR);
			} else if (this.mListener != null && "2".equals(action)) {
				this.mListener.onServerEndResult(OnServerEndResultListener.ACTION_TYPE_REJECT, OnServerEndResultListener.ACTION_RESULT_ERROR);
			}
			break;
		}
	}
	public interface OnServerEndResultListener {
		public final static int ACTION_TYPE_AGREEMENT = 0x10;
		public final static int ACTION_TYPE_REJECT = 0x20;
		public final static int ACTION_RESULT_SUCCESS = 0x00;
		public final static int ACTION_RESULT_REJECT = 0x01;
		public final static int ACTION_RESULT_ERROR = 0x02;
		public void onServerEndResult(int action, int result);
	}
}
