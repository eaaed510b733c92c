package com.nd.commplatform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.nd.commplatform.request.InitManager;
import com.nd.commplatform.request.ServiceClient;
import com.nd.commplatform.request.PlatformFacade;
import com.nd.commplatform.request.DeviceUtil;
import com.nd.commplatform.entry.FeedbackMenuList;
import com.nd.commplatform.entry.NdAchieveUnlockInfo;
import com.nd.commplatform.entry.NdAppAchieveInfo;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdBaseProductInfo;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.entry.NdCateInfo;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.entry.NdMyUserInfo;
import com.nd.commplatform.entry.NdMyUserInfoDetail;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdPayResultInfo;
import com.nd.commplatform.entry.NdProductInfo;
import com.nd.commplatform.entry.NdProductOwnershipInfo;
import com.nd.commplatform.entry.NdProductUseResult;
import com.nd.commplatform.entry.NdPurchasedProductInfo;
import com.nd.commplatform.entry.NdRankInfo;
import com.nd.commplatform.entry.NdRankPageList;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.entry.NdStrangerUserInfo;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.entry.NdUserRankInfo;
import com.nd.commplatform.entry.NdVirtualPayResult;

import java.util.List;

public class NdCommplatform {

    private static NdCommplatform commplatform = null;

    /**
     * Lazy and unsynchronized: the first caller creates the singleton and also forces
     * PlatformFacade to exist, so later delegations never create the facade on first use. Calls
     * from several threads at once could each build an instance.
     */
    public static NdCommplatform getInstance() {
        if (null == commplatform) {
            commplatform = new NdCommplatform();
            PlatformFacade.getInstance(); // 预先创建平台单例
        }
        return commplatform;
    }

    private NdCommplatform() {
    }

    /**
     * 登出时是否清除自动登录配置：0为不清除，1为清除
     */
    public static final int LOGOUT_TO_NON_RESET_AUTO_LOGIN_CONFIG = 0;
    public static final int LOGOUT_TO_RESET_AUTO_LOGIN_CONFIG = 1;
    /**
     * Bit flags, so they can be ORed together: base info is 1, points is 2 and emotion is 4. For
     * example, 1 | 2 = 3 requests both base info and points.
     */
    public static final int GET_USER_BASE_INFO = 1;
    public static final int GET_USER_POINT = 1 << 1;
    public static final int GET_USER_EMOTION = 1 << 2;

    /**
     * These values must match what the facade's setDefaultState accepts; note that portrait is 1
     * and landscape is 0.
     */
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
    public static final int SCREEN_ORIENTATION_AUTO = 4;
    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

    // 平台可以获取的更新状态
    public static final int UPDATESTATUS_NONE = 0; // 无更新或无更新结果
    public static final int UPDATESTATUS_UNMOUNTED_SDCARD = 1; // 当前条件无法下载更新
    public static final int UPDATESTATUS_CANCEL_ENFORCE_UPDATE = 2; // 用户取消强制更新
    public static final int UPDATESTATUS_CANCEL_UPDATE = 3; // 用户取消更新
    public static final int UPDATESTATUS_CHECK_FAILURE = 4; // 检查更新失败
    public static final int UPDATESTATUS_FORCES_LOADING = 5; // 强制更新中
    public static final int UPDATESTATUS_RECOMMEND_LOADING = 6; // 推荐更新中

    // 默认图标类型
    public static final int DEFAULT_ICON_TYPE_HEAD = 1;
    public static final int DEFAULT_ICON_TYPE_APP = 2;
    
    // 分数提交返回值
    public static final int SCORE_SUBMIT_SUCCESS = 0; // 提交成功
    public static final int SCORE_SAVE_LOCAL = 1; // 保存到本地
    public static final int LEADERBOARD_NOT_EXIST = 2; // 该排行榜不存在

    /**
     * 初始化平台信息
     */
    public int initial(int nAppId, NdAppInfo appInfo) {
        return PlatformFacade.getInstance().initialize(nAppId, appInfo);
    }

