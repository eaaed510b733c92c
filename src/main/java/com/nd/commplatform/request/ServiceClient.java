package com.nd.commplatform.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.FeedbackMenuList;
import com.nd.commplatform.entry.NDCanPayPassword;
import com.nd.commplatform.entry.NdAdvanceSearch;
import com.nd.commplatform.entry.NdBaseUserInfo;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.entry.NdLoginConfig;
import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.entry.NdMyUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdPayForAnotherRequest;
import com.nd.commplatform.entry.NdPermission;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdStrangerUserInfo;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.entry.NdVirtualCurrency;
import com.nd.commplatform.entry.NdVirtualCurrencyBalance;
import com.nd.commplatform.entry.OrderStatusInfo;
import com.nd.commplatform.internal.request.FriendDynamicRequest;
import com.nd.commplatform.internal.request.FriendMessageListRequest;
import com.nd.commplatform.internal.request.NewMessageCountRequest;
import com.nd.commplatform.internal.request.SendMessageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's client of the platform server: holds the app id, key and context the game gave,
 * exposes the session facts (kept in SessionState) and sends each command through its request
 * class.
 */
public class ServiceClient {

    private static ServiceClient instance = null;

    /** Icon kinds of the icon command (52). */
    private static final int ICON_TYPE_PLATFORM = 1;
    private static final int ICON_TYPE_LEADERBOARD = 2;
    private static final int ICON_TYPE_ACHIEVEMENT = 3;
    private static final int ICON_TYPE_PRODUCT = 4;

    /**
     * The bundle key and the settings file name share a text but are separate stores.
     */
    private static final String STATE_KEY = "nd_service_client";
    private static final String PREFS_NAME = "nd_service_client";

    private Context context;
    /** True while the suggested account name is being fetched. */
    private boolean accountPending;
    /** Query the forum was last opened with while logged in. */
    private String cachedQuery;
    /** State restored from an activity's saved instance state, null when none came back. */
    private Bundle savedState;

    private ServiceClient() {
    }

    public static ServiceClient getInstance() {
        if (instance == null) {
            instance = new ServiceClient();
        }
        return instance;
    }

    /**
     * The result held by the inner listener is copied onto the caller's listener before the call.
     * A null or destroyed listener gets nothing.
     */
    private static void forward(NdCallbackListener from, NdCallbackListener to, int code, Object result) {
        if (to != null && !to.isDestroy()) {
            to.setResult(from.getResult());
            to.callback(code, result);
        }
    }

    // ========================App and context========================

    public void setAppId(int appId) {
        SessionState.appId = appId;
    }

    public int getAppId() {
        return SessionState.appId;
    }

