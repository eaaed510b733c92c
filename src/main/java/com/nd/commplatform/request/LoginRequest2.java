/*
 * Logs in against the account server with protocol 3, sending username, password, nickname, an
 * auto-login flag, a channel id and a hardware id under keys produced at run time by
 * DeviceUtils.decode. login checks access, defaults a blank nickname to the username, binds a
 * NetHandler to the calling thread's Looper and posts. verifyCallStack parses the reply, and for
 * status 0 calls saveLoginInfo, whose nonzero return replaces the status. saveLoginInfo copies the
 * returned account fields into the shared SessionState, persists them through UserPrefs and
 * AccountStore, and clears guest state. When it succeeds, openAdPage starts FriendBgManager for
 * the new uin.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class LoginRequest2 extends GuardedRequest {

  private int requestId;
  private NetHandler handler;
  private ResponsePacket2 response;
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<>();
  /**
   * Starts false and is set true only when the response flag field equals "1".
   */
  private boolean adEnabled = false;
  private String userName;
  private String password;
  private String nickName;
  private boolean autoLogin;

  /**
   * The constructor argument is not stored; autoLogin is set by login.
   */
  public LoginRequest2(boolean isAutoLogin) {}

  /**
   * Returns nothing, so callers learn the outcome only through the listener. If checkAccess(5)
   * fails, it returns before any field is set.
   */
  public void login(String username, String password, String nickname, boolean isAutoLogin,
      Context ctx, final NdCallbackListener listener) {
    if (!checkAccess(5)) {
      return;
    }

    this.userName = username;
    this.password = password;
    // A null, empty or whitespace-only nickname falls back to the username. For example, "  "
    // gives nickName equal to userName.
    if (nickname == null || nickname.trim().equals("".trim())) {
      this.nickName = username;
    } else {
      this.nickName = nickname;
    }
    this.autoLogin = isAutoLogin;
    this.context = ctx;
    this.callback = listener;
    registerListeners();
    if (handler == null) {
      return;
    }
    FileLogger.debug(tag, "begin request data!", context);
    sendRequest();
  }

  private void registerListeners() {
    if (Looper.myLooper() != null) {
      handler = new NetHandler();
    }
    if (handler == null) {
      notifyResult(response, -1, null);
      return;
    }
    handler.setOnStateListener(new NetHandler.OnStateListener() {

      @Override
      public void onState(final int reqId, final int reqState) {
        if (reqId == requestId) {
          verifyCallStack(reqId);
        }
      }

    });
    handler.setOnStartListener(new NetHandler.OnStartListener() {

      @Override
      public void onStart(final int reqId, final int dataSize) {
        if (dataSize != 0) {
          if (reqId == requestId)
            notifyResult(response, -2, null);
        }
      }
    });
    handler.setOnErrorListener(new NetHandler.OnErrorListener() {

      @Override
      public void onError(final int reqId, final int e, final Exception except) {
        if (reqId == requestId) {
          if (e != 0) {
            notifyResult(response, -2, null);
          }
        }
      }
    });
  }

  private void verifyCallStack(final int reqId) {
    // The buffer is fetched before cancelRequest removes it from pendingRequests.
    final ResponseBuffer pendingReq = pendingRequests.get(reqId);
    cancelRequest();
    if (null == pendingReq.getData() || 0 == pendingReq.getData().length) {
      notifyResult(response, -3, null);
      return;
    }
    response = new ResponsePacket2(pendingReq.getData());
    if (!response.isValid()) {
      FileLogger.error(tag, "Invalid data!", context);
      notifyResult(response, -3, null);
      return;
    }
    int error = response.getSessionId();
    switch (error) {
      case 0: {
        FileLogger.debug(tag, "success request data!", context);
        // A nonzero return, such as 3001, replaces the status 0 that the callback would see and
        // skips openAdPage.
        int ret = saveLoginInfo();
        if (ret != 0) {
          error = ret;
        } else {
          openAdPage();
        }
        notifyResult(response, error, null);
        break;
      }
      case 2: {
        FileLogger.error(tag, "this error code is " + error, context);
        SessionState.loggedIn = false;
        SessionState.sessionId = null;
        notifyResult(response, error, null);
        break;
      }
      default: {
        FileLogger.error(tag, "this error code is " + error, context);
        notifyResult(response, error, null);
        break;
      }
    }
  }

  private int saveLoginInfo() {
    // Used when the error field is present but not an integer.
    final int ERROR_CONTENT_WRONG = 3001;
    String strError =
        response.getStringField(DeviceUtils
            .decode("AD9A8C8A938BBC909B9A"));
    int error = 0;
    // An absent error field is treated as 0, meaning success.
    if (null != strError) {
      try {
        error = Integer.parseInt(strError);
      } catch (Exception e) {
        error = ERROR_CONTENT_WRONG;
      }
    }
    if (error != 0) {
      return error;
    }
    // Session fields are filled first because the UserPrefs and AccountStore calls below read them
    // from SessionState.
    SessionState.uin =
        response.getStringField(DeviceUtils.decode("AA9691"));
    SessionState.userName =
        response.getStringField(DeviceUtils
            .decode("AA8C9A8DB19E929A"));
    SessionState.nickName =
        response.getStringField(DeviceUtils
            .decode("B1969C94B19E929A"));
    SessionState.payUserName =
        response.getStringField(DeviceUtils
            .decode("AF9E86AA8C9A8DB19E929A"));
    SessionState.lastUploadContactTime =
        response.getStringField(DeviceUtils
            .decode("B39E8C8BAA8F93909E9BBC90918B9E9C8BAB96929A"));
    SessionState.autoLoginSign =
        response.getStringField(DeviceUtils.decode("BE8A8B90B390989691AC969891"));
    SessionState.sessionId =
        response.getStringField(DeviceUtils.decode("AC9A8C8C969091B69B"));
    SessionState.checkSum =
        response.getStringField(DeviceUtils
            .decode("BC979A9C94AC8A92"));
    // Both flags are written false, then the name and sign are saved, then both flags are written
    // true; their final stored value is true.
    UserPrefs.saveSavePassword(context, false);
    UserPrefs.saveAutoLogin(context, false);
    UserPrefs.saveUserName(context, SessionState.userName);
    UserPrefs.saveAutoLoginSign(context, SessionState.autoLoginSign);
    UserPrefs.saveSavePassword(context, true);
    UserPrefs.saveAutoLogin(context, true);
    UserPrefs.saveDeviceId(context, DeviceUtils.getDeviceId(context));
    String realHallTypeStr =
        response.getStringField(DeviceUtils
            .decode("B29E87AA8C9A8DBC908A918B"));
    // Only a non-blank value is parsed. Integer.valueOf throws NumberFormatException on
    // non-numeric text, and nothing here catches it.
    if (null != realHallTypeStr && !realHallTypeStr.trim().equals("".trim())) {
      SessionState.maxUserCount = Integer.valueOf(realHallTypeStr);
    }
    SessionState.loggedIn = true;
    String isAdOpen =
        response.getStringField(DeviceUtils.decode("B68CB088919A8D"));
    if (isAdOpen != null && isAdOpen.equals("1")) {
      adEnabled = true;
    }
    // The account is stored and reloaded, then guest mode is cleared and the guest uin file
    // deleted.
    AccountStore.saveAccount(context, SessionState.userName, SessionState.autoLoginSign);
    UserPrefs.loadAccount(context);
    SessionState.isGuest = false;
    GuestUinFile.deleteGuestFile(context);
    return 0;
  }

  private void checkAgreement() {
    final NdCallbackListener listener = new NdCallbackListener() {

      @Override
      public void callback(int code, Object t) {
        openAdPage();
      }
    };
    new UploadContactsRequest().requestUpload(true, context, listener);
  }

  private void openAdPage() {
    // Does nothing when no uin was stored.
    if (TextUtils.isEmpty(SessionState.uin)) {
      return;
    }
    FriendBgManager.getInstance().start(context, SessionState.uin);
  }

  private void cancelRequest() {
    try {
      // If cancel throws, the exception is printed and the buffer entry stays in the map.
      HttpRequestManager.getInstance().cancel(this.requestId, handler);
      pendingRequests.remove(this.requestId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private int sendRequest() {
    ResponseBuffer responseBuffer = new ResponseBuffer();
    HttpRequestManager httpRequestManager = HttpRequestManager.getInstance();
    ServerConfigCache serverConfigCache = ServerConfigCache.getInstance();
    // The URL is found by protocol code 3 under the account server key, and the same code goes
    // into the packet header.
    requestId = httpRequestManager
        .post(serverConfigCache.lookupString(
            3, ServiceConfig.ACCOUNT_SERVER),
            buildRequestBody(), responseBuffer, null, handler, context);
    pendingRequests.put(requestId, responseBuffer);
    return this.requestId;
  }

  private byte[] buildRequestBody() {
    return new RequestPacketBuilder((byte) 2,
        (short) 3,
        context).buildParamPacket(buildParams());
  }

  private HashMap<String, String> buildParams() {
    FileLogger.debug("TAG", "Set request parameters!", context);
    NonNullMap<String, String> params = new NonNullMap<String, String>();

    params.putNonNull(DeviceUtils.decode("AA8C9A8DB19E929A"),
        userName);
    params.putNonNull(DeviceUtils.decode("AF9E8C8C88908D9B"),
        password);
    params.putNonNull(DeviceUtils
        .decode("B1969C94B19E929A"), nickName);
    // The auto-login flag is sent as "1" or "0".
    params.putNonNull(DeviceUtils
        .decode("B68CAF8D9AAD9A98968C8B9A8D"), autoLogin ? "1" : "0");
    params.putNonNull(
        DeviceUtils.decode("BC979E91919A93B69B"),
        ChannelIdProvider.getChannelId(context));
    // The hardware id is added with plain put rather than putNonNull.
    params.put(DeviceUtils.decode("B6BCBCB6BB"),
        DeviceUtils.getHardwareId(context));

    return params;
  }
}