    /**
     * 游戏启动时调用此接口
     */
    public int ndInit(Activity ctx, NdAppInfo appInfo, OnInitCompleteListener onInitCompleteListener) {
        // Rejects a missing activity, a missing app info, an app id of 0 or a null app key with -5
        // before anything is stored. The activity is attached to appInfo only after these checks
        // pass.
        if (null == appInfo || appInfo.appId == 0 
            	|| appInfo.appKey == null || ctx == null) {
            return -5;
        }
        // The context must be set on appInfo before the lifecycle manager receives it, because the
        // manager is given the same object.
        appInfo.setCtx(ctx);
        InitManager.getInstance().init(ctx, appInfo, onInitCompleteListener);
        return 0;
    }

    /**
     * 游戏进入后台时候，必须调用此方法，保证游戏暂停
     *
     * @param nPauseListener
     */
    public void ndPause(NdPageCallbackListener.OnPauseCompleteListener nPauseListener) {
        InitManager.getInstance().showPauseView(nPauseListener);
    }

    /**
     * 游戏退出时，请调此方法
     */
    public void ndExit(NdPageCallbackListener.OnExitCompleteListener exitCompleteListener) {
        InitManager.getInstance().showExitView(exitCompleteListener);
    }

    public void destory() {
        PlatformFacade.getInstance().release();
    }

    public void setAppId(int nAppId) {
        PlatformFacade.getInstance().setAppId(nAppId);
    }
    
	public void setAppKey(String key)
	{
		PlatformFacade.getInstance().setAppKey(key);
	}

    public int getAppId() {
        return PlatformFacade.getInstance().getAppId();
    }

    public String getAppName() {
        return ServiceClient.getInstance().getAppName();
    }

    public byte[] getToken() {
        return PlatformFacade.getInstance().buildSnapshot();
    }

    public void setOnPlatformBackground(NdMiscCallbackListener.OnPlatformBackground onPlatformBackground) {
        PlatformFacade.getInstance().setOnPlatformBackgroundListener(onPlatformBackground);
    }

    /**
     * 取登录成功后的用户uin
     *
     * @return String
     */
    public String getLoginUin() {
        return PlatformFacade.getInstance().getUserId();
    }

    /**
     * 取登录成功后的sessionId
     *
     * @return String
     */
    public String getSessionId() {
        return PlatformFacade.getInstance().getSessionKey();
    }

    /**
     * 取登录成功后的昵称
     *
     * @return String
     */
    public String getLoginNickName() {
        return ServiceClient.getInstance().getLoginNickName();
    }

    /**
     * 功能: 统一支付接口
     */
    public int ndUniPay(NdBuyInfo buy, Context ctx, NdMiscCallbackListener.OnPayProcessListener mOnPayProcessListener) {
        // Differs from ndUniPayAsyn only in the final flag passed to the facade, false here and
        // true there.
        return PlatformFacade.getInstance().payInternal(buy, ctx, mOnPayProcessListener, false);
    }

    /**
     * 功能: 统一支付接口（异步）
     */
    public int ndUniPayAsyn(NdBuyInfo buy, Context ctx, NdMiscCallbackListener.OnPayProcessListener mOnPayProcessListener) {
        return PlatformFacade.getInstance().payInternal(buy, ctx, mOnPayProcessListener, true);
    }
    
    /**
     * Private and unreferenced in this class; it goes through the offline pay path with the flag
     * set to false.
     */
    private int ndSingleGamePay(NdBuyInfo buy, Context ctx, NdMiscCallbackListener.OnPayProcessListener mOnPayProcessListener)
    {
        return PlatformFacade.getInstance().payOffline(buy, ctx, mOnPayProcessListener, false);
    }
    
    /**
     * 功能: 查询支付是否成功
     * 参数：
     *		@param sSerial  游戏订单号
     */
    public void ndCheckPaySuccess(String sSerial, Context ctx, NdCallbackListener<Boolean> callback)
    {
        PlatformFacade.getInstance().checkOrderStatus(sSerial, ctx, callback);

    }
    
