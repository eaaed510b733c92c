/*
 * Fetches a user's profile by uin and returns it as an NdUserInfo. requestUserInfo stores the uin
 * and three option flags, and registerListeners wires a NetHandler filtered on requestId.
 * sendRequest posts Uin, GetBaseInfo, GetPoint and GetEmotion to the user-info service URL rather
 * than the friend service. verifyCallStack decodes the reply and copies named string fields into
 * NdUserInfo on code 0; on code 2 it posts a reset of SessionState to the main looper.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdUserInfo;

import java.util.HashMap;

public class UserInfoRequest extends GuardedRequest {

	/**
	 * The three flags start at "1" and are instance fields, so a null argument keeps the value
	 * from an earlier call on this object, or "1" if there was none.
	 */
	private String getBaseInfo = "1";
	private String getPoint = "1";
	private String getEmotion = "1";
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	
	private final short serviceCode 		= 11;
	private String uin;
	private int requestId;
	private NetHandler requestHandler;
	private ResponsePacket2 response;
	
	
	/**
	 * Returns the request id, or -1 after the callback has had -1 when this thread lacks a Looper.
	 */
	public int requestUserInfo(String uin, String getBaseInfo, String getPoint, String getEmotion, 
			Context context, NdCallbackListener<NdUserInfo> callback) {
		this.uin = uin;
		if (getBaseInfo != null)
			this.getBaseInfo = getBaseInfo;
		if (getPoint != null)
			this.getPoint = getPoint;
		if (getEmotion != null)
			this.getEmotion = getEmotion;
		this.context = context;
		this.callback = callback;
		registerListeners();
		if (requestHandler == null) {
			return -1;
		}
		
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	
	private void registerListeners() {
		// NetHandler is only created on a thread with a Looper; without one the callback gets -1
		// at once and nothing is sent.
		if (Looper.myLooper() != null) {
			requestHandler = new NetHandler();
		}
		if (requestHandler == null) {
			notifyResult(response, -1, null);
			return;
		}
		
		requestHandler.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int seqId, int errorCode) {
				if (seqId == requestId) {
					verifyCallStack(seqId);
				}
			}
		});
		
		requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int seqId, int errorCode) {
				if ((errorCode != 0) && (seqId == requestId)) {
					notifyResult(response, -2, null);
				}
			}
		});
		
		requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int seqId, int errorCode, Exception e) {
				if ((seqId == requestId) && (errorCode != 0)) {
					notifyResult(response, -2, null);
				}
			}
		});
	}
	
	private void verifyCallStack(int seqId) {
		
		// Taken before cancelRequest, which removes this id's entry from pendingRequests.
		ResponseBuffer responseBuffer = pendingRequests.get(seqId);
		cancelRequest();
		
		if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		
        response = new ResponsePacket2(responseBuffer.getData());
        
        if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
		} else {
			// Result code from getSessionId: 0 builds the profile, 2 posts the login reset and
			// reports 2, and other codes report themselves with null data.
			int ndErrCode = response.getSessionId();
			
			switch(ndErrCode) {
				case 0:
					FileLogger.debug(tag, "success request data!", context);
	                parseUserInfo(ndErrCode);
					break;
				case 2:
					// error 2: clear the cached login state
					Log.d("UserinfoAct", "true");
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
                    // Posted rather than done inline, so the callback may see code 2 before
                    // SessionState is cleared.
                    resetLoginState();
		            notifyResult(response, ndErrCode, null);
					break;
				default:
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
		            notifyResult(response, ndErrCode, null);
			}
		}
	}
	
	private void resetLoginState() {
		// Runs on the context's main looper, ahead of messages already queued there, once that
		// looper next takes a message.
		new Handler(context.getMainLooper()).postAtFrontOfQueue(new Runnable() {
            public void run() {
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
            }
		});
    }
	
	private void parseUserInfo(int errorCode) {
    	NdUserInfo userInfoRet = new NdUserInfo();
    	// Every field is copied as the raw string the response holds; apart from Sex, nothing is
    	// parsed or checked here.
    	userInfoRet.setUin(response.getStringField("Uin"));
    	userInfoRet.setNickName(response.getStringField("NickName"));
    	userInfoRet.setBornYear(response.getStringField("BornYear"));
    	userInfoRet.setBornMonth(response.getStringField("BornMonth"));
    	userInfoRet.setBornDay(response.getStringField("BornDay"));
    	
    	String sex = response.getStringField("Sex");
    	NdSex sexValue = NdSex.NULL;
    	// "1" gives Male, "2" gives Female, and a missing or other value gives NdSex.NULL.
    	if (sex != null) {
    		if (sex.equals("1")) {
    			sexValue = NdSex.Male;
    		} else if (sex.equals("2")) {
    			sexValue = NdSex.Female;
    		}
    	}
    	userInfoRet.setSex(sexValue);
    	
    	userInfoRet.setProvince(response.getStringField("Province"));
    	userInfoRet.setCity(response.getStringField("City"));
    	userInfoRet.setTrueName(response.getStringField("TrueName"));
    	userInfoRet.setPoint(response.getStringField("Point"));
    	userInfoRet.setEmotion(response.getStringField("Emotion"));
    	userInfoRet.setCheckSum(response.getStringField("CheckSum"));
    	
    	notifyResult(response, errorCode, userInfoRet);
    }
	
	private void cancelRequest() {
		try {
			// If removeHandler throws, the pendingRequests entry stays and the exception is only
			// printed.
			HttpRequestManager.getInstance().removeHandler(requestId, requestHandler);
	        pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int sendRequest() {
        ResponseBuffer responseBuffer = new ResponseBuffer();
        // Uses urlUserInfoService with service code 11, while the friend and stranger requests use
        // urlFriendService.
        requestId = HttpRequestManager.getInstance().sendRequest(ServerConfigCache.getInstance().
        		lookupString(serviceCode, ServiceConfig.urlUserInfoService), buildPacket(), responseBuffer, null, requestHandler, context);
        pendingRequests.put(requestId, responseBuffer);
        return requestId;
	}
	
	
	private byte[] buildPacket() {
		// Type byte 0 with the uin and the three flags as parameters.
		byte[] b = new RequestPacketBuilder((byte) 0, serviceCode, context).buildParamPacket(
        		buildParams());
		return b;
	}
	
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();
		params.putNonNull("Uin", uin);
		params.putNonNull("GetBaseInfo", getBaseInfo);
		params.putNonNull("GetPoint", getPoint);
		params.putNonNull("GetEmotion", getEmotion);
		return params;
	}
	
}
