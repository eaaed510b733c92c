/*
 * Sends a login request carrying the stored device id and an AES-encrypted phone number, then
 * reports the server's reply code to the callback with no data. startLogin stores the inputs,
 * registerListeners builds the NetHandler and its listeners, and sendRequest posts the packet and
 * keeps its buffer by id. verifyCallStack parses the reply. On code 1002 it saves the PubKey field
 * from that reply and posts the request once more, and needRetry makes a second 1002 go to the
 * callback instead of retrying again. The phone number is encrypted with the key in
 * SessionState.sessionKeyHex, so that key has to be in place before startLogin runs.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LoginRequest3 extends GuardedRequest {
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	private NetHandler dispatcher;
	private ResponsePacket2 response;
	private String phoneNum;
	/**
	 * Allows a single resend after a 1002 reply; nothing sets it back to true, so one instance
	 * retries at most once over its lifetime.
	 */
	private boolean needRetry = true;

	public void startLogin(String strPhoneNum, Context context,
			NdCallbackListener cb) {
		this.context = context;
		this.callback = cb;
		this.phoneNum = strPhoneNum;
		registerListeners();
		if (dispatcher == null) {
			return;
		}
		FileLogger.debug(tag, "begin request data!", context);
		sendRequest();
	}

	private void registerListeners() {
		if (Looper.myLooper() == null) {
		} else {
			dispatcher = new NetHandler();
		}
		if (dispatcher == null) {
			notifyResult(response, -1, null);
			return;
		}
		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int reqId, int code) {
				if (reqId == requestId) {
					verifyCallStack(reqId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int reqId, int code) {
				if (code != 0) {
					if (reqId == requestId) {
						notifyResult(response,
								-2, null);
					}
				}
			}
		});
		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int reqId, int code, Exception e) {
				if (reqId == requestId) {
					if (code != 0) {
						notifyResult(response,
								-2, null);
					}
				}
			}
		});
	}

	private void verifyCallStack(int reqId) {
		ResponseBuffer buf = pendingRequests.get(reqId);
		// The buffer is read before releaseRequest removes it from the map; swapping these lines
		// would lose the reply.
		releaseRequest();
		byte[] result = buf.getData();
		if (result == null || result.length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(buf.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		} else {
			// The value from getSessionId is what the switch treats as the server's result code.
			int errCode = response.getSessionId();
			switch (errCode) {
			case 0:
				FileLogger.debug(tag, "success request data!", context);
				notifyResult(response, errCode, null);
				break;
			case 2:// session_id无效错误码
				FileLogger.error(tag, "this error code is " + errCode, context);
				SessionState.sessionId = null;
				notifyResult(response, errCode, null);
				break;
			case 1002://  发送的公钥无效
				// On the first 1002, needRetry is true, so refreshPublicKey resends and no
				// callback fires yet; a second 1002 then takes the else branch and is reported to
				// the caller.
				if (needRetry) {//只进行一次重试
				    refreshPublicKey();
				    needRetry = false;
				} else {
				    notifyResult(response, errCode, null);
				}
				break;
			// Codes 17001 and 17002 reach the callback like the default case but skip the error
			// log.
			case 17001:
			    notifyResult(response, errCode, null);
				break;
			case 17002:
			    notifyResult(response, errCode, null);
				break;
			default:
				FileLogger.error(tag, "this error code is " + errCode, context);
				notifyResult(response, errCode, null);
				break;
			}
		}
	}
	
	private void refreshPublicKey() {
		FileLogger.error("Login", "Public key is invalid!", context);
        // The new key is read from the same rejected reply and saved before sendRequest builds the
        // next packet.
        String pubKey = response.getStringField("PubKey");
        DeviceUtils.savePublicKey(context, pubKey);
        // sendRequest overwrites requestId, so the listeners now match only the resent request;
        // the earlier one was already detached in verifyCallStack.
        sendRequest();
    }

	private void releaseRequest() {
		try {
			HttpRequestManager instance = HttpRequestManager.getInstance();
			instance.detachHandler(requestId, dispatcher);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer buf = new ResponseBuffer();
		HttpRequestManager instance = HttpRequestManager.getInstance();
		ServerConfigCache configCache = ServerConfigCache.getInstance();
		// Key 17 matches the command value given to RequestPacketBuilder in buildRequestBody.
		requestId = instance.postRequest(configCache.lookupString(
				17, ServiceConfig.urlCommand),
				buildRequestBody(), buf, null, dispatcher, context);
		pendingRequests.put(requestId, buf);
		return requestId;
	}

	/**
	 * build the package of server request
	 * 
	 * @return package of server request
	 */
	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 0,
				(short) 17, context);
		return builder.buildParamPacket(buildParams());
	}

	/**
	 * build the params of the request
	 * 
	 * @return HashMap of request params
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> map = new NonNullMap<String, String>();
		// IMSI is filled from DeviceIdStore's stored id rather than being read from the phone at
		// this point.
		map.putNonNull("IMSI",
				DeviceIdStore.getStoredId(context));
		map.putNonNull("PhoneNum", encryptPhoneNum());
		return map;
	}

	private String encryptPhoneNum() {
		// The AES key is the hex session key turned into bytes; if encryption fails (no key is
		// set) this returns null and putNonNull leaves PhoneNum out.
		byte[] keyAes = HexUtils.hexToBytes(SessionState.sessionKeyHex);
		try {
			AesCipher aesCipher = new AesCipher(keyAes);
			byte[] encrypt = aesCipher.encryptString(this.phoneNum);
			return HexUtils.bytesToHex(encrypt);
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
		return null;
	}

}