    /**
     * 功能: 查询支付结果
     * 参数：
     *		@param sSerial  游戏订单号
     */
    public void ndSearchPayResultInfo(String sSerial, Context ctx, NdCallbackListener<NdPayResultInfo> callback)
    {
        PlatformFacade.getInstance().queryPayResult(sSerial, ctx, callback);

    }
    // ========================Platform========================

    /**
     * 功能: 进入平台
     */
    public int ndEnterPlatform(int nCallBackCode, Context ctx) {
        // Opens the app center while the service connection is down, and the user center only once
        // it is connected. The callback code and context are passed through unchanged in both
        // cases.
        if(!ServiceClient.getInstance().isServiceConnected())
        {
            return PlatformFacade.getInstance().openGameMain(nCallBackCode, ctx);
        }
        return PlatformFacade.getInstance().openUserCenter(nCallBackCode, ctx);
    }

    /**
     * 功能: 登录接口
     */
    public void ndLogin(Context ctx, NdMiscCallbackListener.OnLoginProcessListener onLoginProcessListener) {
        // Passes false and an empty string as fixed arguments, so callers cannot change them
        // through this API.
        PlatformFacade.getInstance().login(ctx, false, "", onLoginProcessListener);
    }
    
    /**
     * Same as the overload above but with no listener; the result is then delivered only through
     * the login broadcast.
     */
    public void ndLogin(Context ctx) {
        PlatformFacade.getInstance().login(ctx, false, "", null);
    }

    /**
     * 功能: 是否已经登录
     */
    public boolean isLogined() {
        return PlatformFacade.getInstance().isLogined();
    }

    /**
     * 功能: 登出
     */
    public void ndLogout(int nType, Context ctx) {
        PlatformFacade.getInstance().logout(nType, ctx);
    }

    /**
     * 功能: 获取是否自动登录
     */
    public boolean isAutoLogin(Context ctx) {
        return PlatformFacade.getInstance().isAutoLoginEnabled(ctx);
    }

    /**
     * 功能: 进入好友列表
     */
    public int ndEnterFriendCenter(int nCallBackCode, Context ctx) {
        return PlatformFacade.getInstance().openFriendList(
                nCallBackCode, ctx);
    }

    /**
     * 功能: 进入更多游戏
     */
    public int ndEnterAppCenter(int nCallBackCode, Context ctx) {
        return PlatformFacade.getInstance().openGameMain(nCallBackCode, ctx);
    }

    /**
     * 功能: 进入某应用
     */
    public int ndEnterAppCenter(int nCallBackCode, Context ctx, int nAppId) {
        return PlatformFacade.getInstance().openGameMainWithKey(nCallBackCode, ctx, nAppId);
    }

    /**
     * 功能: 进入设置
     */
    public int ndEnterUserSetting(int nCallBackCode, Context ctx) {
        return PlatformFacade.getInstance().openAccountSettings(nCallBackCode, ctx);
    }

    /**功能:进入应用论坛
     */
    public int ndEnterAppBBS(Context ctx, int pCallbackCode) {
        return PlatformFacade.getInstance().openForum(ctx, pCallbackCode);
    }
    // ========================Friend==========================

    /**
     * 功能: 获取游戏内用户列表
     */
    public void ndGetAppUserList(
            NdPagination page, Context ctx,
            NdCallbackListener<NdPageList<NdStrangerUserInfo>> thiz) {
        PlatformFacade.getInstance().queryStrangerList(page, ctx, thiz);
    }

    /**
     * 功能: 获取游戏内好友列表
     */
    public void ndGetAppMyFriendList(
            NdPagination page, Context ctx,
            NdCallbackListener<NdPageList<NdFriendUserInfo>> thiz) {
        PlatformFacade.getInstance().queryFriendList(page, ctx, thiz);
    }

    /**
     * 功能: 获取全部好友列表
     */
    public void ndGetMyFriendList(NdPagination page, Context ctx, NdCallbackListener<NdPageList<NdFriendUserInfo>> thiz) {
        PlatformFacade.getInstance().queryFriendListByPage(page, ctx, thiz);
    }

