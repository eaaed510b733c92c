/*
 * Downloads one icon with command 52 from the common server and delivers it as an NdIcon. request
 * records the id, type, checksum and photo type, setupCallbacks binds a NetHandler to the calling
 * thread's Looper, and sendRequest posts the packet and keeps the reply buffer under the returned
 * id. On a matching state change verifyCallStack detaches and validates the reply. Empty or
 * invalid replies yield -3, while every server result code from a valid reply is passed on to
 * deliverIcon. With no Looper the listener hears -1 and the method returns -1 without sending.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;

import java.util.HashMap;

/**
 * Icon数据请求
 */
public class IconRequest extends GuardedRequest {
    private final short commandId = 52;
    private int requestId;
    private String iconId;
    private int iconType;
    private String checkSum;
    private int photoType;
    private ResponsePacket2 response;
    private NetHandler requestHandler;
    /**
     * Maps a request id to its reply buffer; filled by sendRequest and emptied by removeRequest.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

    /**
     * 发送Icon数据请求
     *
     * @param resType    资源类型
     * @param resId      资源Id
     * @param checkSum   校验和
     * @param photoType  图片类型
     * @param context    Context对象
     * @param listener   NdCallbackListener对象
     * @return    请求编号
     */
    public int request(int resType, String resId, String checkSum,
                                         int photoType, Context context, NdCallbackListener<NdIcon> listener) {
        this.iconId = resId;
        this.iconType = resType;
        this.checkSum = checkSum;
        this.photoType = photoType;
        this.context = context;
        callback = listener;
        setupCallbacks();
        if (requestHandler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }

    /**
     * 注册网络回调
     */
    private void setupCallbacks() {
        if (Looper.myLooper() != null) {
            requestHandler = new NetHandler();
        }

        // Without a Looper no handler exists, so the listener is told -1 and nothing is
        // sent.
        if (requestHandler == null) {
            notifyResult(response, -1, null);
            return;
        }
        // Each listener compares against the requestId field at call time, which sendRequest sets
        // after these are registered.
        requestHandler.setOnStateListener(new NetHandler.OnStateListener() {
            public void onState(int arg1, int arg2) {
                if (arg1 == requestId) {
                    verifyCallStack(arg1);
                }
            }
        });
        requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
            @Override
            public void onStart(int arg1, int arg2) {
                // A nonzero second argument for the current request is reported to the listener as
                // -2.
                if (arg2 != 0) {
                    if (arg1 == requestId) {
                        notifyResult(response, -2, null);
                    }
                }
            }
        });
        requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int arg1, int arg2, Exception arg3) {
                if (arg1 == requestId && arg2 != 0) {
                    notifyResult(response, -2, null);
                }
            }
        });
    }

    /**
     * 处理请求返回的数据
     *
     * @param reqId  请求编号
     */
    private void verifyCallStack(int reqId) {
        // Fetched before removeRequest, since that call removes the map entry.
        ResponseBuffer rb = pendingRequests.get(reqId);
        removeRequest();
        if (rb.getData() == null
                || rb.getData().length == 0) {
            notifyResult(response, -3, null);
            return;
        }
        response = new ResponsePacket2(rb.getData());
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        }
        // 解析数据
        int errorcode = response.getSessionId();

        // Only logging and, for code 2, clearing the login state differ by code; every path falls
        // through to deliverIcon.
        switch (errorcode) {
            case 0:
                FileLogger.debug(tag, "success request data!", context);
                break;
            case 2:
                FileLogger.error(tag, "this error code is " + errorcode, context);
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
                break;
            default:
                FileLogger.error(tag, "this error code is " + errorcode, context);
                break;
        }
        deliverIcon(errorcode);
    }

    /**
     * 分发Icon数据请求结果
     *
     * @param errorcode  请求返回码
     */
    private void deliverIcon(int errorcode) {
        // For a valid reply the listener gets an icon carrying the requested id and photo type
        // with cached false, even when the code is not 0; only the image and checksum depend on
        // success.
        NdIcon barIcon_ = new NdIcon();
        barIcon_.setDimension(photoType);
        barIcon_.setCached(false);
        barIcon_.setId(iconId);
        if (errorcode == 0) {
            String iconData = response.getStringField("IconData");
            // This local holds the server's checksum and shadows the field that was sent in the
            // request.
            String checkSum = response.getStringField("CheckSum");
            if (checkSum != null) {
                // An all-f checksum leaves the icon with neither checksum nor image.
                if (!checkSum.equals("ffffffffffffffffffffffffffffffff")) {
                    barIcon_.setCheckSum(checkSum);
                    // 兼容有checkSum没有图片的情况
                    if (iconData != null
                            && !iconData.trim().equals("".trim())) {
                        byte[] decode = Base64Util.decode(iconData);
                        byte[] unzipbs = DeviceUtils.unzip(decode);
                        barIcon_.setImg(DeviceUtils.decodeBitmap(unzipbs));
                    }
                }
            }
        }
        notifyResult(response, errorcode, barIcon_);
    }

    /**
     * 移除当前请求
     */
    private void removeRequest() {
        // Detach failures are printed and swallowed so the reply is still processed.
        try {
            HttpRequestManager.getInstance().detach(requestId,
                    requestHandler);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送Icon数据请求
     *
     * @return    请求编号
     */
    private int sendRequest() {

        // requestHandler is non-null here because request only calls this after setupCallbacks
        // created it.
        ResponseBuffer rb = new ResponseBuffer();
        int requestId = 0;

        requestId = HttpRequestManager.getInstance().send(
                ServerConfigCache.getInstance().lookupString(commandId, ServerKind.COMMON),
                buildBody(),
                rb,
                null,
                requestHandler,
                context);

        this.requestId = requestId;

        pendingRequests.put(requestId, rb);
        return requestId;
    }

    /**
     * 构造请求数据
     *
     * @return    请求数据
     */
    private byte[] buildBody() {
        byte[] byts = null;
        RequestPacketBuilder builder = new RequestPacketBuilder(
                (byte) 0, commandId, context);
        HashMap<String, String> params = buildParams();
        byts = builder.buildBodyPacket(params);
        return byts;
    }

    /**
     * 构造请求参数
     *
     * @return    请求参数
     */
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap<String, String> params = new NonNullMap<String, String>();
        // Example: iconType 1 and photoType 2 are sent as the strings "1" and "2" next to the id
        // and the caller's checksum.
        params.putNonNull("Id", iconId);
        params.putNonNull("IconType", String.valueOf(iconType));
        params.putNonNull("PhotoType", String.valueOf(photoType));
        params.putNonNull("CheckSum", checkSum);
        return params;
    }

}