    public void setAppKey(String appKey) {
        SessionState.appKey = appKey;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The game's name, as its package declares it. */
    public String getAppName() {
        // Null until setContext is called.
        if (context == null) {
            return null;
        }
        ApplicationInfo info = context.getApplicationInfo();
        // getApplicationLabel falls back to the package name when the app declares no label.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    /** The platform library's version. */
    public String getVersion() {
        return ConfigConstants.version;
    }

    /** The game's version code, 0 when it cannot be read. */
    public int getVersionNumber() {
        return context == null ? 0 : DeviceUtils.getAppVersionCode(context);
    }

    /** The server sends no clock, so callers fall back to the device's date. */
    public String getServerTime() {
        return null;
    }

    /** debugUrl.xml is read only in debug mode. */
    public boolean isDebugUrlDisabled() {
        return !SessionState.debugMode;
    }

    public boolean hasStatusNotice() {
        return SessionState.debugMode;
    }

    public boolean hasAlternateStatusNotice() {
        return SessionState.debugLog;
    }

    /**
     * Only the login facts are saved. Balance, pay password and phone state are left out and stay
     * unset after a restore.
     */
    public void saveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        state.putInt("appId", SessionState.appId);
        state.putString("appKey", SessionState.appKey);
        state.putString("sessionId", SessionState.sessionId);
        state.putBoolean("loggedIn", SessionState.loggedIn);
        state.putBoolean("isGuest", SessionState.isGuest);
        state.putString("uin", SessionState.uin);
        state.putString("userName", SessionState.userName);
        state.putString("nickName", SessionState.nickName);
        state.putString("checkSum", SessionState.checkSum);
        // Nested under one key so these entries cannot clash with the activity's own saved keys.
        outState.putBundle(STATE_KEY, state);
    }

    /** Brings the session back after the process was restarted. */
    public void restoreInstanceState(Bundle inState) {
        // A missing bundle, or one without this key, leaves savedState null.
        savedState = inState == null ? null : inState.getBundle(STATE_KEY);
        // An app id already set means this process still holds its session, so the saved copy must
        // not overwrite it. The bundle is kept for getSavedState either way.
        if (savedState == null || SessionState.appId != 0) {
            return;
        }
        SessionState.appId = savedState.getInt("appId");
        SessionState.appKey = savedState.getString("appKey");
        SessionState.sessionId = savedState.getString("sessionId");
        SessionState.loggedIn = savedState.getBoolean("loggedIn");
        SessionState.isGuest = savedState.getBoolean("isGuest");
        SessionState.uin = savedState.getString("uin");
        SessionState.userName = savedState.getString("userName");
        SessionState.nickName = savedState.getString("nickName");
        SessionState.checkSum = savedState.getString("checkSum");
    }

    public Bundle getSavedState() {
        return savedState;
    }

    /** Shows the error of a failed call. */
    public void handleError(int error, Context context, NdCallbackListener callback) {
        ToastHelper.showErrorToast(callback, context, error);
    }

    /** Sends command type with params; the callback gets the reply's JSON body. */
    public int request(int type, final HashMap<String, String> params, Context context, NdCallbackListener callback) {
        AbstractRequest request = new AbstractRequest() {
            @Override
            protected void addParams(HashMap map) {
                super.addParams(map);
                if (params != null) {
                    map.putAll(params);
                }
            }

            @Override
            protected Object parseResponse(ResponsePacket2 response) {
                // The callback receives the reply's JSON body as it stands, with no parsing into
                // an entry.
                return response.getJsonBody();
            }
        };
        request.commandId = type;
        request.messageType = 0;
        request.serviceName = ServiceConfig.urlKey;
        request.start(context, callback);
        // Always 0, whatever becomes of the request; its outcome reaches only the callback.
        return 0;
    }

    // ========================Session facts========================

    public String getSessionId() {
        return SessionState.sessionId;
    }

    public String getSessionKey() {
        return getSessionId();
    }

    /** A session with the server is open (client start-up or a login handed one out). */
    public boolean isServiceConnected() {
        // A null or empty session id counts as not connected.
        return !TextUtils.isEmpty(SessionState.sessionId);
    }

    public boolean isLogined() {
        return SessionState.loggedIn;
    }

    /** Logged in with an account: a guest gets the guest pages. */
    public boolean isLoggedIn() {
        // Unlike isLogined, which is also true for a guest.
        return getLoginStatus() == NdLoginStatus.AccountLogin;
    }

    public void setLoggedIn(boolean loggedIn) {
        SessionState.loggedIn = loggedIn;
    }

    /** The friend list is refreshed only while someone is logged in. */
    public boolean isOffline() {
        return !isLogined();
    }

    public NdLoginStatus getLoginStatus() {
        if (!SessionState.loggedIn) {
            return NdLoginStatus.NotLogin;
        }
        // isGuest counts only while loggedIn is set; after a logout the status is NotLogin
        // whatever isGuest holds.
        return SessionState.isGuest ? NdLoginStatus.GuestLogin : NdLoginStatus.AccountLogin;
    }

    public boolean isGuestAccount() {
        return getLoginStatus() == NdLoginStatus.GuestLogin;
    }

    public String getUserId() {
        return SessionState.uin;
    }

    public String getLoginUin() {
        return getUserId();
    }

    public String getCurrentUin() {
        return getUserId();
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    public String getUserUin() {
        return getUserId();
    }

    public String getNickname() {
        return SessionState.nickName;
    }

    public String getUserNickName() {
        return getNickname();
    }

    public String getLoginNickName() {
        return getNickname();
    }

    public String getDisplayName() {
        return getNickname();
    }

    public String getCachedAccount() {
        return getNickname();
    }

    public String getUserName() {
        return SessionState.userName;
    }

    public String getAccountName() {
        return getUserName();
    }

    public String getCurrentAccountName() {
        return getUserName();
    }

    public String getCurrentAccount() {
        return getUserName();
    }

    public String getTitle() {
        return getAccountName();
    }

    /** The account the device logged in with last. */
    public String getLastAccount() {
        return context == null ? null : UserPrefs.getUserName(context);
    }

    public String getSavedAccount() {
        return getLastAccount();
    }

    public NdMyUserInfo getMyUserInfo() {
        NdMyUserInfo info = new NdMyUserInfo();
        // Built fresh from the session on every call; changing the returned object does not change
        // SessionState.
        info.setUin(SessionState.uin);
        info.setNickName(SessionState.nickName);
        info.setCheckSum(SessionState.checkSum);
        return info;
    }

    public String getLoginToken() {
        return SessionState.autoLoginSign;
    }

    public String getToken() {
        return getLoginToken();
    }

    public String getLoginData() {
        // The login data is the uin.
        return SessionState.uin;
    }

    public boolean isAccountBound() {
        return SessionState.hasBindAccount;
    }

    /** The account has a password of its own (a third-party or phone account may have none). */
    public boolean hasLoggedInAccount() {
        return SessionState.hasSetPassword;
    }

    public boolean hasBoundAccount() {
        return hasLoggedInAccount();
    }

    public void setPasswordEnabled(boolean enabled) {
        // setVerified and setNeedRefresh write this same flag.
        SessionState.hasSetPassword = enabled;
    }

    public void setVerified(boolean verified) {
        setPasswordEnabled(verified);
    }

    public void setNeedRefresh(boolean needRefresh) {
        setPasswordEnabled(needRefresh);
    }

    /** A payment must be confirmed with the pay password. */
    public boolean hasMultipleAccounts() {
        // The server sends the flag as the text "1". Anything else, or null after
        // resetPayPasswordState, means no pay password check.
        return "1".equals(SessionState.needCheckPayPassword);
    }

    public boolean isCardRequired() {
        return hasMultipleAccounts();
    }

    public boolean hasPayPassword() {
        return SessionState.hasPayPassword;
    }

    public void setPayPasswordEnabled(boolean enabled) {
        SessionState.hasPayPassword = enabled;
    }

    /** Cleared before a pay password check, which sets it again. */
    public void resetPayPasswordState() {
        SessionState.needCheckPayPassword = null;
    }

    /** The account has a phone: act 7's HasPhoneNum, or the phone act 55 (bind status) last named. */
    public boolean isPhoneBound() {
        // Any nonzero HasPhoneNum counts as bound, as does a login name kept by BindPhoneManager.
        return SessionState.hasPhoneNum != 0 || !TextUtils.isEmpty(BindPhoneManager.getLoginName());
    }

    public String getBoundPhone() {
        String phone = BindPhoneManager.getCurrentPhone();
        // A phone known to BindPhoneManager wins over the one the session got at login.
        return phone != null ? phone : SessionState.phoneNum;
    }

    /** The bound phone with its middle digits hidden. */
    public String getMaskedPhone() {
        String phone = getBoundPhone();
        // Null and anything shorter than 7 characters come back unmasked.
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        // Characters 3 to 6 become stars: "13812345678" gives "138****5678", and "1234567" gives
        // "123****".
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** The balance the last balance or pay reply carried, 0 before any. */
    public double getBalance() {
        try {
            // A null or non-numeric balance throws, which gives 0.
            return Double.parseDouble(SessionState.userBalance);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isBalanceReady() {
        // Null until a balance or pay reply has set the balance, and again after clearLoginState.
        return SessionState.userBalance != null;
    }

    public NdVirtualCurrency getCurrencyConfig() {
        NdVirtualCurrencyBalance balance = SessionState2.getInstance().getVirtualBalance();
        return balance == null ? null : balance.getCurrency();
    }

    /** Nothing in the library reads the order serial back. */
    public void setOrderSerial(String orderSerial) {
    }

    /** Nothing in the library reads the pay channel back. */
    public void setPayChannel(int payChannel) {
    }

    /** The server limits how many accounts a device may hold, and the limit is reached. */
    public boolean isAccountListRestricted() {
        List<String> accounts = AccountStore.getCachedAccounts();
        // A limit of 0 or less means no limit, and a null account list never reaches the limit.
        return SessionState.maxUserCount > 0 && accounts != null
                && accounts.size() >= SessionState.maxUserCount;
    }

    public boolean isRestrictionOverridden() {
        return SessionState.debugMode;
    }

    public boolean canClearAccounts() {
        return AccountStore.hasCachedAccounts();
    }

    public boolean shouldHideRegister(Context context) {
        return isAccountListRestricted();
    }

    // ========================Login and account========================

    /** Opens a session with the server (client start-up, command 1). */
    public void initSession(Context context, NdCallbackListener callback) {
        new ClientInitRequest().sendRequest(context, callback);
    }

    public void checkAppKey(Context context, NdCallbackListener callback) {
        initSession(context, callback);
    }

    public void requestLogin(Context context, NdCallbackListener callback) {
        initSession(context, callback);
    }

    /** The login settings saved on the device, null when no account was saved. */
    public NdLoginConfig getLoginConfig(Context context) {
        String userName = UserPrefs.getUserName(context);
        // A null or empty saved name gives no config.
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        NdLoginConfig config = new NdLoginConfig();
        config.setUserName(userName);
        // The password field holds the saved auto-login sign, not a typed password.
        config.setPassword(UserPrefs.getAutoLoginSign(context));
        config.setAutoLogin(UserPrefs.isAutoLogin(context));
        config.setSavePassword(UserPrefs.isSavePassword(context));
        return config;
    }

    public void clearLoginConfig(Context context) {
        // The name and sign are emptied and auto-login is turned off before the account is loaded
        // again, so the reload reads the cleared values.
        UserPrefs.saveUserName(context, "");
        UserPrefs.saveAutoLoginSign(context, "");
        UserPrefs.clearAutoLogin(context);
        UserPrefs.loadAccount(context);
    }

    public void login(NdLoginConfig config, Context context, NdCallbackListener callback,
            NdMiscCallbackListener.OnLoginProcessListener listener) {
        // A null listener leaves any listener set earlier in place.
        if (listener != null) {
            NdMiscCallbackListener.setOnLoginProcessListener(listener);
        }
        // config must not be null: its fields are read here.
        new QuickLoginRequest().sendRequest(config.getUserName(), config.getPassword(),
                config.isAutoLogin(), config.isSavePassword(), context, callback);
    }

    public void loginWithConfig(NdLoginConfig config, Context context, NdCallbackListener callback,
            NdMiscCallbackListener.OnLoginProcessListener listener) {
        login(config, context, callback, listener);
    }

    /** Logs in with the password saved for account. */
    public void loginWithSavedAccount(String account, boolean autoLogin, boolean savePassword,
            Context context, NdCallbackListener callback, NdMiscCallbackListener.OnLoginProcessListener listener) {
        NdLoginConfig config = new NdLoginConfig();
        config.setUserName(account);
        config.setPassword(UserPrefs.getAutoLoginSign(context));
        config.setAutoLogin(autoLogin);
        config.setSavePassword(savePassword);
        login(config, context, callback, listener);
    }

    /** Logs in with the saved account when auto-login is on; false when there is nothing to log in with. */
    public boolean autoLogin(Context context, NdCallbackListener callback,
            NdMiscCallbackListener.OnLoginProcessListener listener) {
        NdLoginConfig config = getLoginConfig(context);
        // Auto-login needs a saved account, auto-login turned on and a saved sign. Missing any of
        // these, nothing is sent.
        if (config == null || !config.isAutoLogin() || TextUtils.isEmpty(config.getPassword())) {
            return false;
        }
        login(config, context, callback, listener);
        return true;
    }

    /** Logs in as the guest the device holds (command 90). */
    public void guestLogin(int userId, Context context, final NdCallbackListener callback) {
        new ValidateSessionRequest().sendRequest(userId, context, new NdCallbackListener() {
            @Override
            public void callback(int code, Object result) {
                if (code == 0) {
                    // Guest state is set only on success and before the caller is told, so the
                    // caller already sees GuestLogin.
                    SessionState.loggedIn = true;
                    SessionState.isGuest = true;
                }
                forward(this, callback, code, result);
            }
        });
    }

    /** Registers an account (command 3); preRegister tells the account name is the one the server suggested. */
    public void register(String account, String password, String nickname, boolean preRegister,
            boolean autoLogin, Context context, NdCallbackListener callback) {
        new LoginRequest2(autoLogin).login(account, password, nickname, preRegister, context, callback);
    }

    public void register(String account, String password, Context context, NdCallbackListener callback) {
        register(account, password, null, false, true, context, callback);
    }

    /** Registers a platform account for the third-party login in progress. */
    public void bindThirdAccount(String account, String password, String nickname, boolean autoLogin,
            boolean preRegister, Context context, NdCallbackListener callback) {
        register(account, password, nickname, preRegister, autoLogin, context, callback);
    }

    /** The account name the server suggests (command 7). */
    public void requestAccount(Context context, final NdCallbackListener callback) {
        // Set before sending and cleared on any reply, whatever its code.
        accountPending = true;
        new GetPhoneInfoRequest().execute(context, new NdCallbackListener() {
            @Override
            public void callback(int code, Object result) {
                accountPending = false;
                forward(this, callback, code, result);
            }
        });
    }

    public void requestDefaultAccount(Context context, NdCallbackListener callback) {
        requestAccount(context, callback);
    }

    public boolean isPending() {
        return accountPending;
    }

    /** The accounts this device logged in with (command 92). */
    public void fetchAccountList(Context context, NdCallbackListener callback) {
        new AccountListRequest().sendRequest(context, callback);
    }

    public void loadAccountList(Context context, NdCallbackListener callback) {
        fetchAccountList(context, callback);
    }

    /** Drops a saved account, or all of them for an empty name (command 18). */
    public void deleteAccount(String name, Context context, NdCallbackListener callback) {
        new UserNameRequest().request(name, context, callback);
    }

    public void logout(Context context, NdCallbackListener callback) {
        new LogoutRequest().execute(context, callback);
        // Local state is cleared right after the request is started, not when the server answers,
        // so a failed logout still leaves this side logged out.
        clearLoginState();
    }

    /** Forgets the logged-in player on this side. */
    public void clearLoginState() {
        SessionState.loggedIn = false;
        SessionState.isGuest = false;
        SessionState.sessionId = null;
        SessionState.uin = null;
        SessionState.userName = null;
        SessionState.nickName = null;
        SessionState.checkSum = null;
        SessionState.userBalance = null;
        // hasPayPassword is reset to true, not false.
        SessionState.hasPayPassword = true;
    }

    public void clearLocalSession() {
        clearLoginState();
    }

    public void prepareSwitchAccount(Context context) {
        // Friend background loading is stopped before the session is cleared, so it does not go on
        // under the old account.
        FriendBgManager.getInstance().stop();
        clearLoginState();
    }

    /** Turns auto-login off; clearSign also drops the saved password sign. */
    public void resetAccount(Context context, boolean clearSign) {
        UserPrefs.clearAutoLogin(context);
        if (clearSign) {
            // The sign is emptied first, so the saved account and the reload both see no sign.
            UserPrefs.saveAutoLoginSign(context, "");
            AccountStore.saveAccount(context, UserPrefs.getUserName(context), false);
            UserPrefs.loadAccount(context);
        }
    }

    public void resetLogin(Context context, boolean autoLogin) {
        UserPrefs.saveAutoLogin(context, autoLogin);
        UserPrefs.loadAccount(context);
    }

    public void setLoginState(Context context, boolean autoLogin) {
        resetLogin(context, autoLogin);
    }

    public void refreshSession(boolean autoLogin, Context context) {
        resetLogin(context, autoLogin);
    }

    public void setAutoLogin(boolean autoLogin) {
        // Without a context from setContext the call does nothing.
        if (context != null) {
            resetLogin(context, autoLogin);
        }
    }

    public void updateAccountState(boolean keepSign, Context context) {
        AccountStore.updateAccountState(context, SessionState.userName, keepSign);
    }

    /** Sets the account password, old password first (command 5). */
    public void changePassword(String oldPassword, String newPassword, Context context, NdCallbackListener callback) {
        new ChangePasswordRequest().execute(oldPassword, newPassword, context, callback);
    }

    public void updateCredentials(String oldPassword, String newPassword, Context context, NdCallbackListener callback) {
        changePassword(oldPassword, newPassword, context, callback);
    }

    public void sendRecharge(String oldPassword, String newPassword, Context context, NdCallbackListener callback) {
        changePassword(oldPassword, newPassword, context, callback);
    }

    public void rechargeByCard(String oldPassword, String newPassword, Context context, NdCallbackListener callback) {
        changePassword(oldPassword, newPassword, context, callback);
    }

    public boolean isAccountSettingEnabled(Context context) {
        // One flag per account, under "accountSetting_" plus the uin; with no uin the key ends in
        // "null". Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences(PREFS_NAME, 0).getBoolean("accountSetting_" + getUserId(), false);
    }

    public void setAccountSettingEnabled(boolean enabled, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putBoolean("accountSetting_" + getUserId(), enabled);
        editor.commit();
    }

    // ========================Third-party accounts========================

    /** The third-party platforms (command 39). */
    public void fetchThirdPartyPlatforms(Context context, NdCallbackListener callback) {
        new ThirdPlatformListRequest().requestLinkId(context, callback);
    }

    public void getThirdPlatforms(Context context, NdCallbackListener callback) {
        fetchThirdPartyPlatforms(context, callback);
    }

    public void getThirdPartyPlatforms(Context context, NdCallbackListener callback) {
        fetchThirdPartyPlatforms(context, callback);
    }

    /** The third-party accounts bound to the player (command 38). */
    public void fetchAccountTypes(Context context, NdCallbackListener callback) {
        new AccountListRequest2().request(context, callback);
    }

    public void getThirdAccountTypes(Context context, NdCallbackListener callback) {
        fetchAccountTypes(context, callback);
    }

    public void getBoundAccountTypes(Context context, NdCallbackListener callback) {
        fetchAccountTypes(context, callback);
    }

    /** The OAuth pages of a platform (command 32). */
    public void getThirdPlatformConfig(Context context, String platformType, NdCallbackListener callback) {
        new ThirdPlatformConfigRequest().requestLinkId(platformType, context, callback);
    }

    public void requestThirdPartyConfig(Context context, String platformType, NdCallbackListener callback) {
        getThirdPlatformConfig(context, platformType, callback);
    }

    /** What the OAuth page is opened with: the session it is to be joined to. */
    public String getAuthParams(Context context, String platformType) {
        // Both arguments are ignored; the OAuth page is opened with the session id.
        return getSessionId();
    }

    public String getPlatformToken(Context context, String platformType) {
        return getAuthParams(context, platformType);
    }

    /** Logs in with the third-party account the session holds (command 34). */
    public void loginThirdAccount(Context context, NdCallbackListener callback) {
        new ThirdAccountTypeRequest().requestLinkId(context, callback);
    }

    /** Logs in with the token an OAuth page gave back, switching to that player (command 33). */
    public void loginByThirdAuth(String platformType, String token, Context context, NdCallbackListener callback) {
        new ThirdPartyLoginRequest().login(platformType, token, true, context, callback);
    }

    /** Binds the OAuth account to the player logged in (command 33 without switching). */
    public void bindThirdAccount(String platformType, String token, Context context, NdCallbackListener callback) {
        new ThirdPartyLoginRequest().login(platformType, token, false, context, callback);
    }

    /** Checks a bound third-party account, by token or by name and password (command 31). */
    public void verifyThirdAccount(Context context, String platformType, String token, String accountName,
            String accountPass, boolean autoLogin, NdCallbackListener callback) {
        new TokenVerifyRequest().login(platformType, token, accountName, accountPass, autoLogin, context, callback);
    }

    public void bindWithToken(String platformType, String token, Context context, NdCallbackListener callback) {
        verifyThirdAccount(context, platformType, token, null, null, false, callback);
    }

    /** Binds a third-party account by its name (command 37; the request sends no password). */
    public void bindThirdAccount(String platformType, String accountName, String password, Context context,
            NdCallbackListener callback) {
        new ThirdAccountLoginRequest().requestLinkId(platformType, accountName, context, callback);
    }

    public void bindThirdPartyAccount(String platformType, String accountName, String password, Context context,
            NdCallbackListener callback) {
        bindThirdAccount(platformType, accountName, password, context, callback);
    }

    /** Logs in with an account of another type and its password (command 21). */
    public void bindAccount(int accountType, String accountName, String password, boolean autoLogin,
            Context context, NdCallbackListener callback) {
        new AccountLoginRequest().login(accountType, accountName, password, autoLogin, context, callback);
    }

    /** Unbinds a third-party account (command 35); the callback gets its type back. */
    public void unbindThirdAccount(Context context, String accountType, String accountName, NdCallbackListener callback) {
        new ThirdIdQueryRequest().login(accountType, accountName, context, callback);
    }

    public void queryThirdPartyToken(String userId, String accountType, Context context, final NdCallbackListener callback) {
        new ThirdIdQueryRequest().login(accountType, userId, context, new NdCallbackListener<String>() {
            @Override
            public void callback(int code, String result) {
                // A null result still yields a TokenResult, with a null token.
                TokenResult token = new TokenResult();
                token.setToken(result);
                forward(this, callback, code, token);
            }
        });
    }

    /** The player's friends on a third-party platform (command 24). */
    public void getThirdPartyFriends(NdPagination pagination, int accountType, Context context, NdCallbackListener callback) {
        new ThirdPlatformUserRequest().fetchUserPage(pagination, accountType, context, callback);
    }

    public void sendThirdPartyInvite(String accountId, int accountType, String content, Context context,
            NdCallbackListener callback) {
        new AccountContentRequest().sendRequest(accountId, accountType, content, context, callback);
    }

    // ========================Phone binding========================

    /** Whether the player should bind a phone, and the phone bound (command 55). */
    public void checkBindStatus(Context context, NdCallbackListener callback) {
        new BindStatusRequest().start(context, callback);
    }

    public void queryBindPhoneStatus(Context context, final NdCallbackListener callback) {
        checkBindStatus(context, new NdCallbackListener<WebViewConfig>() {
            @Override
            public void callback(int code, WebViewConfig config) {
                // A null reply is passed on as a null status.
                BindPhoneStatus status = null;
                if (config != null) {
                    status = new BindPhoneStatus();
                    // The bind status reply arrives as a WebViewConfig whose url field holds the
                    // phone number; an empty one means no phone is bound.
                    status.setPhoneNumber(config.getUrl());
                    status.setBound(!TextUtils.isEmpty(config.getUrl()));
                }
                forward(this, callback, code, status);
            }
        });
    }

    /** Sends a verification code by SMS to phone (command 56). */
    public void requestVerifyCode(String phone, Context context, NdCallbackListener callback) {
        new SendCodeRequest().start(phone, context, callback);
    }

    public void sendPhoneCode(String phone, Context context, NdCallbackListener callback) {
        requestVerifyCode(phone, context, callback);
    }

    /** Binds phone with the code it received (command 59). */
    public void bindPhone(String verifyCode, String phone, Context context, NdCallbackListener callback) {
        new VerifyRewardRequest().start(verifyCode, phone, context, callback);
    }

    public void verifyPhoneCode(String verifyCode, String phone, Context context, NdCallbackListener callback) {
        new PhoneVerifyRequest().requestVerifyCode(verifyCode, phone, context, callback);
    }

    /** Asks for the code that binds phone to account (command 58). */
    public void bindAccountPhone(String account, String phone, Context context, NdCallbackListener callback) {
        new BindAccountRequest().start(account, phone, context, callback);
    }

    public void submitPhoneCode(String account, String verifyCode, String phone, Context context,
            NdCallbackListener callback) {
        new PhoneRegisterRequest().start(account, verifyCode, phone, context, callback);
    }

    public void setPassword(String account, String password, Context context, NdCallbackListener callback) {
        new ResetPasswordRequest().start(account, password, context, callback);
    }

    /** The reward draw of the phone binding (command 63). */
    public void requestPhoneCode(Context context, NdCallbackListener callback) {
        new LotteryRequest().start(context, callback);
    }

    // ========================User info========================

    /** A player's profile; flags: 1 base info, 2 points, 4 emotion (command 11). */
    public void queryUserInfo(String uin, int flags, Context context, NdCallbackListener callback) {
        // Each flag bit becomes "1" or "0": flags 5 (1 | 4) sends base info "1", points "0",
        // emotion "1".
        new UserInfoRequest().requestUserInfo(uin, (flags & 1) != 0 ? "1" : "0",
                (flags & 2) != 0 ? "1" : "0", (flags & 4) != 0 ? "1" : "0", context, callback);
    }

    public void getUserInfo(String uin, int flags, Context context, NdCallbackListener callback) {
        queryUserInfo(uin, flags, context, callback);
    }

    public void fetchProfile(String uin, int flags, Context context, NdCallbackListener callback) {
        queryUserInfo(uin, flags, context, callback);
    }

    public void fetchUserInfo(String uin, int flags, Context context, NdCallbackListener callback) {
        queryUserInfo(uin, flags, context, callback);
    }

    public void requestUserInfo(String uin, int flags, Context context, NdCallbackListener callback) {
        queryUserInfo(uin, flags, context, callback);
    }

    public void queryUserInfos(List<String> uins, boolean baseInfo, boolean point, boolean emotion,
            Context context, NdCallbackListener callback) {
        new BatchGetUserInfoRequest().requestUserInfo(uins, baseInfo, point, emotion, context, callback);
    }

    public void updateUserInfo(NdUserInfo info, Context context, NdCallbackListener callback) {
        new UpdateUserInfoRequest().requestUpdateUserInfo(info, context, callback);
    }

    public void updateEmotion(String emotion, Context context, NdCallbackListener callback) {
        new EmotionRequest().requestEmotion(emotion, context, callback);
    }

    public void uploadAvatar(byte[] data, Context context, NdCallbackListener callback) {
        new PortraitUploadRequest().requestUploadPortrait(data, context, callback);
    }

    /** Permissions of the player (command 10 without values). */
    public void queryPermission(Context context, NdCallbackListener callback) {
        // Null values only query the permissions and change nothing.
        new PermissionRequest().requestPermission(getUserId(), null, null, null, context, callback);
    }

    public void getPermission(Context context, NdCallbackListener callback) {
        queryPermission(context, callback);
    }

    public void updatePermission(NdPermission permission, Context context, NdCallbackListener callback) {
        // A part the permission object leaves null is sent as null and left unchanged.
        String canAdd = permission.getAddFriendPermission() == null ? null
                : String.valueOf(permission.getAddFriendPermission().getCanAddFriend());
        String canPayPassword = permission.getCanPayPassword() == null ? null
                : String.valueOf(permission.getCanPayPassword().value());
        new PermissionRequest().requestPermission(getUserId(), canAdd, canPayPassword, null, context, callback);
    }

    public void updatePayPassword(NDCanPayPassword canPayPassword, Context context, NdCallbackListener callback) {
        new PermissionRequest().requestPermission(getUserId(), null, String.valueOf(canPayPassword.value()),
                null, context, callback);
    }

    /** Checks the pay password (command 101). */
    public void verifyPayPassword(String password, Context context, NdCallbackListener callback) {
        new CheckPayPasswordRequest().sendPayPasswordCheck(password, context, callback);
    }

    /** Module switches of app (command 53). */
    public void getModuleSwitches(int appId, Context context, NdCallbackListener callback) {
        new GetModuleSwitchRequest().execute(appId, context, callback);
    }

    // ========================Icons========================

    /** A player's portrait, from the cache when its check sum is unchanged (command 13). */
    public boolean loadUserIcon(String uin, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        HeadIconCache cache = HeadIconCache.getInstance();
        // The cache instance is shared, so its namespace is set on every call, right before
        // fetching.
        cache.setNamespace("portrait");
        return cache.fetchIcon(uin, dimension, checkSum, context, callback);
    }

    public boolean loadIcon(String uin, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        return loadUserIcon(uin, checkSum, dimension, context, callback);
    }

    public boolean getUserIcon(String uin, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        return loadUserIcon(uin, checkSum, dimension, context, callback);
    }

    public boolean fetchAvatar(String uin, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        return loadUserIcon(uin, checkSum, dimension, context, callback);
    }

    public boolean fetchUserPortrait(String uin, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        return loadUserIcon(uin, checkSum, dimension, context, callback);
    }

    public boolean loadAvatar(String uin, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        return loadUserIcon(uin, checkSum, dimension, context, callback);
    }

    public boolean requestIcon(String uin, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        return loadUserIcon(uin, checkSum, dimension, context, callback);
    }

    public boolean loadIconWithoutSize(String uin, String checkSum, Context context, NdCallbackListener callback) {
        // Dimension 1 is the size used wherever no size is given.
        return loadUserIcon(uin, checkSum, 1, context, callback);
    }

    /** An app's icon, from the cache when its check sum is unchanged (command 14). */
    public boolean loadAppIcon(String appId, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        DefaultIconLoader cache = DefaultIconLoader.getInstance();
        cache.setNamespace("app");
        return cache.fetchIcon(appId, dimension, checkSum, context, callback);
    }

    public boolean fetchAppIcon(String appId, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        return loadAppIcon(appId, checkSum, dimension, context, callback);
    }

    public boolean loadIconCached(String appId, String checkSum, int dimension, Context context, NdCallbackListener callback) {
        return loadAppIcon(appId, checkSum, dimension, context, callback);
    }

    /** An icon of the given kind (command 52). */
    private boolean loadTypedIcon(int iconType, String id, String checkSum, int dimension, Context context,
            NdCallbackListener callback) {
        new IconRequest().request(iconType, id, checkSum, dimension, context, callback);
        // Always false, unlike the cached loaders, so callers must wait for the callback.
        return false;
    }

    public boolean loadLeaderBoardIcon(String leaderboardId, String checkSum, int dimension, Context context,
            NdCallbackListener callback) {
        return loadTypedIcon(ICON_TYPE_LEADERBOARD, leaderboardId, checkSum, dimension, context, callback);
    }

    public boolean loadIconFromServer(String leaderboardId, String checkSum, int dimension, Context context,
            NdCallbackListener callback) {
        return loadLeaderBoardIcon(leaderboardId, checkSum, dimension, context, callback);
    }

    public boolean loadAchieveIcon(String achievementId, String checkSum, int dimension, Context context,
            NdCallbackListener callback) {
        return loadTypedIcon(ICON_TYPE_ACHIEVEMENT, achievementId, checkSum, dimension, context, callback);
    }

    public boolean fetchAchievementIcon(String achievementId, String checkSum, int dimension, Context context,
            NdCallbackListener callback) {
        return loadAchieveIcon(achievementId, checkSum, dimension, context, callback);
    }

    public boolean loadCustomIcon(String achievementId, String checkSum, int dimension, Context context,
            NdCallbackListener callback) {
        return loadAchieveIcon(achievementId, checkSum, dimension, context, callback);
    }

    public boolean fetchIcon(String productId, String checkSum, int dimension, Context context,
            NdCallbackListener callback) {
        return loadTypedIcon(ICON_TYPE_PRODUCT, productId, checkSum, dimension, context, callback);
    }

    public boolean loadIconByType(String productId, String checkSum, int dimension, Context context,
            NdCallbackListener callback) {
        return fetchIcon(productId, checkSum, dimension, context, callback);
    }

    public boolean fetchPlatformIcon(String platformType, String checkSum, Context context, NdCallbackListener callback) {
        return loadTypedIcon(ICON_TYPE_PLATFORM, platformType, checkSum, 1, context, callback);
    }

    public boolean getPlatformIcon(String platformType, String checkSum, Context context, NdCallbackListener callback) {
        return fetchPlatformIcon(platformType, checkSum, context, callback);
    }

    public boolean loadPlatformIcon(String platformType, String checkSum, Context context, NdCallbackListener callback) {
        return fetchPlatformIcon(platformType, checkSum, context, callback);
    }

    // ========================Friends and strangers========================

    public FriendSection findFriend(String uin) {
        return FriendCache.getInstance().getFriend(uin);
    }

    public FriendSection findFriendSection(String uin) {
        return findFriend(uin);
    }

    public FriendSection getFriendUserInfo(String uin) {
        return findFriend(uin);
    }

    public boolean isFriend(String uin) {
        return findFriend(uin) != null;
    }

    public List<FriendSection> getFriendList() {
        return FriendCache.getInstance().getAll();
    }

    /** The observer hears each loaded friend list; one already loaded is handed on at once. */
    public void registerFriendListObserver(FriendListObserver observer) {
        // The observer is registered before the check, so a list that finishes loading afterwards
        // still reaches it.
        FriendBgManager.getInstance().addListener(observer);
        if (FriendCache.getInstance().isLoaded()) {
            observer.update(FriendBgManager.getInstance(), FriendCache.getInstance().getAll());
        }
    }

    public void registerObserver(FriendListObserver observer) {
        registerFriendListObserver(observer);
    }

    public void unregisterFriendListObserver(FriendListObserver observer) {
        FriendBgManager.getInstance().removeListener(observer);
    }

    public void unregisterObserver(FriendListObserver observer) {
        unregisterFriendListObserver(observer);
    }

    /** The player's friends who play app (command 333). */
    public void queryFriends(int appId, NdPagination pagination, Context context, NdCallbackListener callback) {
        new AppIdFriendListRequest().start(appId, pagination, context, callback);
    }

    /** All the player's friends, a page at a time (command 306). */
    public void queryFriendsByPage(NdPagination pagination, Context context, NdCallbackListener callback) {
        // A null uin asks for the player's own friends.
        new FriendListRequest3().request(null, pagination.getPageIndex(), pagination.getPageSize(), context, callback);
    }

    /** The friends of uin (command 308). */
    public void fetchFriendPage(String uin, NdPagination pagination, Context context, NdCallbackListener callback) {
        new FriendListRequest2().start(uin, pagination.getPageIndex(), pagination.getPageSize(), context, callback);
    }

    /** Friends to invite to app (command 334). */
    public void getInvitableFriends(NdPagination pagination, int appId, Context context, NdCallbackListener callback) {
        new AppFriendListRequest().start(pagination, String.valueOf(appId), context, callback);
    }

    /** Players of app who are not friends (command 332). */
    public void queryStrangers(int appId, NdPagination pagination, Context context, NdCallbackListener callback) {
        new StrangerListRequest().requestStrangerList(String.valueOf(appId), pagination, context, callback);
    }

    /** Strangers met lately (command 309). */
    public void getRecentStrangers(NdPagination pagination, Context context, NdCallbackListener callback) {
        new StrangerListRequest2().request(pagination, context, callback);
    }

    /** Players by name (command 303). */
    public void searchUsers(String name, int searchType, NdPagination pagination, Context context,
            NdCallbackListener callback) {
        new StrangerSearchRequest().request(name, String.valueOf(searchType), pagination.getPageIndex(),
                pagination.getPageSize(), context, callback);
    }

    /**
     * Players matching the conditions (command 310): age range (-1 = open), sex, province and city
     * codes, each sent only when set; the reply is read as the name search's (command 303).
     */
    public void advanceSearch(final NdAdvanceSearch condition, final NdPagination pagination, Context context,
            NdCallbackListener callback) {
        AbstractRequest request = new AbstractRequest() {
            @Override
            protected void addParams(HashMap map) {
                // The age bounds are always sent; -1 leaves a bound open.
                map.put("AgeBegin", String.valueOf(condition.getAgeBegin()));
                map.put("AgeEnd", String.valueOf(condition.getAgeEnd()));
                // Any other sex value sends no Sex parameter, which leaves sex open.
                if (condition.getSex() == NdSex.Male || condition.getSex() == NdSex.Female) {
                    map.put("Sex", condition.getSex() == NdSex.Male ? "1" : "2");
                }
                // A null province or city is not sent.
                if (condition.getProvince() != null) {
                    map.put("Province", condition.getProvince());
                }
                if (condition.getCity() != null) {
                    map.put("City", condition.getCity());
                }
                map.put("PageNo", String.valueOf(pagination.getPageIndex()));
                map.put("PageSize", String.valueOf(pagination.getPageSize()));
            }

            @Override
            protected Object parseResponse(ResponsePacket2 response) {
                NdPageList<NdStrangerUserInfo> page = new NdPageList<NdStrangerUserInfo>();
                page.setPagination(pagination);
                String count = response.getStringField("TotalCount");
                // An empty count gives 0; a non-numeric one throws NumberFormatException here.
                page.setTotalCount(TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count));
                List<NdStrangerUserInfo> users = new ArrayList<NdStrangerUserInfo>();
                String records = response.getStringField("UserList");
                // Records are separated by ";" and fields by ","; empty text gives an empty page.
                for (String record : TextUtils.isEmpty(records) ? new String[0] : records.split(";")) {
                    // uin, nick name, sex, province, city, age, check sum[, online]
                    String[] f = record.split(",", -1);
                    // A record with fewer than 7 fields is skipped, and the rest of the page is
                    // still read.
                    if (f.length < 7) {
                        continue;
                    }
                    NdBaseUserInfo base = new NdBaseUserInfo();
                    base.setUin(f[0]);
                    base.setNickName(f[1]);
                    base.setCheckSum(f[6]);
                    NdStrangerUserInfo user = new NdStrangerUserInfo();
                    user.setBaseUserInfo(base);
                    // The same codes as the request: "1" male, "2" female, anything else NULL.
                    user.setSex("1".equals(f[2]) ? NdSex.Male : "2".equals(f[2]) ? NdSex.Female : NdSex.NULL);
                    user.setProvince(f[3]);
                    user.setCity(f[4]);
                    // An empty age gives 0; a non-numeric one throws.
                    user.setAge(TextUtils.isEmpty(f[5]) ? 0 : Integer.parseInt(f[5]));
                    // The online field is optional; without an 8th field the player counts as
                    // offline.
                    user.setOnlineStatus(f.length > 7 && "1".equals(f[7]) ? 1 : 0);
                    users.add(user);
                }
                page.setList(users);
                return page;
            }
        };
        request.commandId = 310;
        request.messageType = 0;
        request.serviceName = ServiceConfig.defaultUrl;
        request.start(context, callback);
    }

    /** The apps uin plays (command 331). */
    public void fetchAppList(String uin, NdPagination pagination, Context context, NdCallbackListener callback) {
        new FriendAppListRequest().start(uin, pagination, context, callback);
    }

    public void requestAddFriend(String uin, String note, Context context, NdCallbackListener callback) {
        new AddFriendRequest().request(uin, note, context, callback);
    }

    /** Sends friend requests to several players at once (command 312). */
    public void inviteFriends(List<String> uins, String note, Context context, NdCallbackListener callback) {
        new FriendAddBatchRequest().requestFriendAdd(uins, note, context, callback);
    }

    /** Removes a friend (command 307). */
    public void deleteFriend(String uin, Context context, NdCallbackListener callback) {
        new FriendAppStateRequest().start(uin, context, callback);
    }

    /** Sets the note the player keeps on a friend (command 311). */
    public void updateNickname(String uin, String note, Context context, NdCallbackListener callback) {
        List<String> uins = new ArrayList<String>();
        // The note request takes a list, so the single uin is wrapped in one.
        uins.add(uin);
        new FriendNoteSetRequest().requestFriendNoteSet(uins, note, context, callback);
    }

    // ========================Messages========================

    public void sendMessage(String uin, NdMsgContent content, Context context, NdCallbackListener callback) {
        new SendMessageRequest().sendRequest(uin, content.getContent(), context, callback);
    }

    /** The conversations (command 412). */
    public void loadMessageList(NdPagination pagination, Context context, NdCallbackListener callback) {
        new UserMsgListRequest().requestUserMsgs(pagination, context, callback);
    }

    /** The messages exchanged with uin (command 413). */
    public void loadMessageRecords(String uin, NdPagination pagination, Context context, NdCallbackListener callback) {
        new FriendMessageListRequest().sendRequest(uin, pagination, context, callback);
    }

    /** The system messages (command 421). */
    public void loadMessages(NdPagination pagination, Context context, NdCallbackListener callback) {
        new SysMsgListRequest().requestList(pagination, context, callback);
    }

    /** Answers a system message's action (command 451). */
    public void sendRequest(String commandTag, Context context, NdCallbackListener callback) {
        new MsgTagRequest().requestTag(commandTag, context, callback);
    }

    /** Counts of new messages and new system messages (command 405). */
    public void getNewMsgAndNewSysMsgCount(Context context, NdCallbackListener callback) {
        new NewMessageCountRequest().sendRequest(context, callback);
    }

    /** The activity of uin (command 402). */
    public void fetchDynamicPage(String uin, NdPagination pagination, Context context, NdCallbackListener callback) {
        new FriendDynamicRequest().sendRequest(uin, pagination, context, callback);
    }

    /** The activity of all friends (command 408). */
    public void fetchDynamicPage(NdPagination pagination, Context context, NdCallbackListener callback) {
        new DynamicInfoListRequest2().requestDynamicInfo(pagination, context, callback);
    }

    // ========================Sharing========================

    /** Posts content with an image to the platforms accountTypes names (command 431). */
    public void shareContent(String content, String accountTypes, byte[] image, Context context,
            NdCallbackListener callback) {
        new ImageContentRequest().sendRequest(content, accountTypes, image, context, callback);
    }

    /** A page of app information (command 19). */
    public void queryResPage(int infoType, String infoId, Context context, NdCallbackListener callback) {
        new AppInfoRequest().request(infoType, infoId, context, callback);
    }

    public void getShareInfo(int infoType, String infoId, Context context, NdCallbackListener callback) {
        queryResPage(infoType, infoId, context, callback);
    }

    /** Follows the game's account (command 40). */
    public void followTarget(Context context, NdCallbackListener callback) {
        new ConfigRequest().requestData(context, callback);
    }

    public String getFollowTargetName() {
        return getAppName();
    }

    // ========================Leaderboards and achievements========================

    /** The leaderboards of app (command 502). */
    public void queryRanks(int appId, Context context, NdCallbackListener callback) {
        new LeaderBoardRequest().requestLeaderBoardList(appId, context, callback);
    }

    public void getLeaderboardList(int appId, Context context, NdCallbackListener callback) {
        queryRanks(appId, context, callback);
    }

    /** A page of a leaderboard (command 503). */
    public void queryLeaderboard(NdPagination pagination, String leaderboardId, String uin, int subType, int type,
            Context context, NdCallbackListener callback) {
        new RankListRequest().requestRankList(pagination, leaderboardId, uin, subType, type, context, callback);
    }

    /** Sends scores (command 501). */
    public void submitScores(List scores, Context context, NdCallbackListener callback) {
        new UploadRankRequest().requestUploadRank(scores, context, callback);
    }

    public void uploadRanks(List scores, Context context, NdCallbackListener callback) {
        submitScores(scores, context, callback);
    }

    public void unlockAchievements(List achievements, Context context, NdCallbackListener callback) {
        new UnlockAchievementRequest().requestUnlockAchievements(achievements, context, callback);
    }

    /** The achievements of uin in app (command 511). */
    public void queryAppAchievements(NdPagination pagination, int appId, String uin, Context context,
            NdCallbackListener callback) {
        new AchievementListRequest().requestAchievementList(pagination, appId, uin, context, callback);
    }

    public void getAchievementList(NdPagination pagination, int appId, String uin, Context context,
            NdCallbackListener callback) {
        queryAppAchievements(pagination, appId, uin, context, callback);
    }

    // ========================Pay========================

    /** The player's platform coins (command 103). */
    public void queryBalance(Context context, NdCallbackListener callback) {
        new GetBalanceRequest().requestBalance(context, callback);
    }

    public void fetchBalance(Context context, NdCallbackListener callback) {
        queryBalance(context, callback);
    }

    /** Pays an order with platform coins (command 104); the callback gets the balance left. */
    public void payWithBuyInfo(NdBuyInfo buyInfo, Context context, NdCallbackListener callback) {
        new PayOrderRequest().execute(buyInfo.getSerial(), buyInfo.getProductId(), buyInfo.getProductName(),
                buyInfo.getProductPrice(), buyInfo.getProductOrginalPrice(), buyInfo.getCount(),
                buyInfo.getPayDescription(), context, callback);
    }

    public void purchase(NdBuyInfo buyInfo, Context context, NdCallbackListener callback) {
        payWithBuyInfo(buyInfo, context, callback);
    }

    /** Asks a friend to pay an order (command 106). */
    public void payForAnother(NdPayForAnotherRequest request, Context context, NdCallbackListener callback) {
        new PayForAnotherRequest().payForAnother(request, context, callback);
    }

    /** The status of one order as the order's record holds it (command 108; 3, 11 and 21 are paid). */
    public void queryOrderStatus(String orderSerial, Context context, final NdCallbackListener callback) {
        queryPayResult(orderSerial, context, new NdCallbackListener<TagItem>() {
            @Override
            public void callback(int code, TagItem result) {
                // The order's status travels in the record's cmd id; a null record passes on a
                // null status.
                forward(this, callback, code, result == null ? null : Integer.valueOf(result.getCmdId()));
            }
        });
    }

    public void queryOrderStatuses(Context context, JSONArray serials, NdCallbackListener callback) {
        new OrderStatusRequest().request(serials, context, callback);
    }

    /** The status of the orders the device keeps for recovery. */
    public void queryPendingOrders(Context context, NdCallbackListener callback) {
        // An empty array is still sent when the device keeps no orders.
        JSONArray serials = new JSONArray();
        List<BuyRecord> records = PlatformCacheManager.getInstance(context).getBuyRecords();
        if (records != null) {
            for (BuyRecord record : records) {
                // A buy record's key is the order serial.
                serials.put(record.getKey());
            }
        }
        queryOrderStatuses(context, serials, callback);
    }

    /** An order by its serial (command 108). */
    public void queryPayResult(String orderSerial, Context context, NdCallbackListener callback) {
        new GetOrderInfoRequest().execute(orderSerial, context, callback);
    }

    /** The player's payments (command 105). */
    public void getPayRecords(NdPagination pagination, Context context, NdCallbackListener callback) {
        new PayRecordListRequest().requestPayRecords(getAppId(), pagination.getPageIndex(),
                pagination.getPageSize(), context, callback);
    }

    /** The player's recharges, of one month (1-12) or all for month -1 (command 209). */
    public void getRechargeRecords(NdPagination pagination, int year, int month, Context context,
            NdCallbackListener callback) {
        // The year is padded to four digits and the month to two. Month 0 or below sends null,
        // which asks for all months.
        String queryMonth = month > 0 ? String.format("%04d-%02d", year, month) : null;
        new RechargingRecordRequest().requestRechargingRecords(pagination.getPageIndex(), pagination.getPageSize(),
                queryMonth, context, callback);
    }

    /** Address of the recharge page. */
    public String getBaseUrl(Context context) {
        return buildWebUrl("Recharge.aspx");
    }

    /** Address of the page that pays an order with platform coins. */
    public String getPayUrl(Context context) {
        return buildWebUrl("Pay.aspx");
    }

    /** Address of the web recharge page. */
    public String getWebUrl(Context context) {
        return buildWebUrl("WebPay.aspx");
    }

    /** Address of the pay page of games played offline. */
    public String getStoragePath(Context context) {
        return buildWebUrl("SinglePay.aspx");
    }

    private String buildWebUrl(String page) {
        // A missing session sends an empty SessionId; before setAppId the AppId is 0.
        return ServiceConfig.urlServiceBase + page + "?AppId=" + getAppId() + "&SessionId="
                + (getSessionId() == null ? "" : getSessionId());
    }

    // ========================Shop========================

    /** The player's virtual currency (command 621). */
    public void queryVirtualBalance(Context context, NdCallbackListener callback) {
        new VirtualCurrencyBalanceRequest().requestVirtualCurrencyBalance(context, callback);
    }

    public void getVirtualCurrencyBalance(Context context, NdCallbackListener callback) {
        queryVirtualBalance(context, callback);
    }

    /** Buys a product with the virtual currency (command 622). */
    public void payVirtual(String productId, int count, String description, Context context, NdCallbackListener callback) {
        new VirtualPayRequest().startRequest(productId, count, description, context, callback);
    }

    /** Creates an order for a product (command 604). */
    public void requestPurchase(int appId, String productId, int count, String extParam, Context context,
            NdCallbackListener callback) {
        new PurchaseRequest().requestPurchase(appId, productId, count, extParam, context, callback);
    }

    public void queryProductInfo(Context context, String productId, NdCallbackListener callback) {
        new ProductInfoRequest().requestProductInfo(productId, context, callback);
    }

    public void queryCategories(int appId, Context context, NdCallbackListener callback) {
        new CateListRequest().requestCateList(appId, context, callback);
    }

    /** A page of products (command 603). */
    public void queryProducts(int appId, String cateId, int feeType, int packageId, NdPagination pagination,
            Context context, NdCallbackListener callback) {
        new ProductListRequest().requestProductList(appId, cateId, feeType, packageId, pagination, context, callback);
    }

    public void loadPage(int appId, String cateId, int feeType, int packageId, NdPagination pagination,
            Context context, NdCallbackListener callback) {
        queryProducts(appId, cateId, feeType, packageId, pagination, context, callback);
    }

    /** The products the player bought (command 606). */
    public void queryPurchasedProducts(int appId, NdPagination pagination, Context context, NdCallbackListener callback) {
        new PurchasedListRequest().requestPurchasedList(appId, pagination, context, callback);
    }

    public void queryProductOwnership(int type, String productId, Context context, NdCallbackListener callback) {
        new ProductOwnershipRequest().requestOwnership(type, productId, context, callback);
    }

    public void useProduct(int appId, String productId, int count, String extParam, Context context,
            NdCallbackListener callback) {
        new UseProductRequest().requestUseProduct(appId, productId, count, extParam, context, callback);
    }

    /** The promotion text of app (command 602). */
    public void getAppPromotion(int appId, Context context, NdCallbackListener callback) {
        new PromotionRequest().requestPromotion(appId, context, callback);
    }

    public void fetchMessages(int appId, Context context, NdCallbackListener callback) {
        getAppPromotion(appId, context, callback);
    }

    /** A text the server keeps under key. */
    public void queryNotice(String key, Context context, NdCallbackListener callback) {
        new ServerStringRequest().requestString(context, key, callback);
    }

    public void fetchString(int index, Context context, NdCallbackListener callback) {
        queryNotice(String.valueOf(index), context, callback);
    }

    // ========================Promotion and update========================

    public void queryPromotions(Context context, int maxDisplay, NdCallbackListener callback) {
        new AppPromotionRequest().requestPromotions(context, maxDisplay, callback);
    }

    public void checkPromotion(Context context, int appId, NdCallbackListener callback) {
        new TargetAppCheckRequest().requestTargetApp(context, appId, callback);
    }

    public void queryPromotionAwards(Context context, NdCallbackListener callback) {
        new AwardListRequest().requestAwards(context, callback);
    }

    public void checkPromotionAward(Context context, NdCallbackListener callback) {
        new PromotionCheckRequest().requestCheck(context, callback);
    }

    /** Where to download app (command 1005). */
    public void requestAppDetail(Context context, int appId, NdCallbackListener callback) {
        new AppUpdateRequest().requestAppUpdate(context, appId, callback);
    }

    /** The game's newest version (command 15). */
    public void queryAppVersion(Context context, NdCallbackListener callback) {
        // The request sends the package name, the OS release and the game's version.
        new AppVersionRequest().requestAppVersion(context.getPackageName(), Build.VERSION.RELEASE,
                DeviceUtils.getAppVersion(context), context, callback);
    }

    public void requestAppVersion(Context context, NdCallbackListener callback) {
        queryAppVersion(context, callback);
    }

    /** The game's merchant and service information (command 461). */
    public void getAppServiceInfo(Context context, NdCallbackListener callback) {
        new AppServProInfoRequest().requestAppServProInfo(context, callback);
    }

    public void requestAppServPro(Context context, NdCallbackListener callback) {
        getAppServiceInfo(context, callback);
    }

    // ========================Forum and web pages========================

    /** The app centre page keyed by key, under the server address. */
    public String getServiceUrl(String key) {
        return ServiceConfig.urlServiceBase + key;
    }

    public String getForumUrl() {
        return ServiceConfig.urlServiceBase + "Bbs.aspx?";
    }

    /** The forum query of the player logged in; kept for when nobody is. */
    public String getLoginQuery() {
        // Missing session or uin parts are sent empty. The query is rebuilt and stored on every
        // call, so getCachedQuery returns the last one built.
        cachedQuery = "SessionId=" + (getSessionId() == null ? "" : getSessionId()) + "&Uin="
                + (getUserId() == null ? "" : getUserId());
        return cachedQuery;
    }

    public String getCachedQuery() {
        return cachedQuery;
    }

    // ========================Feedback and service========================

    /** Sends a question to the game's service (command 462). */
    public void sendFeedback(int type, String content, String phone, Context context, NdCallbackListener callback) {
        new AppServProRequest().requestServPro(type, content, phone, context, callback);
    }

    /** The feedback menu, cached and refreshed when the server has a newer one (command 464). */
    public void fetchMenuList(final Context context, final NdCallbackListener callback) {
        final String uin = getUserId();
        final FeedbackMenuList cached = FeedbackCache.loadMenuList(context, uin);
        // Read before the request, so the reply time already seen can be written back over the
        // server's one below.
        final String seenReplyTime = cached == null ? null : cached.getLatestReplyTime();
        String updateTime = cached == null ? null : cached.getUpdateTime();
        new FetchMenuInfoRequest().fetchMenuInfo(context, null, updateTime, new NdCallbackListener<JSONObject>() {
            @Override
            public void callback(int code, JSONObject json) {
                if (code != 0) {
                    // On failure the cached menu is passed on, which is null when none was ever
                    // saved.
                    forward(this, callback, code, cached);
                    return;
                }
                // The default null stands for a reply with no LatestReplyTime.
                String replyTime = json == null ? null : json.optString("LatestReplyTime", null);
                if (json != null && json.has("MenuList")) {
                    // The cache keeps the reply time already seen; only submitMenuList moves it on.
                    try {
                        json.put("LatestReplyTime", seenReplyTime == null ? "" : seenReplyTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FeedbackCache.saveMenuList(context, json.toString(), uin);
                }
                // Read back from the cache, so the caller gets the saved menu even when the server
                // sent no newer MenuList.
                FeedbackMenuList list = FeedbackCache.loadMenuList(context, uin);
                if (list != null && !TextUtils.isEmpty(replyTime)) {
                    // There are new replies when the server's time differs from the one already
                    // seen. With no reply time the flag is left as the cache holds it.
                    list.setHasNew(!replyTime.equals(seenReplyTime));
                    // The list passed on carries the new time, so submitMenuList can store it as
                    // seen.
                    list.setLatestReplyTime(replyTime);
                }
                forward(this, callback, code, list);
            }
        });
    }

    public void queryFeedbackMenu(Context context, NdCallbackListener callback) {
        fetchMenuList(context, callback);
    }

    /** Marks the replies the menu reported as seen. */
    public void submitMenuList(Context context, FeedbackMenuList menuList) {
        FeedbackCache.updateLatestReplyTime(context, getUserId(), menuList.getLatestReplyTime());
    }

    /** The questions and answers under a menu item (command 464). */
    public void fetchAppList(final Context context, final String menuValue, final NdCallbackListener callback) {
        // Cached per account and menu item, for example "<uin>_<menuValue>".
        final String key = getUserId() + "_" + menuValue;
        new FetchMenuInfoRequest().fetchMenuInfo(context, menuValue, null, new NdCallbackListener<JSONObject>() {
            @Override
            public void callback(int code, JSONObject json) {
                if (code == 0 && json != null) {
                    FeedbackCache.saveFaqList(context, json.toString(), key);
                }
                // On failure the last cached list is passed on, which is null when none was ever
                // saved.
                forward(this, callback, code, FeedbackCache.loadFaqList(context, key));
            }
        });
    }

    /** The feedback types and the service contacts (command 463). */
    public void fetchFeedbackOptions(final Context context, final NdCallbackListener callback) {
        final int appId = getAppId();
        new FetchFeedbackTimeRequest().fetchFeedbackTime(context, null, new NdCallbackListener<JSONObject>() {
            @Override
            public void callback(int code, JSONObject json) {
                if (code == 0 && json != null) {
                    // Cached per app id, so every account of the game shares one copy.
                    FeedbackCache.saveServiceInfo(context, json.toString(), appId);
                }
                forward(this, callback, code, FeedbackCache.loadServiceInfo(context, appId));
            }
        });
    }

    /** Sends a feedback (command 466). */
    public void submitFeedback(Context context, String typeId, String phone, String appVersion, String content,
            NdCallbackListener callback) {
        // The request takes content, appVersion and phone in a different order from this method's
        // parameters.
        new SubmitFeedbackRequest().submitFeedback(context, typeId, content, appVersion, phone,
                Build.VERSION.RELEASE, context.getPackageName(), callback);
    }

    /** Rates the answer to a feedback (command 469). */
    public void submitFeedback(Context context, String feedbackId, int evaluate, String note,
            NdCallbackListener callback) {
        // An overload of submitFeedback: this one rates an answer and does not send a new
        // feedback.
        new EvaluateFeedbackRequest().submitEvaluation(context, feedbackId, evaluate, note, callback);
    }

    /** The player's feedbacks (command 467). */
    public void fetchFeedbackList(Context context, NdCallbackListener callback) {
        new FetchFeedbackListRequest().fetchFeedbackList(context, callback);
    }

    /** The conversation of one feedback (command 468). */
    public void fetchFeedbackHistory(Context context, String feedbackId, NdCallbackListener callback) {
        new FetchFeedbackDetailRequest().fetchFeedbackDetail(context, feedbackId, callback);
    }
}