    /**
     * 功能: 给好友发站内消息
     */
    public void ndSendFriendMsg(String szFriendUin, String szMsg, Context ctx,
            NdCallbackListener<String> thiz) {
        PlatformFacade.getInstance().sendMessage(szFriendUin, szMsg, ctx, thiz);
    }

    /**
     * 功能：获取用户头像
     */
    public boolean ndGetPortrait(String uin, String checksum, Context ctx,
            NdCallbackListener<NdIcon> thiz) {
        // Asks the device for its screen layout type and uses that as the portrait size.
        // ndGetPortraitEx instead takes the size from the caller.
        int nScreenType = DeviceUtil.getScreenLayoutType(ctx);
        return PlatformFacade.getInstance().loadIcon(uin, checksum, nScreenType, ctx, thiz);
    }
    
    /**
     * 功能：获取用户头像链接
     */
    public boolean ndGetPortraitPath(String uin, int sizeType, String checksum, Context ctx,
            NdCallbackListener<String> thiz) {
        return PlatformFacade.getInstance().resolveIconPath(uin, sizeType, checksum, ctx, thiz);
    }
    
    /**
     * 功能：获取指定尺寸的用户头像
     */
    public boolean ndGetPortraitEx(String uin, int sizeType, String checksum, Context ctx,
            NdCallbackListener<NdIcon> thiz) {
        return PlatformFacade.getInstance().loadIcon(uin, checksum, sizeType, ctx, thiz);
    }

    /**
     * 进入用户空间
     * @param userId
     */
    public int ndEnterUserSpace(Context ctx, String userId)
    {
        return PlatformFacade.getInstance().openUserProfile(ctx, userId);
    }
    
    /**
     * 功能：邀请好友 1.ctx 上下文 2.inviteContent 邀请内容
     */
    public int ndInviteFriend(String szInviteContent, Context ctx) {
        return PlatformFacade.getInstance().openInviteFriend(szInviteContent, ctx);
    }

    /**
     * 功能：用户反馈
     */
    public int ndUserFeedback(Context ctx) {
        return PlatformFacade.getInstance().openFeedback(ctx);
    }

    public int ndUniPayForCoin(String sCooOrderSerial, int nProductCount,
            String sNotifyUrl, Context ctx) {
        return PlatformFacade.getInstance().submitOrder(sCooOrderSerial,
                nProductCount, sNotifyUrl, ctx);
    }

    public NdMyUserInfo ndGetMyInfo() {
        return PlatformFacade.getInstance().getMyUserInfo();
    }

    public int ndGetMyInfoDetail(Context ctx, NdCallbackListener<NdMyUserInfoDetail> callback)
    {
        return PlatformFacade.getInstance().loadMyUserInfoDetail(ctx, callback);
    }
    
    public void ndGetUserInfoDetail(String userId, int itemFlag, Context ctx,
                                    NdCallbackListener<NdUserInfo> listener) {
        PlatformFacade.getInstance().queryUserInfo(userId, itemFlag, ctx, listener);
    }

    public Bitmap ndGetDefaultPhoto(int nType, Context ctx) {
        return PlatformFacade.getInstance().loadDefaultBitmap(nType, ctx);
    }

    /**
     * 功能：设置SDK 横竖屏幕显示方向
     *
     * @param orientation
     */
    public void ndSetScreenOrientation(int orientation) {
        PlatformFacade.getInstance().setDefaultState(orientation);
    }
    public void ndSubmitScore(String lbId, int score, String scoreDescription, Context ctx, NdCallbackListener pListener){
    	PlatformFacade.getInstance().submitScores(lbId, score, scoreDescription, ctx, pListener);
    }
    public void ndUnlockAchievement(NdAchieveUnlockInfo achieveUnlockInfo, Context ctx, NdCallbackListener pListener){
    	PlatformFacade.getInstance().unlockAchievement(achieveUnlockInfo, ctx, pListener);
    }
    
    public int ndOpenLeaderBoard(Context ctx, String lbId, int nCallbackCode){
    	return PlatformFacade.getInstance().openRanking(ctx, lbId, nCallbackCode);
    }
    
