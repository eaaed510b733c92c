/*
 * Asks the server for the current third-party account and, on success, turns the reply into a
 * logged-in session: it fills SessionState, stores the account and preferences, and reports an
 * NdThirdAccountTypeInfo. requestLinkId, setupDispatcher and sendRequest post an empty parameter
 * packet, and verifyCallStack handles the reply for the matching id. A zero code leads to
 * handleResultCode, which notifies the callback on success; then either the handler runs
 * refreshAccountStatus when the server flagged the user as owner, or autoLogin runs directly.
 * autoLogin starts FriendBgManager for the stored uin, and refreshAccountStatus reaches it only
 * after a contacts upload calls back.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class ThirdAccountTypeRequest extends GuardedRequest<NdThirdAccountTypeInfo> {
    private HashMap<Integer, ResponseBuffer> pendingRequests;
    private ResponsePacket2 response;
    private int requestId;
    private short protocolId;
    private NetHandler dispatcher;
    /**
     * Set from the IsOwner field of a successful reply; nothing in this class sets it back to
     * false, so it stays true for later requests on the same instance.
     */
    private boolean isOwner;
    
    public ThirdAccountTypeRequest() {
        protocolId = 0x0022;
        pendingRequests = new HashMap<Integer, ResponseBuffer>();
        isOwner = false;
    }

    /**
     * Returns the request id, or -1 when there is no Looper, with the -1 callback already sent.
     */
    public int requestLinkId(Context ctx, NdCallbackListener<NdThirdAccountTypeInfo> callback) {
    	context = ctx;
        this.callback = callback;
        setupDispatcher();
        if (dispatcher == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", ctx);
        
        return sendRequest();
    }
    
    private void setupDispatcher() {
        if (Looper.myLooper() != null) {
            dispatcher = new NetHandler();
        }
        
        if (dispatcher == null) {
            // Without a dispatcher nothing is sent, so the callback sees -1 here and nothing more for
            // this request.
            notifyResult(response, -1, null);
            return;
        }
        
        dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
            public void onState(final int requestId, final int state) {
                // A state event for the current id is the only route into verifyCallStack.
                if (requestId == ThirdAccountTypeRequest.this.requestId)
                    verifyCallStack(requestId);
            }
        });
        
        dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
            public void onStart(final int requestId, final int state) {
                // Start state 0 is ignored; other start states for the current id are reported as
                // -2.
                if (state == 0) return;
                
                if (requestId == ThirdAccountTypeRequest.this.requestId) notifyResult(response, -2, null);
            }
        });
        
        dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
            public void onError(final int requestId, final int error, final Exception ex) {
                // Non-zero errors for the current id are reported as -2.
                if (requestId == ThirdAccountTypeRequest.this.requestId && error != 0) notifyResult(response,
                    -2, null);
            }
        });
        
    }
    
    private void verifyCallStack(int requestId) {
        // Fetched before cancelRequest, which removes the entry.
        ResponseBuffer responseBuffer = pendingRequests.get(requestId);
        this.cancelRequest();
        
        if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
            notifyResult(response, -3, null);
            return;
        }
        
        response = new ResponsePacket2(responseBuffer.getData());
        
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        }
        
        int errCode = response.getSessionId();
        
        switch (errCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            // On success handleResultCode has already notified the callback, so only a non-zero
            // ResultCode is reported here, and the owner or auto-login follow-up runs after the
            // callback.
            errCode = handleResultCode();
            if (errCode != 0) notifyResult(response, errCode, null);
            else {
            	// Posting through the handler makes refreshAccountStatus run later on the
            	// handler's thread rather than inside this call.
            	if(isOwner) handler.sendEmptyMessage(0);
            	else autoLogin();
            }
            break;
        
        // the session is no longer valid
        case 2: {
        	Log.d("BindDefault91AccountAct", "true");
        	FileLogger.error(tag, "this error code is " + errCode, context);
            // Code 2 clears the login flag and session id before reporting.
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            notifyResult(response, errCode, null);
            break;
        }
        
        default:
            FileLogger.error(tag, "this error code is " + errCode, context);
            notifyResult(response, errCode, null);
            break;
        }
        
    }
    
    private int handleResultCode() {
        // A missing ResultCode counts as 0 and an unparsable one as 2001; e.g. "15" returns 15 and
        // skips all the session updates below.
        String field = response.getStringField("ResultCode");
        int resultCode = 0;

        if (field != null)
            try {
                resultCode = Integer.parseInt(field);
            } catch (Exception e) {
                resultCode = 2001;
            }

        if ((resultCode) != 0) {
            return resultCode;
        }

        JSONObject body = response.getJsonBody();
        /**
         * Get the session id
         */
        SessionState.sessionId = body.optString("SessionId", SessionState.sessionId);
        SessionState.uin = response.getStringField("Uin");
        SessionState.userName = response.getStringField("UserName");
        SessionState.nickName = response.getStringField("NickName");
        SessionState.payUserName = response.getStringField("PayUserName");
        SessionState.lastUploadContactTime = response.getStringField("LastUploadContactTime");
        SessionState.autoLoginSign = response.getStringField("AutoLoginSign");
        String temStr = response.getStringField("MaxUserCount");
        // MaxUserCount is only updated when the field is present and not blank, so a reply without
        // it keeps the earlier value.
        if (temStr != null && !temStr.trim().equals("".trim())) {
            SessionState.maxUserCount = Integer.valueOf(temStr);
        }
        /**
         * Get the check sum
         */
        SessionState.checkSum = response.getStringField("CheckSum");
        /**
         * HasBind91
         */
        temStr = response.getStringField("HasBind91");
        // A missing HasBind91 counts as not bound; only "1", after trimming, means bound.
        if (temStr == null) {
            temStr = "0";
        }
        SessionState.hasBindAccount = temStr.trim().equals("1");

        temStr = response.getStringField("HasSetPassword");
        // A missing HasSetPassword is taken as set, the opposite default to HasBind91.
        if (temStr == null) {
            SessionState.hasSetPassword = true;
        } else {
            SessionState.hasSetPassword = temStr.trim().equals("1");
        }

        SessionState.loggedIn = true;
        SessionState.isGuest = false;

        // saveAccount and saveSession read the SessionState values assigned above, so these calls
        // must stay after them.
        AccountStore.saveAccount(context, SessionState.userName, SessionState.autoLoginSign);

        saveSession();
        
        // Only the exact string "1" marks the owner; any other value leaves isOwner as it was.
        String tempString = response.getStringField("IsOwner");
        if (tempString != null)
        	if (tempString.equals("1"))
        		isOwner = true;
        
        String accType = response.getStringField("AccountType");
        String accName = response.getStringField("AccountName");
        
        // The callback gets code 0 and the type and name from this reply, flagged validated; this
        // happens before verifyCallStack starts the follow-up.
        notifyResult(response, resultCode, new NdThirdAccountTypeInfo(Integer.parseInt(accType), accName, true));
        
        return 0;
    }
    private void saveSession() {
        // Stores the new user name, auto-login sign and SIM number with saved password and
        // auto-login turned off, then calls loadAccount after these writes.
        UserPrefs.saveSavePassword(context, false);
        UserPrefs.saveAutoLogin(context, false); // auto Login.
        UserPrefs.saveUserName(context,  SessionState.userName);

        UserPrefs.saveAutoLoginSign(context, SessionState.autoLoginSign);
        UserPrefs.saveSimNum(context, DeviceUtils.getSimNumber(context));

        UserPrefs.loadAccount(context);
    }
    
    /**
     * The Handler binds to the Looper of the thread that constructs this object (else the main
     * one), so owner refreshes run on that thread.
     */
    private Handler handler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Every message, whatever its what value, triggers a refresh.
			refreshAccountStatus();
		}
    	
    };
    
    private void refreshAccountStatus(){
    	// The listener ignores the upload result, so autoLogin runs whether the upload succeeded
    	// or failed.
    	NdCallbackListener listener = new NdCallbackListener() {

			@Override
			public void callback(int responseCode, Object result) {
				autoLogin();
			}
		};
		UploadContactsRequest request = new UploadContactsRequest();
        request.requestUpload(true, context, listener);
    }
    
    private void autoLogin() {
        // Without a uin there is nothing to start, so the follow-up ends with no callback or log.
        if (TextUtils.isEmpty(SessionState.uin)) {
            /**
             * Failed.
             */

            return;
        }

        FriendBgManager.getInstance().start(context, SessionState.uin);
    }
    private void cancelRequest() {
        try {
            // Errors from the cancel are printed and swallowed.
            HttpRequestManager.getInstance().cancel(requestId, dispatcher);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();
        requestId = HttpRequestManager.getInstance().send(
            ServerConfigCache.getInstance().getAddress(protocolId, ServiceConfig.defaultServer), buildRequestBody(), buffer, null,
            dispatcher, context);
        // Stored under the returned id so verifyCallStack can find the reply data.
        pendingRequests.put(requestId, buffer);
        return requestId;
    }
    
    private byte[] buildRequestBody() {
        // Packet type 0 carrying the empty parameter map from buildParams.
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, protocolId, context);
        return builder.buildParamPacket(buildParams());
    }
    
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        return new HashMap<String, String>();
    }
}
