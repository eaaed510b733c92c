/*
 * Requests client setup data: it posts a type-1 packet carrying app, device and encrypted key
 * data, and on success copies a session id and three more reply fields into SessionState. Control
 * runs sendRequest, registerListeners and submitRequest, then passes through the NetHandler state
 * listener into verifyCallStack. A 1002 reply stores a token from the reply and resubmits once,
 * guarded by retryAllowed, and the callback is only notified when the resent request's reply comes
 * back. Codes 0 and 1005 both count as success and report 0.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ClientInitRequest extends GuardedRequest {
    
    /**
     * Cleared after the first 1002 resend, so a second 1002 goes to the callback instead of
     * sending again.
     */
    private boolean retryAllowed = true;
    
    private String deviceId = null;
    
    private int requestId;
    
    private NetHandler dispatcher;
    
    private DeviceIdStore deviceIdProvider;
    
    private ResponsePacket2 response;
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    
    /**
     * 发送请求
     * @param context
     * @param callback
     */
    public void sendRequest(Context context, NdCallbackListener callback) {
        this.context = context;
        this.callback = callback;
        
        deviceIdProvider = new DeviceIdStore();
        deviceId = deviceIdProvider.getDeviceId(context);
        // Without a device id nothing is sent, and the callback gets 7 with a null packet.
        if (deviceId == null) {
            notifyResult(response, 7, null);
            return;
        }

        
        registerListeners();
        if (dispatcher == null) {
            return;
        }
        
        FileLogger.debug(tag, "begin request data!", this.context);
        submitRequest();
    }
    
    /**
     * 注册事件监听
     */
    private void registerListeners() {
        // The handler needs the calling thread's Looper; without one the callback gets -1 and
        // sendRequest returns early.
        if (Looper.myLooper() != null) {
            dispatcher = new NetHandler();
        }
        
        if (dispatcher == null) {
            notifyResult(response, -1, null);
            return;
        }
        
        dispatcher.setStateListener(new NetHandler.OnStateListener() {
            @Override
            public void onState(int reqId, int datasize) {
                // Only the latest id is handled; after a resend the field holds the new id, so a
                // late event for the first id is dropped.
                if (reqId == requestId) {
                    verifyCallStack(reqId);
                }
            }
        });
        
        dispatcher.setStartListener(new NetHandler.OnStartListener() {  
            @Override
            public void onStart(int reqId, int datasize) {
                // Start events with a nonzero size and error events with a nonzero type both end
                // the request with -2.
                if (datasize != 0) {
                    if (reqId == requestId) {
                        notifyResult(response, -2, null);
                    }
                }
            }
        });
        
        dispatcher.setErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int reqId, int reqType, Exception e) {
                if (reqId == requestId && reqType != 0) {
                    notifyResult(response, -2, null);
                }
            }
        });
    }
    
    private void verifyCallStack(int requestId) {
        // The buffer is fetched before removeRequest drops its map entry.
        ResponseBuffer httpBody = pendingRequests.get(requestId);
        
        //取消请求
        removeRequest();

        if (httpBody.getData() == null || httpBody.getData().length == 0) {
            notifyResult(response, -3, null);
            return;
        }
        
        this.response = new ResponsePacket2(httpBody.getData());
        if (!this.response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        }
        
        // The value from getSessionId is the status code that selects the branch below.
        int errorCode = this.response.getSessionId();
        Log.d("accountlist code is", String.valueOf(errorCode));
        switch (errorCode) {
        case 0://success
            saveClientConfig();
            
            break;
        case 1002:
            // 只重试一次
            if (retryAllowed) {
                storeAuthToken();
                
                retryAllowed = false;
            }
            else {
                notifyResult(response, errorCode, null);
            }
            break;
        // 1005 takes the same path as 0.
        case 1005:
            saveClientConfig();
            
            break;
        case 2:
            // Code 2 clears the shared login state before reporting.
            SessionState.loggedIn = false;
            
            SessionState.sessionId = null;
            
            notifyResult(response, errorCode, null);
            
            break;
        default:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);
              
            notifyResult(response, errorCode, null);
            
            break;
        }
    }

    private void storeAuthToken() {
        // The reply's token is stored, then the packet is rebuilt from scratch and sent again.
        String authToken = this.response.getStringField(DeviceUtils.resolveKey("AF8A9DB49A86"));
        
        DeviceUtils.storeValue(context, authToken);
        
        //重新发送请求
        submitRequest();
    }
    
    private void saveClientConfig() {
        // A login that finished while this request was out keeps the session it logged in on.
        if (!SessionState.loggedIn) {
            SessionState.sessionId = this.response.getStringField(DeviceUtils.resolveKey("AC9A8C8C969091B69B"));
        }
        // These fields are overwritten on every success, even when the session id above is kept.
        SessionState.ticketB = this.response.getStringField(DeviceUtils.resolveKey("AC9A8D899A8DAB96929A"));
        SessionState.ticketC = this.response.getStringField(DeviceUtils.resolveKey("AC9A8D89969C9AAF9790919A"));
        SessionState.channelId = this.response.getStringField(DeviceUtils.resolveKey("BE8F8FB19E929A"));
        
        //回调客户端
        notifyResult(response, 0, null);
    }
    
    /**
     * 删除请求
     */
    private void removeRequest() {
        try {
            // Errors from cancelling are printed and swallowed, so the reply is still processed.
            HttpRequestManager.getInstance().cancelRequest(requestId, dispatcher);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 提交请求到网络
     */
    private int submitRequest() {
        //保存返回入缓存
        ResponseBuffer buffer = new ResponseBuffer();
        HttpRequestManager mgr = HttpRequestManager.getInstance();
        // Key 1 picks the URL, with ServiceConfig.defaultUrl passed as the default; the returned
        // id becomes requestId and keys the stored buffer.
        this.requestId = 
            mgr.sendRequest(ServerConfigCache.getInstance().lookupString(1, ServiceConfig.defaultUrl), 
                            buildRequestBody(), buffer, null, dispatcher, context);

        pendingRequests.put(requestId, buffer);
        
        return requestId;
    }


    /**
     * 构建请求包参数
     */
    private byte[] buildRequestBody() {
        
        // Uses the same type 1 as the URL lookup in submitRequest.
        RequestPacketBuilder b = new RequestPacketBuilder((byte)0x00, (short)1,
                context);

        HashMap<String, String> params = buildRequestParams();

        return b.buildParamPacket(params);
    }
    
    /**
     * 构建请求参数
     */
    private HashMap<String, String> buildRequestParams() {
        
        FileLogger.debug("TAG", "Set request parameters!", this.context);
        
        NonNullMap<String, String> properties = new NonNullMap<String, String>();
        
        // Ten values are sent; the secret key goes AES-encrypted and hex-encoded, and
        // SessionState.deviceInfo goes RSA-encrypted and hex-encoded.
        properties.putNonNull(DeviceUtils.resolveKey("AF8A9DB49A86"), DeviceUtils.getAppIdentifier(this.context));
        properties.putNonNull(DeviceUtils.resolveKey("AC969891"), encryptField(DeviceUtils.getSecretKey()));
        properties.putNonNull(DeviceUtils.resolveKey("B6B2ACB6"), DeviceIdStore.getStoredId(this.context));
        properties.putNonNull(DeviceUtils.resolveKey("B6B2BAB6"), this.deviceId);
        properties.putNonNull(DeviceUtils.resolveKey("AF939E8B99908D92"), "8");
        properties.putNonNull(DeviceUtils.resolveKey("AC9C8D9A9A91A8969B8B97"), String.valueOf(DeviceUtils.getConnectionType(this.context)));
        properties.putNonNull(DeviceUtils.resolveKey("AC9C8D9A9A91B79A9698978B"), String.valueOf(DeviceUtils.getDeviceType(this.context)));
        properties.putNonNull(DeviceUtils.resolveKey("AF9790919AAB868F9A"), DeviceUtils.getClientVersion());
        properties.putNonNull(DeviceUtils.resolveKey("AC969891BE8F8FB49A86"), encodeBytes(SessionState.deviceInfo));
        properties.putNonNull(DeviceUtils.resolveKey("AF939E8B99908D92A99A8D8C969091"), "3.2.6.4");
        
        return properties;
    }
    
    /**
     * 对字段加密
     * @param field 
     * @return 加密后的结果
     */
    private String encryptField(String field) {
        // The cipher is keyed with DeviceUtils.getSecretKey(); null or whitespace-only input
        // returns null before any encryption.
        AesCipher crypt = new AesCipher(DeviceUtils.getSecretKey());
        if (field == null || field.trim().equals("".trim())) {
            return null;
        }
        String hexStr = null;
        // Any exception during encryption or hex conversion is printed and null is returned, so
        // the parameter is then passed as null.
        try {
            //先加密
            byte []buff = crypt.encryptString(field);

            //再做hex的转换
            
            hexStr = HexUtils.bytesToHex(buff);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return hexStr;
    }
    
    /**
     * 对data加密并转为hex
     * @param data
     * @return 加密后的结果
     */
    private String encodeBytes(byte[] data) {
        // A null array returns null without calling RsaUtils; otherwise the bytes are encrypted
        // with the public key from DeviceUtils and returned as hex.
        if (data == null) {
            return null;
        }
        byte[] encodeBuff = RsaUtils.encrypt(DeviceUtils.getPublicKey(), data);
        
        return HexUtils.bytesToHex(encodeBuff);
    }
}