    public int ndOpenAchievement(Context ctx, int nCallbackCode){
    	return PlatformFacade.getInstance().openAppAchievements(ctx, nCallbackCode);
    }
    
    public int ndGetLeaderBoard(Context ctx, NdCallbackListener<NdPageList<NdRankInfo>> pListener){
    	return PlatformFacade.getInstance().queryRanks(ctx, pListener);
    }
    
    public int ndGetUserLeaderBoardInfoList(Context ctx, String userId, String lbId, int pageType, int pageNum, NdPagination pagination , NdCallbackListener<NdRankPageList<NdUserRankInfo>> pListener){
    	return PlatformFacade.getInstance().queryLeaderboard(ctx, userId, lbId, pageType, pageNum, pagination, pListener);
    }
    
    public int ndGetAchievementInfoList(Context ctx, String userId, NdPagination pagination, NdCallbackListener<NdPageList<NdAppAchieveInfo>> pListener){
    	return PlatformFacade.getInstance().queryAppAchievements(ctx, userId, pagination, pListener);
    }
    
    public void ndShareToThirdPlatform(Context context, String content, Bitmap bitmap) {
		PlatformFacade.getInstance().sharePhoto(context, content, bitmap);
	}

    public boolean ndGetLeaderboardIcon(String lbId, String checksum, int dpi, Context ctx, NdCallbackListener<NdIcon> pListener){
    	return PlatformFacade.getInstance().loadIconFromServer(lbId, checksum, dpi,ctx, pListener);
    }
    
    public boolean ndGetAchievementIcon(String achieveId, String checksum,int dpi, Context ctx, NdCallbackListener<NdIcon> pListener){
    	return PlatformFacade.getInstance().loadCustomIcon (achieveId, checksum,dpi, ctx, pListener);
    }
    
    //=================================商家接口======================================
    public void ndGetVirtualBalance(Context ctx, NdCallbackListener<Double> pListener){
    	PlatformFacade.getInstance().queryBalance(ctx,pListener);
    }
    
    /**
     * The shop calls below read the app id from the facade at call time, so it must be set through
     * initial or setAppId first.
     */
    public void ndGetCategoryList(Context ctx, NdCallbackListener< List<NdCateInfo> > pListener){
        final int appId = PlatformFacade.getInstance().getAppId();
    	PlatformFacade.getInstance().queryCategories(appId, ctx, pListener);
    }
    
    public void ndGetUserProductList(NdPagination pagination ,Context ctx, NdCallbackListener< NdPageList<NdPurchasedProductInfo> > pListener){
        final int appId = PlatformFacade.getInstance().getAppId();
    	PlatformFacade.getInstance().queryPurchasedProducts(appId, pagination, ctx, pListener);
    }
    
    public void ndEnterVirtualShop(String strCategoryId,int pageType, int category, Context ctx){
        final int appId = PlatformFacade.getInstance().getAppId();
    	PlatformFacade.getInstance().openGoodsList(appId,strCategoryId, pageType,category ,ctx);
    }
    
    public void ndUseHolding(String productId, int count, String params,
            Context thiz, NdCallbackListener<NdProductUseResult> listener) {
        final int appId = PlatformFacade.getInstance().getAppId();
        PlatformFacade.getInstance()
            .useProduct(appId, productId, count, params, thiz, listener);
    }
    
    public boolean ndGetProductIcon(String strProductId,String strAmendTime, int model, Context ctx, NdCallbackListener<NdIcon> pListener){
    	return PlatformFacade.getInstance().loadIconByType(strProductId,strAmendTime,model,ctx, pListener);
    }
    
 
    public void ndProductIsPayed(String strProductId, Context ctx, NdCallbackListener<NdProductOwnershipInfo> pListener){
        // The three ownership queries below all send the same request with the current app id, so
        // they differ only in how the caller reads the result.
        final int appId = getAppId();
    	PlatformFacade.getInstance().queryProductOwnership(appId,strProductId,ctx,pListener);
    }

    public void ndProductIsExpired(String strProductId, Context ctx, NdCallbackListener<NdProductOwnershipInfo> pListener){
        final int appId = getAppId();
    	PlatformFacade.getInstance().queryProductOwnership(appId,strProductId,ctx,pListener);
    }
    
    public void ndGetUserProduct(String strProductId, Context ctx, NdCallbackListener<NdProductOwnershipInfo> pListener){
        final int appId = getAppId();
    	PlatformFacade.getInstance().queryProductOwnership(appId,strProductId,ctx,pListener);
    }
    
    public void ndGetCommodityList(String strCategoryId, int pageType, int page, NdPagination pagination, Context ctx, NdCallbackListener<NdPageList<NdProductInfo>> pListener){
    	int nAppId = getInstance().getAppId();
    	PlatformFacade.getInstance().queryProducts(nAppId, strCategoryId, pageType, page, pagination, ctx, pListener);
    }
    
    /**
     * Returns -5 without sending a request when the count is outside 1 to 10000, or when the
     * context or the listener is null. For example, a count of 0 or 10001 is refused and a count
     * of 10000 is accepted. The product object is created here, so it is never null.
     */
    public int ndBuyCommodity(String strProductId, String strPayDescription,int nProductCount , Context ctx, NdCallbackListener<NdVirtualPayResult> pListener){
    	NdBaseProductInfo productInfo = new NdBaseProductInfo();
    	productInfo.setProductId(strProductId);
    	productInfo.setDesc(strPayDescription);
    	
    	if(null == productInfo
                || nProductCount <= 0
                || ctx == null
                || pListener == null){
        	return -5;
        }
        
        // Upper bound on a single purchase: at most 10000 units per call.
        if (nProductCount < 1 || nProductCount > 10000) {
            return -5;
        }
    	// -1 is the pending index: the pay pages open in a new activity.
    	PlatformFacade.getInstance().payVirtual(-1, productInfo, nProductCount, ctx, pListener);
    	return 0;
    }
    
    //============================推广接口===================================
    public void ndGetAppPromotion(Context ctx, NdCallbackListener<String> pListener){
        final int appId = getAppId();
    	ServiceClient.getInstance().getAppPromotion(appId, ctx, pListener);
    }
    
    /**
     * 功能: 进入推广墙 (the promotion wall); exitNotify, if given, hears when it closes
     */
    public int ndEnterAppPromotion(Context ctx, NdMiscCallbackListener.ExitPromotionNotify exitNotify) {
        return PlatformFacade.getInstance().openAppPromotion(ctx, exitNotify == null ? null : exitNotify.messenger);
    }
    
    //============================测试模式===================================
    public void ndSetDebugMode(int nType){
    	PlatformFacade.getInstance().setDebugMode(nType);
    }
    
    //============================渠道接口===================================
    public void ndSendChannel(Context ctx, NdCallbackListener pListener){
    	PlatformFacade.getInstance().sendChannel(ctx, pListener);
    }
    
  //============================电话绑定===================================
    
    public void ndHasBindPhoneNumber(Context ctx, NdCallbackListener<Boolean> listener)
    {
        PlatformFacade.getInstance().checkBindPhone(ctx, listener);
    }
    
    public void ndSendBindSMSCode(String phoneNumber, Context ctx, NdCallbackListener listener){
    	PlatformFacade.getInstance().sendBindSmsCode(phoneNumber, ctx, listener);
    }
    
    public void ndBindPhoneNumber(String smsCode, String phoneNumber, Context ctx, NdCallbackListener<String> listener){
    	PlatformFacade.getInstance().bindPhoneNumber(smsCode, phoneNumber, ctx, listener);
    }
    
    public int ndEnterBindPhoneNumber(int nCallbackCode, String phoneNumber, Context ctx)
    {
    	return PlatformFacade.getInstance().openBindPhone(1, phoneNumber, ctx);
    }
    
    public NdLoginStatus ndGetLoginStatus() {
    	return PlatformFacade.getInstance().getLoginStatus();
    }
    
    public void ndLoginEx(Context ctx, final NdMiscCallbackListener.OnLoginProcessListener onLoginProcessListener) {
        PlatformFacade.getInstance().autoLogin(ctx, false, onLoginProcessListener);
    }
    /**
     * Same as the overload above but with no listener.
     */
    public void ndLoginEx(Context ctx) {
        PlatformFacade.getInstance().autoLogin(ctx, false, null);
    }
    public int ndGuestRegist(Context ctx, String tips,
    		final NdMiscCallbackListener.OnLoginProcessListener onLoginProcessListener) {
    	return PlatformFacade.getInstance().bindGuestAccount(ctx, tips, onLoginProcessListener);
    }
    
    public void ndSwitchAccount(Context ctx,
    		final NdMiscCallbackListener.OnLoginProcessListener onLoginProcessListener) {
    	PlatformFacade.getInstance().switchAccount(ctx, onLoginProcessListener);
    }
    
    public void setOnSwitchAccountListener(NdMiscCallbackListener.OnSwitchAccountListener listener) {
        PlatformFacade.getInstance().setSwitchAccountListener(listener);
    }
    
    public void setRestartWhenSwitchAccount(boolean value) {
    	PlatformFacade.getInstance().setRestartWhenSwitchAccount(value);
    }
    
    public boolean isRestartWhenSwitchAccount() {
    	return PlatformFacade.getInstance().isRestartWhenSwitchAccount();
    }
    
    public void setOnSessionInvalidListener(NdMiscCallbackListener.OnSessionInvalidListener listener) {
    	PlatformFacade.getInstance().setSessionInvalidListener(listener);
    }
    
    public void ndSetShowPhoneBind(boolean isShow) {
		PlatformFacade.getInstance().setShowPhoneBind(isShow);
	}
    
    public void setOnUserInfoChangeListener(NdMiscCallbackListener.OnUserInfoChangeListener listener) {
    	PlatformFacade.getInstance().setUserInfoChangeListener(listener);
    }
    
    public int ndEnterSetting(NdSetEnum setEnum, Context ctx) {
		return PlatformFacade.getInstance().openSettings(setEnum, ctx);
	}
    
    public boolean ndGetAppIcon(int appId, String checksum, int dpi, Context ctx,
  		  NdCallbackListener<NdIcon> listener) {
  	  // The facade expects the app id as a string, so the integer is converted here.
  	  return PlatformFacade.getInstance().loadIconCached(String.valueOf(appId), checksum, dpi, ctx, listener);
    }
    
    /**
     * Logged in: shows the login view. Not logged in: a guest session returns -11 without showing
     * anything, and any other state starts a normal login and returns 0.
     */
    public int ndEnterAccountManage(Context thiz, final NdMiscCallbackListener.OnLoginProcessListener listener) {
		// isLogined is checked before the login status, so a guest who counts as logged in still
		// reaches the login view.
		if (PlatformFacade.getInstance().isLogined()) {
			return PlatformFacade.getInstance().showLoginView(thiz, listener);
		} else {
			NdLoginStatus status = NdCommplatform.getInstance().ndGetLoginStatus();
			if (status == NdLoginStatus.GuestLogin) {
				return -11;
			} else {
				NdCommplatform.getInstance().ndLogin(thiz, listener);
				return 0;
			}
		}
	}
    
    public int ndEnterAppUserCenter(Context ctx, int nCallbackCode) {
    	return PlatformFacade.getInstance().openPanelWithAppId(ctx, nCallbackCode);
    }
    
    public int ndEnterUrlView(Context ctx, String uRl) {
    	return PlatformFacade.getInstance().openForumWithUrl(ctx, uRl);
    }
    
    public void getFeedbackMenu(Context ctx, NdCallbackListener<FeedbackMenuList> listener) {
    	PlatformFacade.getInstance().queryFeedbackMenu(ctx, listener);
    }
    
    public int ndEnterSysMessage(Context ctx) {
    	return PlatformFacade.getInstance().openAccountCenter(ctx);
    }
    
    /*
     * 订单处理，不对外开放
     * 
     **/
    private void omissiveOrderDeal(Context ctx, NdCallbackListener<List<NdBuyInfo>> listener) {
    	PlatformFacade.getInstance().recoverPendingOrders(ctx, listener);
    }

}
