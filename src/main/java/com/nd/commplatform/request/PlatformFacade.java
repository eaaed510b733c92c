/*
 * Acts as the single entry point that an app calls for login, payment, app update, icons, social
 * views and pending-order recovery. Most methods check login where needed and then forward to the
 * ServiceClient singleton or open a view through ActivityRouter. Results come back through
 * NdCallbackListener callbacks or integer return codes. Login and payment flows share static
 * state: SessionState2 caches balance and currency data, VirtualPayState holds pending result
 * entries keyed 1 and 2, and PayAfterRechargeState records where a payment resumes after a
 * recharge. Call initialize first, because it configures ServiceClient and captures the context
 * that the message service needs.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.activity.SNSAppPromotionActivity;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.entry.FeedbackMenuList;
import com.nd.commplatform.entry.NdAchieveUnlockInfo;
import com.nd.commplatform.entry.NdAppAchieveInfo;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdAppPromotion;
import com.nd.commplatform.entry.NdAppPromotionAward;
import com.nd.commplatform.entry.NdBaseProductInfo;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.entry.NdCateInfo;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdLoginConfig;
import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.entry.NdMyUserInfo;
import com.nd.commplatform.entry.NdMyUserInfoDetail;
import com.nd.commplatform.entry.NdNewAppVersionInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdPayResultInfo;
import com.nd.commplatform.entry.NdProductInfo;
import com.nd.commplatform.entry.NdProductOwnershipInfo;
import com.nd.commplatform.entry.NdProductUseResult;
import com.nd.commplatform.entry.NdPurchasedProductInfo;
import com.nd.commplatform.entry.NdRankInfo;
import com.nd.commplatform.entry.NdRankPageList;
import com.nd.commplatform.entry.NdReqPurchaseResultInfo;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.entry.NdStrangerUserInfo;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.entry.NdUserRankInfo;
import com.nd.commplatform.entry.NdVirtualCurrency;
import com.nd.commplatform.entry.NdVirtualCurrencyBalance;
import com.nd.commplatform.entry.NdVirtualPayResult;
import com.nd.commplatform.entry.OrderStatusInfo;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.service.NdNewMessageNotification;
import com.nd.commplatform.util.ND2BindPhoneBroadReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps only two pieces of state of its own, the poller and the application context. Everything
 * else lives in ServiceClient or in the static state classes, so a second facade object would
 * still see the same login and payment state.
 */
public class PlatformFacade
{
    /**
     * The one new-message-count poller that startRetryTimer owns; that method stops any existing
     * poller before it replaces or clears this field.
     */
    private NewMsgCountPoller       retryTask;
    /**
     * Created on the first getInstance call and kept for the life of the process; release clears
     * the context but leaves this instance in place.
     */
    private static PlatformFacade   instance = null;
    /**
     * Application context captured by initialize and set to null by release; startMessageService
     * and stopMessageService do nothing while it is null.
     */
    private Context                 appContext;
    /**
     * A flag that callers store and read back through the setter and getter; nothing else in this
     * class consults it.
     */
    private boolean                 restartWhenSwitchAccount;
    
    public static PlatformFacade getInstance()
    {
        if (instance == null)
        {
            instance = new PlatformFacade();
        }
        
        return instance;
    }
    
    /**
     * Private so that all access goes through getInstance and the shared instance.
     */
    private PlatformFacade()
    {
        
    }
    
    /**
     * Returns -5 without touching ServiceClient when appInfo is null, its ctx is null, appId is 0
     * or appKey is null; otherwise it configures ServiceClient and returns 0. Debug config and
     * resources are still loaded whenever a context exists. For example, appId 0 with a valid ctx
     * initialises AppResources but still returns -5.
     */
    public int initialize(int nEnv, NdAppInfo appInfo)
    {
        if (appInfo != null && appInfo.ctx != null)
        {
            // Runs before ServiceClient has the app id or key, so loadDebugConfig can only use
            // ServiceClient state that does not depend on them, such as its debug-URL switch.
            loadDebugConfig(appInfo.ctx);
            AppResources.init(appInfo.ctx);
        }
        if (appInfo == null || appInfo.ctx == null || appInfo.appId == 0 || appInfo.appKey == null)
            return -5;

        ServiceClient.getInstance().setAppId(appInfo.appId);
        ServiceClient.getInstance().setAppKey(appInfo.appKey);
        ServiceClient.getInstance().setContext(appInfo.ctx);
        // Stores the application context instead of the caller's context, so the message service
        // can be started and stopped after the calling activity is gone.
        appContext = appInfo.ctx.getApplicationContext();
        return 0;
    }

    public void setAppId(int appId)
    {
        ServiceClient.getInstance().setAppId(appId);
    }

    public void setAppKey(String appKey)
    {
        ServiceClient.getInstance().setAppKey(appKey);
    }

    public int getAppId()
    {
        return ServiceClient.getInstance().getAppId();
    }
    
    public String getSessionId() {
    	return ServiceClient.getInstance().getSessionId();
    }

    /**
     * The listener goes into a static ConfigConstants field, so it is process-wide and the last
     * call wins.
     */
    public void setOnPlatformBackgroundListener
        (NdMiscCallbackListener.OnPlatformBackground listener)
    {
        ConfigConstants.platformBackground = listener;
    }

    public String getUserId()
    {
        return ServiceClient.getInstance().getUserId();
    }
    
    public String getSessionKey()
    {
        return ServiceClient.getInstance().getSessionKey();
    }

    /**
     * Gives null whenever ServiceClient reports no login, even if ServiceClient still holds a
     * token value.
     */
    public String getToken()
    {
        if (false == ServiceClient.getInstance().isLogined())
        {
            return null;
        }
        
        return ServiceClient.getInstance().getToken();
    }

    public boolean isLogined()
    {
        return ServiceClient.getInstance().isLogined();
    }

    /**
     * Takes one of three paths. With a non-empty initAccount it opens the login screen directly.
     * Otherwise it tries auto-login when the stored login config enables it. If auto-login is off
     * or ServiceClient declines it, it falls back to the login screen. Each path that shows the
     * login screen first records a pending entry of -12 under key 1 in VirtualPayState.
     */
    public void login(Context ctx, boolean bAutoLoginRequest, String initAccount
            , NdMiscCallbackListener.OnLoginProcessListener listener)
    {
        if (listener != null)
        {
            // A null listener leaves the previously registered login listener in place; it does
            // not clear it.
            NdMiscCallbackListener.setOnLoginProcessListener(listener);
        }
        
        if (!TextUtils.isEmpty(initAccount))
        {
            // Clears the cached session and pay state before showing the login screen, so nothing
            // from an earlier account carries into the new login.
            SessionState2.getInstance().reset();
            VirtualPayState.reset();
            VirtualPayState.addPending(1, -12);
            ActivityRouter.startLoginActivity(ctx, bAutoLoginRequest, initAccount);
            return;
        }

        // Receives the auto-login outcome. Code 0 runs the phone-binding step and then finishes
        // the login. Codes -104 and -114 wipe the stored account and reopen the login screen. Any
        // other code finishes the login process with that code.
        NdCallbackListener<Integer> callerListener = new NdCallbackListener<Integer>() {
            @Override
            public void callback(int code, Integer t)
            {
                if (code == 0)
                {
                    // The pending entry under key 1 changes from -12 to 0 while phone binding
                    // runs; onFinish discards it only after the welcome toast and the message
                    // service start.
                    VirtualPayState.addPending(1, 0);
                    
                    BindPhoneManager.bindPhone(ctx,
                        new BindPhoneManager.FinishCallback() {
                            @Override public void onFinish() {
                                ToastHelper.showWelcomeOrLogin(ctx);
                                startMessageService();
                                VirtualPayState.discardPending(1);
                                NdMiscCallbackListener.finishLoginProcess(ctx, code);
                            }
                        });
                }
                else if (code == -104
                    || code == -114)
                {
                    // In this branch initAccount is always empty or null, because a non-empty
                    // value returned earlier, so the login screen reopens with no preset account.
                    ServiceClient.getInstance().resetAccount(ctx, true);
                    VirtualPayState.reset();
                    ServiceClient.getInstance().clearLoginState();
                    VirtualPayState.addPending(1
                        , -12);
                    ActivityRouter.startLoginActivity(ctx, bAutoLoginRequest, initAccount);
                }
                else {
                    NdMiscCallbackListener.finishLoginProcess(ctx, code);
                }
            }
        };
        
        SessionState2.getInstance().reset();
        NdLoginConfig loginConfig = ServiceClient.getInstance().getLoginConfig(ctx);
        // autoLogin returning true means ServiceClient has taken over and will answer through
        // callerListener; false falls through to the manual login screen below.
        if (loginConfig != null && loginConfig.isAutoLogin()) {
            if (ServiceClient.getInstance().autoLogin(ctx, callerListener, listener)) {
                return;
            }
        }
        
        // Mirrors the -104/-114 branch but without resetAccount, so the stored account record is
        // kept.
        VirtualPayState.reset();
        ServiceClient.getInstance().clearLoginState();
        VirtualPayState.addPending(1
            , -12);
        ActivityRouter.startLoginActivity(ctx, bAutoLoginRequest, initAccount);
    }
    
    /**
     * Always returns 0. It registers a non-null listener, records -12 under key 1, and opens view
     * 1015 with index -1 and no parameters.
     */
    public int showLoginView(Context context, NdMiscCallbackListener.OnLoginProcessListener listener)
    {
        if (null != listener)
        {
            NdMiscCallbackListener.setOnLoginProcessListener(listener);
        }

        VirtualPayState.addPending(
            1,
            -12
        );

        ActivityRouter.startViewWithCallback(
            context, -1, 1015, null
        );
        return 0;
    }

    /**
     * Reports an Integer outcome through the callback. The value is 1 when external storage is not
     * mounted and 4 when the version query fails (with the query's code as status).
     * showUpdateDialog then yields 5 for a forced update started, 6 for a suggested update
     * accepted, 3 for a suggested update declined, and 0 when no update applies.
     */
    void checkAppUpdate(final Context context, NdCallbackListener<Integer> callback)
    {
        final NdCallbackListener<Integer> callerListener;
        
        // A null callback is replaced by a no-op listener, so every later path can call back
        // without a null check.
        if (null == callback)
        {
            callback = new NdCallbackListener<Integer>() {

                public void callback(int nRetCode, Integer t) {}};

        }
        
        callerListener = callback;
        
        // Without mounted external storage it reports (0, 1) at once and never queries the server.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            callerListener.callback(0, 1);
            return;
        }
        
        NdCallbackListener<NdNewAppVersionInfo> queryListener = new NdCallbackListener<NdNewAppVersionInfo>() {
            public void callback(int nRetCode, final NdNewAppVersionInfo info) {
                if (nRetCode == 0
                        && info != null)
                {
                    if (null == callerListener || callerListener.isDestroy())
                    {
                        return;
                    }

                    // A server notice is shown as HTML first. Confirming it and cancelling it both
                    // continue to showUpdateDialog, so the notice never skips the update prompt.
                    if (info.getNotify() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(AppResources.StringIds.updateNoticeTitle);
                        builder.setMessage(Html.fromHtml(info.getNotify()));
                        builder.setPositiveButton(AppResources.StringIds.updateNoticeConfirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                showUpdateDialog(info, context, callerListener);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface arg0) {
                                showUpdateDialog(info, context, callerListener);
                            }
                        });
                        Dialog dialog = builder.show();
                        // Touching outside is disabled, so only the button or the back key (which
                        // triggers onCancel) can close the notice, and both lead on to the update
                        // dialog.
                        dialog.setCanceledOnTouchOutside(false);
                    } else {
                        showUpdateDialog(info, context, callerListener);
                    }
                } else {
                    // Covers both a failed query and a successful query with no info object;
                    // either way the callback gets the query's own code and the value 4.
                    callerListener.callback(nRetCode, 4);
                }
            }
        };
        ServiceClient.getInstance().queryAppVersion(context, queryListener);
    } 

    /**
     * updateType 1 builds a forced-update dialog, 2 a suggested-update dialog, and any other type
     * reports (0, 0). The message template is the normal one on Wi-Fi or when neither size is too
     * large, and the Large variant otherwise. A negative soft size picks the NoSize template,
     * which takes only the version.
     */
    private void showUpdateDialog(final NdNewAppVersionInfo info, final Context context, final NdCallbackListener<Integer> callback) {
        String updateVersionInfo = info.getNewVersion();
        String sizeString = DeviceUtil.formatFileSize(info.getSoftSize());
        int smartUpdateSize = 0;
        // Stays 0 when there is no smart-update info, which leaves the full package size in the
        // message text.
        if (info.getSmartUpdateInfo() != null) smartUpdateSize = info.getSmartUpdateInfo().getUpdateSize();
        //强制更新
        if (info.getUpdateType() == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(AppResources.StringIds.forceUpdateTitle);
            String msg = null;
            String format = null;
            
            // Either Wi-Fi alone is enough for the normal template, or both the full size and the
            // smart-update size must pass DeviceUtil.isFileTooLarge.
            if (DeviceUtil.isWifiConnected(context) || (!DeviceUtil.isFileTooLarge(info.getSoftSize()) && !DeviceUtil.isFileTooLarge(smartUpdateSize))) {
                format = context.getString(info.getSoftSize() < 0 ? AppResources.StringIds.forceUpdateMsgNoSize : AppResources.StringIds.forceUpdateMsg);
            }
            else {
                format = context.getString(info.getSoftSize() < 0 ? AppResources.StringIds.forceUpdateMsgLargeNoSize : AppResources.StringIds.forceUpdateMsgLarge);
            }
            
            if (info.getSoftSize() < 0) {
                msg = String.format(format, updateVersionInfo);
            } else {
                // When a smart-update size is positive it replaces the full size in the text. For
                // example, a 10 MB package with a 2 MB smart update shows the formatted 2 MB
                // value.
                if (smartUpdateSize > 0) sizeString = DeviceUtil.formatFileSize(smartUpdateSize);
                msg = String.format(format, updateVersionInfo, sizeString);
            }
            
            builder.setMessage(Html.fromHtml(msg));
            builder.setPositiveButton(AppResources.StringIds.updateNow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    AppUpdateLauncher.start(info, context);
                    // Reports 5 right after AppUpdateLauncher.start; the dialog itself closes
                    // through the button as usual.
                    callback.callback(0, 
                        5);
                }
            });
            // Consuming the back key, together with disabling outside touches, leaves the update
            // button as the only way out of the forced dialog.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                        
                    default:
                        return false;
                    }
                }
            });
            Dialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
        } else if (info.getUpdateType() == 2) { //建议更新
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(AppResources.StringIds.suggestUpdateTitle);
            String msg = null;
            String format = null;
            
            // Uses the same template rules as the forced branch, but with the suggested-update
            // string ids.
            if (DeviceUtil.isWifiConnected(context) || (!DeviceUtil.isFileTooLarge(info.getSoftSize()) && !DeviceUtil.isFileTooLarge(smartUpdateSize))) {
                format = context.getString(info.getSoftSize() < 0 ? AppResources.StringIds.suggestUpdateMsgNoSize : AppResources.StringIds.suggestUpdateMsg);
            }
            else {
                format = context.getString(info.getSoftSize() < 0 ? AppResources.StringIds.suggestUpdateMsgLargeNoSize : AppResources.StringIds.suggestUpdateMsgLarge);
            }
            
            if (info.getSoftSize() < 0) {
                msg = String.format(format, updateVersionInfo);
            } else {
                if (smartUpdateSize > 0) sizeString = DeviceUtil.formatFileSize(smartUpdateSize);
                msg = String.format(format, updateVersionInfo, sizeString);
            }
            
            builder.setMessage(Html.fromHtml(msg));
            builder.setPositiveButton(AppResources.StringIds.updateNow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    AppUpdateLauncher.start(info, context);
                    callback.callback(0, 
                        6);
                }
            });
            // Declining and cancelling with back both report 3, so a caller cannot tell them
            // apart.
            builder.setNegativeButton(AppResources.StringIds.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    callback.callback(0, 
                        3);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    callback.callback(0, 
                        3);
                }
            });
            Dialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
        } else {
            callback.callback(0, 
                0);
        }

    }

    /**
     * Clears pay state, and with type 1 also wipes the stored account binding. It then resets the
     * session cache and either logs out on the server or only clears the local session when not
     * logged in. It stops the message service last, in every case.
     */
    public void logout(int type, Context context) {
        VirtualPayState.reset();
        
        /* 注销时解除账号绑定. */
        if (1 == type) {
            ServiceClient.getInstance().resetAccount(context, false);
        }

        SessionState2.getInstance().reset();
        if (isLogined()) {
            // The server logout result is ignored; local state was already reset before this call.
            ServiceClient.getInstance().logout(context, new NdCallbackListener<Object>() {
                public void callback(int errCode, Object t) {}
            });
        }
        else {
            ServiceClient.getInstance().clearLocalSession();
        }
        stopMessageService();
    }
    
    /**
     * Clears state locally without any server call and, unlike logout with type 1, leaves the
     * stored account record alone.
     */
    public void clearSession() {
        SessionState2.getInstance().reset();
        VirtualPayState.reset();
        ServiceClient.getInstance().clearLoginState();
        stopMessageService();
    }

    /**
     * After this call start/stopMessageService do nothing until initialize sets the context again;
     * the singleton itself stays in place.
     */
    public void release() {
        AccountStore.clear();
        stopMessageService();
        appContext = null;
    }
    
    /**
     * Uses an explicit component intent on the application context; it is skipped silently before
     * initialize or after release.
     */
    public void startMessageService() {
        if (appContext != null) {
            Intent intent = new Intent();
            intent.setClass(appContext, NdNewMessageNotification.class);
            appContext.startService(intent);
        }
    }

    public void stopMessageService() {
        if (appContext != null) {
            Intent intent = new Intent();
            intent.setClass(appContext, NdNewMessageNotification.class);
            appContext.stopService(intent);
        }
    }

    /**
     * Public entry to the package-private checkAppUpdate, with the same callback values.
     */
    public void checkAppUpdate2(Context ctx, NdCallbackListener<Integer> listener) {
        checkAppUpdate(ctx, listener);
    }

    public void queryAppVersion(Context ctx, NdCallbackListener<NdNewAppVersionInfo> listener) {
        ServiceClient.getInstance().queryAppVersion(ctx, listener);
    }

    /**
     * With a listener the flow does not mark pay-after-recharge; the listener-less overload below
     * passes true.
     */
    public int pay(NdBuyInfo productInfo, Context ctx, NdMiscCallbackListener.OnPayProcessListener listener) {
        return payInternal(productInfo, ctx, listener, false);
    }

    public int pay(NdBuyInfo productInfo, Context ctx) {
        return payInternal(productInfo, ctx, null, true);
    }
    
    /**
     * Returns -5 for invalid input and 0 once the balance query has started; the real outcome
     * arrives later through the pay listener or a toast. Note that productOriginalPrice holds
     * getProductPrice and productPrice holds getProductOrginalPrice.
     */
    public int payInternal(NdBuyInfo productInfo, final Context context,
        NdMiscCallbackListener.OnPayProcessListener listener, boolean payAfterRecharge)
    {
        final NdBuyInfo buyInfo = productInfo;
        if (null == productInfo)
            return -5;

        double productOriginalPrice = productInfo.getProductPrice();
        // An original price of 0 means unset, so the sale price is copied into it. Both checks
        // below then test the same value.
        if (0 == productInfo.getProductOrginalPrice())
        {
            productInfo.setProductOrginalPrice(productOriginalPrice);
        }

        double productPrice = productInfo.getProductOrginalPrice();
        int purchaseCount = productInfo.getCount();
        int maxCount = 1000000;
        //价格过低或次数为0或负数
        if ((productOriginalPrice < 0.01f) || (productPrice < 0.01f) || (purchaseCount < 1 ))
        {
            return -5;
        }
        
        // 购买总额超过一定数量
        if ((double)purchaseCount * productOriginalPrice > maxCount)
        {
            return -5;
        }
        
        // The substring starts at the dot, so a length over 3 means more than two decimals. For
        // example, 9.99 gives ".99" (length 3) and passes, while 9.999 gives ".999" and returns
        // -5.
        String produceString=String.valueOf(productOriginalPrice);
        if(produceString.lastIndexOf(".")>0){
            produceString=produceString.substring(produceString.lastIndexOf("."));
            if(produceString.length()>3){
                return -5;
            }
        }
        
        final NdMiscCallbackListener.OnPayProcessListener payListener = listener;
        // Runs when the balance query answers. On success it caches the balance, registers the pay
        // listener and records the order serial in ServiceClient. It then opens the control-center
        // activity at view 1202 when the balance is enough or unknown, and at view 1114 otherwise.
        final NdCallbackListener<Double> callerListener = new NdCallbackListener<Double>() {
            @Override
            public void callback(int status, Double t)
            {
                if (status == 0 && t != null)
                {
                    SessionState2.getInstance().setBalanceAmount(t);
                    NdMiscCallbackListener.setOnPayProcessListener(payListener);
                    
                    Intent intent = new Intent(context.getApplicationContext(),  SNSControlCenterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("productInfo", buyInfo);
                    
                    intent.putExtra("nd_cooOrderSerial", buyInfo.getSerial());
                    ServiceClient.getInstance().setOrderSerial(buyInfo.getSerial());
                    // Compares in whole cents, truncated to long. It uses the string in
                    // SessionState.userBalance, not the value t just returned. For example, a
                    // balance of "5.00" gives 500 and price 2.5 times count 3 gives 750; 500 <
                    // 750, so the balance is not enough.
                    boolean balanceNotEnough = SessionState.userBalance != null
                            && ((long) (Double.parseDouble(SessionState.userBalance) * 100.0) < (long) (buyInfo.getProductPrice() * buyInfo.getCount() * 100.0));
                    
                    // A null cached balance also takes this path, so an unknown balance goes
                    // straight to view 1202 instead of the shortfall view.
                    if (SessionState.userBalance == null || buyInfo == null || buyInfo.getProductPrice() == 0 || buyInfo.getCount() == 0 || !balanceNotEnough) {
                        VirtualPayState.addPending(2
                                        , -18004 );
                        intent.removeExtra("SNSBalanceNoEnoughView_payAfterRecharge");
                        ActivityRouter.startView(context, intent, -1,
                            1202);
                    } else {
                        // Both branches record the same pending entry (2, -18004); the only
                        // difference is whether the intent carries the pay-after-recharge extra as
                        // true or has it removed.
                        if (payAfterRecharge) {
                            VirtualPayState.addPending(2
                                    , -18004 );
                            
                            intent.putExtra("SNSBalanceNoEnoughView_payAfterRecharge", true);
                        } else {
                            VirtualPayState.addPending(2
                                            , -18004 );
                            
                            intent.removeExtra("SNSBalanceNoEnoughView_payAfterRecharge");
                        }
                        
                        // The value -3 is stored as the pending index before the shortfall view
                        // 1114 opens.
                        PayAfterRechargeState.setPendingIndex(-3);
                        ActivityRouter.startView(context, intent, -1,
                            1114);
                    }
                }
                else
                {
                    // A failed balance query gives -18003 to the pay listener, or, when there is
                    // no listener, an error toast built from the query status.
                    if (payListener != null) {
                        payListener.finishPayProcess(-18003);
                    }
                    else
                    {
                        ToastHelper.showErrorToast(this, context, status);
                    }
                }
            }
        };
        ServiceClient.getInstance().queryBalance(context, callerListener);
        return 0;
    }
    
    /**
     * Works synchronously from cached state, without a balance query. It returns -2 when there is
     * no network (ensureNetwork may show a settings prompt), -11 when not logged in, -5 for
     * invalid input, and 0 after opening view 1123.
     */
    public int payOffline(final NdBuyInfo productInfo, final Context context,
        final NdMiscCallbackListener.OnPayProcessListener listener, final boolean payAfterRecharge)
    {
        // Clears any registered login listener before the payment checks run.
        NdMiscCallbackListener.setOnLoginProcessListener(null);
        if (!DeviceUtils.ensureNetwork(context, true, context.getString(AppResources.StringIds.noNetworkTitle), context.getString(AppResources.StringIds.noNetworkMessage), context.getString(AppResources.StringIds.noNetworkSettings), 
                context.getString(AppResources.StringIds.cancel))) {
            Log2.logDebug("单机游戏支付：未连接网络");
            return -2;
        }
        
        if (getLoginStatus() == NdLoginStatus.NotLogin) {
            Log2.logDebug("单机游戏支付：未登录");
            return -11;
        }
        
        if (null == productInfo) {
            Log2.logDebug("单机游戏支付：订单为空");
            return -5;
        }
        Log2.logDebug("单机游戏支付序列号：" + productInfo.getSerial());
        
        // Uses the same price, count and decimal rules as payInternal, but checks decimals before
        // the range checks.
        double productOriginalPrice = productInfo.getProductPrice();
        if (0 == productInfo.getProductOrginalPrice())
        {
            productInfo.setProductOrginalPrice(productOriginalPrice);
        }
        
        String produceString=String.valueOf(productOriginalPrice);
        if(produceString.lastIndexOf(".")>0){
            produceString=produceString.substring(produceString.lastIndexOf("."));
            if(produceString.length()>3){
                return -5;
            }
        }
        
        double productPrice = productInfo.getProductOrginalPrice();
        int purchaseCount = productInfo.getCount();
        int maxCount = 1000000;
        //价格过低或次数为0或负数
        if ((productOriginalPrice < 0.01f) || (productPrice < 0.01f) || (purchaseCount < 1 ))
        {
            return -5;
        }
        
        // 购买总额超过一定数量
        if ((double)purchaseCount * productOriginalPrice > maxCount)
        {
            return -5;
        }
        
        final NdBuyInfo buyInfo = productInfo;
        NdMiscCallbackListener.setOnPayProcessListener(listener);

        Intent intent = new Intent(context.getApplicationContext(),  SNSControlCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("productInfo", buyInfo);
        intent.putExtra("nd_cooOrderSerial", buyInfo.getSerial());
        // Reads the cached balance string directly and compares in whole cents. The flow continues
        // only when the balance is short; a sufficient balance returns -5. For example, a balance
        // of "20" against a total of 5 returns -5.
        boolean balanceNotEnough = ((long) (Double.parseDouble(SessionState.userBalance) * 100.0) < (long) (buyInfo.getProductPrice() * buyInfo.getCount() * 100.0));
        if (buyInfo == null || buyInfo.getProductPrice() == 0 || buyInfo.getCount() == 0 || !balanceNotEnough) {
            return -5;
        } else {
            if (payAfterRecharge) {
                VirtualPayState.addPending(2
                                , -18004 );
                // Here the pay-after-recharge extra is an int, 2 or 1, rather than the boolean
                // that the other pay paths put.
                intent.putExtra("SNSBalanceNoEnoughView_payAfterRecharge", 2);
            } else {
                VirtualPayState.addPending(2
                                , -18004 );
                intent.putExtra("SNSBalanceNoEnoughView_payAfterRecharge", 1);
            }
            
            PayAfterRechargeState.setPendingIndex(-3);
            ActivityRouter.startView(context, intent, -1,
                1123);
        }
            
        return 0;
    }
    
    /**
     * Caches the currency config and balance in SessionState2, then opens view 1114 when the
     * cached balance is below price times count (a plain double compare, not cents), and view 1202
     * otherwise.
     */
    private void payWithBalance(NdVirtualCurrencyBalance balance, NdBuyInfo buyInfo,
            Context context, NdMiscCallbackListener.OnPayProcessListener listener,
            boolean payAfterRecharge) {
        SessionState2 cache = SessionState2.getInstance();
        
        cache.setCurrencyConfig(ServiceClient.getInstance().getCurrencyConfig());
        cache.setVirtualBalance(balance);
        NdMiscCallbackListener.setOnPayProcessListener(listener);
        Intent intent = new Intent(context.getApplicationContext(),  SNSControlCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("productInfo", buyInfo);
        intent.putExtra("nd_cooOrderSerial", buyInfo.getSerial());
        ServiceClient.getInstance().setOrderSerial(buyInfo.getSerial());
        if (SessionState.userBalance != null && buyInfo != null && buyInfo.getProductPrice() != 0 && buyInfo.getCount() != 0
            && Double.parseDouble(SessionState.userBalance) < buyInfo.getProductPrice() * buyInfo.getCount())
        {
            // With payAfterRecharge true the extra is set and no pending entry is added; with
            // false the pending entry is (2, -18003) and the extra is removed.
            if (payAfterRecharge)
            {
                intent.putExtra("SNSBalanceNoEnoughView_payAfterRecharge", true);
            }
            else
            {
                VirtualPayState.addPending(2
                                , -18003 );
                intent.removeExtra("SNSBalanceNoEnoughView_payAfterRecharge");
            }
            
            PayAfterRechargeState.setPendingIndex(-3);
            ActivityRouter.startView(context, intent, -1,
                1114);
        }
        else
        {
            VirtualPayState.addPending(2
                            , -18004 );
            intent.removeExtra("SNSBalanceNoEnoughView_payAfterRecharge");
            ActivityRouter.startView(context, intent, -1,
                1202);

        }

    }
    
    /**
     * When not logged in it opens the game main view instead of failing, and always returns 0.
     * When logged in it opens view 1 at index 0.
     */
    public int openUserCenter(int selectIndex, Context context) {
        if (!isLogined()) {
            GameMainView.showFromSdk(context);
        }
        else {
            //main page
            ActivityRouter.startViewWithCallback(context, 0,
                    1, null);
        }
        
        return 0;
    }
    
    /**
     * Returns -11 when not logged in; otherwise opens view 3 at index 2.
     */
    public int openMessageCenter(Context context) {
        if (!isLogined()) {
            return -11;
        }
        
        ActivityRouter.startViewWithCallback(context, 2,
                3 ,null);
            
        return 0;
    }

    /**
     * Returns -11 when not logged in; otherwise launches MessageMainView.
     */
    public int openAccountCenter(Context context) {
        if (!isLogined()) {
            return -11;
        }
        
        MessageMainView.launch(context);
        
        return 0;
    }

    /**
     * Returns -11 when not logged in and -5 for a null userId. Its own id (compared ignoring case)
     * opens the user center, a friend opens full profile content, and any other user opens the
     * basic user-info view.
     */
    public int openUserProfile(Context ctx, String userId) {
        if (!isLogined()) {
            return -11;
        }
        
        if (null == userId) {
            return -5;
        }
        //profile
        String selfId = ServiceClient.getInstance().getUserId();
        
        if (selfId.equalsIgnoreCase(userId)) {
            // Jump to my center instead of profile
            openUserCenter(0, ctx);
        }
        else {
            if (!ServiceClient.getInstance().isFriend(userId)) {
                UserInfoView.openUserInfo(userId, ctx); 
            }
            else {
                ProfileContent.requestProfileWithContext(userId, ctx);
            }
        }
        
        return 0;
    }

    public int openFeedback(Context context) {
        if (!isLogined())
            return -11;
        
        FeedbackMenuPage.openMenu(context);
        
        return 0;
    }
    /**
     * Stranger queries are scoped to the configured app id; the paged friend query below sends no
     * app id.
     */
    public void queryStrangerList(NdPagination pagination,
            Context context,
            NdCallbackListener<NdPageList<NdStrangerUserInfo>> callback)
    {
    	int appId = ServiceClient.getInstance().getAppId();
        ServiceClient.getInstance().queryStrangers(appId, pagination, context, callback);
    }
    
    public void queryFriendList(NdPagination pagination,
            Context context,
            NdCallbackListener<NdPageList<NdFriendUserInfo>> callback)
    {
        ServiceClient.getInstance().queryFriends(getAppId(), pagination, context, callback);
    }
    
    public void queryFriendListByPage(NdPagination pagination,
            Context context,
            NdCallbackListener<NdPageList<NdFriendUserInfo>> callback)
    {
        ServiceClient.getInstance().queryFriendsByPage(pagination, context, callback);
    }
    
    /**
     * Wraps the plain text in an NdMsgContent before sending.
     */
    public void sendMessage(String userId,
            String text, Context context,
            NdCallbackListener<String> callback)
    {
        NdMsgContent msgContent = new NdMsgContent();
        msgContent.setContent(text);
        ServiceClient.getInstance().sendMessage(userId, msgContent, context, callback);
    }
    
    
    /**
     * A checksum equal to the sentinel string short-circuits with no server call. It builds a
     * cached icon from the bundled small portrait (dimension 1 or less) or large portrait and
     * calls back synchronously with 0. It returns true even when the callback is null. Any other
     * checksum is delegated to ServiceClient.
     */
    public boolean loadIcon(final String userId, final String checkSum,
            final int dimension,
            final Context context,
            NdCallbackListener<NdIcon> callback)
    {
        if ("ffffffffffffffffffffffffffffffff".equals(checkSum)) {
            if (callback != null) {
                NdIcon icon = new NdIcon();
                icon.setCached(true);
                icon.setCheckSum(checkSum);
                icon.setDimension(dimension);
                icon.setId(userId);

                Drawable d = null;
                if (dimension <= 1) {
                    d = context.getResources().getDrawable(AppResources.DrawableIds.defaultPortraitSmall);
                }
                else {
                    d = context.getResources().getDrawable(AppResources.DrawableIds.defaultPortraitLarge);
                }
                
                // The resource drawable is cast to BitmapDrawable to take its Bitmap.
                Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                icon.setImg(bitmap);

                callback.callback(0, icon);
            }
            return true;
        }
        return ServiceClient.getInstance().loadIcon(userId, checkSum, dimension, context, callback);
    }
    
    /**
     * Resolves an icon to a local file path. Unmounted storage gives -2004 at once. A blank id or
     * the sentinel checksum gives the default icon path. Otherwise it loads the icon and maps the
     * result to the cached file path. The short-circuit cases return true; otherwise it returns
     * loadIcon's result.
     */
    public boolean resolveIconPath(String id,
            final int dimension,
            final String checkSum,
            final Context context,
            final NdCallbackListener<String> callback) {
        if (!isExternalStorageMounted()) 
        {
            callback.callback(-2004, null);
            return true;
        }

        // Because && binds tighter than ||, this reads as: blank or null id, or a non-null
        // checksum equal to the sentinel.
        if (id == null || id.trim().equals("")
            || checkSum != null && checkSum.equals("ffffffffffffffffffffffffffffffff")) {
            String path = getDefaultIconPath(context, dimension);
            if (path == null) {
                callback.callback(-2004, null);
            } else {
                callback.callback(0, path);
            }
            return true;
        }

        NdCallbackListener<NdIcon> innerCallback = new NdCallbackListener<NdIcon>() {
            @Override
            public void callback(int status, NdIcon icon) {
                // A callback already destroyed gets nothing, which avoids calling back into a
                // finished screen.
                if (callback.isDestroy()) {
                    return;
                }
                
                if (status != 0) {
                    callback.callback(-2004, null);
                } else {
                    final String key = icon.getCheckSum();
                    // An icon without an image counts as found only when its checksum is the
                    // sentinel, which maps to the default path; any other case reports -2004.
                    if (icon.getImg() == null) {
                        if (key != null && key.equals("ffffffffffffffffffffffffffffffff")) {
                            // 如果返回的是默认图标，得到默认图标的路径并返回
                            String defaultIconPath = PlatformFacade.getDefaultIconPath(context, dimension);
                            if (defaultIconPath == null) {
                                callback.callback(-2004, null);
                            } else {
                                callback.callback(0, defaultIconPath);
                            }
                        } else {
                            callback.callback(-2004, null);
                        }
                    } else {
                        // Does not write the image itself. It reports -2004 unless a non-empty
                        // file named id_dimension_checksum already exists in the portrait
                        // directory; a null checksum becomes the empty string in that name.
                        String path = getCachedIconPath(
                                icon.getId(), icon.getDimension(), key == null ? "" : key
                        );

                        if (path == null) {
                            callback.callback(-2004, null);
                        } else {
                            callback.callback(0, path);
                        }
                    }
                }
            }
        };

        // Goes through getInstance, which is this same singleton, so the sentinel short-circuit in
        // loadIcon applies here too.
        PlatformFacade facade = PlatformFacade.getInstance();
        return facade.loadIcon(id, checkSum, dimension, context, innerCallback);
    }

    /**
     * Like the other open methods, it returns -11 when not logged in and 0 once the view has been
     * launched.
     */
    public int openInviteFriend(String title, Context context) {
        if (!isLogined())
            return -11;
        InviteFriendContent.launch(context,title,getAppId());
        return 0;
    }
    
    /**
     * The type argument does not change which friend page opens.
     */
    public int openFriendList(int type, Context context) {
        if (!isLogined())
            return -11;
        FriendListContent.requestFriendPageFrom(context);
        return 0;
    }
    
    public int openGameMain(int category, Context context) {
        GameMainView.showFromSdk(context);
        return 0;
    }
    
    public int openGameMainWithKey(int category, Context context, int key) {
        GameMainView.showFromSdkWithKey(context, key);
        return 0;
    }

    public int openAccountSettings(int category, Context context) {
        if (!isLogined())
            return -11;
        AccountSettingsContent.openAccountSettings(context);
        return 0;
    }
    
    /**
     * Returns -11 when not logged in. Any running poller is stopped first. A null callback
     * therefore means stop only and returns 0; otherwise a new poller starts.
     */
    public int startRetryTimer(Context context,
            NdCallbackListener<int[]> callback) {
        if (!isLogined())
            return -11;
        
        if (null != retryTask) {
            retryTask.stopPolling();
            retryTask = null;
        }
        
        if (null == callback) {
            return 0;
        }
        
        // 60 * 1000 is 60,000 ms, so the poller runs once a minute.
        int intervalMs = 60 * 1000;
        retryTask = new NewMsgCountPoller(context, callback);
        retryTask.startPolling(intervalMs);
        
        return 0;
    }
    
    public NdMyUserInfo getMyUserInfo() {
        if (!isLogined()) {
            return null;
        }
        return ServiceClient.getInstance().getMyUserInfo();
    }
    
    /**
     * Queries the logged-in user's info with mask 7 and wraps it into NdMyUserInfoDetail. The
     * wrapper is built even on failure, so it may hold a null user info. It returns -11 when not
     * logged in and 0 once the query is sent.
     */
    public int loadMyUserInfoDetail(Context context, 
            final NdCallbackListener<NdMyUserInfoDetail> callback)
    {
        if (!isLogined())
            return -11;
        
        NdCallbackListener<NdUserInfo> innerCallback = new NdCallbackListener<NdUserInfo>() {

            @Override
            public void callback(int status, NdUserInfo t)
            {
                if (callback != null)
                {
                    NdMyUserInfoDetail info = new NdMyUserInfoDetail();
                    info.setUserInfo(t);
                    callback.callback(status, info);
                }
            }
        };
        
        ServiceClient.getInstance().queryUserInfo(getUserId(), 7,
                context, innerCallback);
        return 0;
    }
    
    /**
     * Type 1 decodes the large default portrait, type 2 the large default icon, and any other type
     * gives null.
     */
    public Bitmap loadDefaultBitmap(int type, Context context)
    {
        Bitmap bitmap = null;
        if (1 == type)
        {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                AppResources.DrawableIds.defaultPortraitLarge);
        }
        else if (2 == type)
        {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                AppResources.DrawableIds.defaultIconLarge);
        }
        return bitmap;
    }
    
    /**
     * Returns -11 when not logged in; otherwise opens the payment web view.
     */
    public int openPayment(int amount, String bankId, Context context){
        if (!isLogined())
            return -11;
        PaymentWebView.openPayView(context);
        return 0;
    }
    
    /**
     * Returns -11 when not logged in and -5 for an empty product id or null context. A negative
     * amount is clamped to 0 before the order is sent; for example, -5 becomes 0.
     */
    public int submitOrder(String productId , int amount , String bankId , Context context){
        if (!isLogined())
            return -11;
        if(TextUtils.isEmpty(productId)||context==null)
            return -5;
        
        if(amount<0){
            amount=0;
        }
        
        PayWebView.sendOrderSerial(productId,(int)amount,bankId, context);
        return 0;
    }


    /**
     * Only 0, 1, 4 and 6 are kept; any other value is stored as 4. For example, 3 becomes 4.
     */
    public void setDefaultState(int state)
    {
        switch(state)
        {
        case 0:
        case 1:
        case 4:
        case 6:
            break;
        default:
            // Friendly default setting
            state = 4;
        }
        ConfigConstants.defaultState = state;
    }
    
    /**
     * Raw pass-through: the type and parameter map go to ServiceClient unchecked, and its return
     * code comes back unchanged.
     */
    public int requestWithParams(int type,
            HashMap<String, String> params,
            Context context,NdCallbackListener callback){
        return ServiceClient.getInstance().request(type,params, context,callback);
    }

    /**
     * A missing login config counts as auto-login disabled.
     */
    public boolean isAutoLoginEnabled(Context context) {
        NdLoginConfig loginConfig = ServiceClient.getInstance().getLoginConfig(context);
        if (loginConfig != null) return loginConfig.isAutoLogin();
        return false;
    }

    /**
     * The new score is put into a LeaderboardCache and all of its entries are sent. The server
     * result is then mapped for the caller: -19001 saves the store and reports 2, 0 empties and
     * saves the store and reports 0, and any other code reports 1 without saving.
     */
    public void submitScores(String categoryId, final int score, String scoreDescription,
            final Context context, final NdCallbackListener callback)
    {
        final LeaderboardCache store =
            new LeaderboardCache(context, score, categoryId, scoreDescription);
        
        final List cacheList = store.getEntries();
        
        NdCallbackListener callerCallback = new NdCallbackListener() {
            @Override
            public void callback(final int error, Object t) {
                switch (error)
                {
                case -19001:
                    store.save(context);
                    callback.callback(2, t);
                    break;
                    
                case 0:
                    // The store is cleared before saving, so after a successful submit the saved
                    // state holds no entries.
                    store.clear();
                    store.save(context);
                    callback.callback(0, t);
                    break;
                    
                default:
                    callback.callback(1, t);
                }
            }
        };
        
        ServiceClient.getInstance().submitScores(cacheList, context, callerCallback);
    }

    /**
     * Wraps the single unlock into a one-element list for the batch API.
     */
    public void unlockAchievement(NdAchieveUnlockInfo achievementUnlockInfo, Context context,
            NdCallbackListener callback)
    {
        List<NdAchieveUnlockInfo> infoList = new ArrayList<NdAchieveUnlockInfo>();
        infoList.add(achievementUnlockInfo);
        ServiceClient.getInstance().unlockAchievements(infoList, context, callback);
    }
    
    /**
     * Returns -11 when not logged in. A null typeId opens the rank overview for the app; otherwise
     * it opens that leaderboard for the logged-in user.
     */
    public int openRanking(Context context, String typeId, int leader) {
        if (!isLogined())
            return -11;

        if (typeId == null) {
            RankContent.launch(context, getUserId(), getAppId());
        } else {
            LeaderboardSwitcherView.launchLeaderboard(context, typeId, getUserId());
        }
        
        return 0;
    }

    /**
     * Always opens the logged-in user's achievements, using the id from getUserId.
     */
    public int openAppAchievements(Context context, int userId) {
        if (!isLogined())
            return -11;

        AppAchieveContent.launch(context, getUserId(), getAppId());
        return 0;
    }

    public int queryRanks(Context context,
            NdCallbackListener<NdPageList<NdRankInfo>> callback) {
        if (!isLogined())
            return -11;

        ServiceClient.getInstance().queryRanks(getAppId(), context, callback);
        return 0;
    }

    /**
     * ServiceClient takes the arguments in a different order: pagination, categoryId, userId,
     * order, startPos. Keep that mapping when editing.
     */
    public int queryLeaderboard(Context context,
            String userId,
            String categoryId,
            int startPos,
            int order,
            NdPagination pagination,
            NdCallbackListener<NdRankPageList<NdUserRankInfo>> callback){
        if (!isLogined())
            return -11;
        
        ServiceClient.getInstance().queryLeaderboard(
                pagination, 
                categoryId, 
                userId, 
                order,
                startPos,     
                context, 
                callback);
        
        return 0;
    }

    public boolean loadCustomIcon(final String id, final String layout, final int iconSize, final Context context, NdCallbackListener<NdIcon> callback) {
        return ServiceClient.getInstance().loadCustomIcon(id, layout, iconSize, context, callback);
    }

    public boolean loadIconWithoutSize(final String id, final String checkSum, final Context context, NdCallbackListener<NdIcon> callback) {
        return ServiceClient.getInstance().loadIconWithoutSize(id, checkSum, context, callback);
    }

    public boolean loadIconByType(final String id, final String checkSum, final int iconType, final Context context, NdCallbackListener<NdIcon> callback) {
        return ServiceClient.getInstance().loadIconByType(id, checkSum, iconType, context, callback);
    }

    public int queryAppAchievements(Context ctx, String userId,
            final NdPagination pagination,
            final NdCallbackListener<NdPageList<NdAppAchieveInfo>> callback) {
        if (!isLogined())
            return -11;
        
        ServiceClient.getInstance().queryAppAchievements(pagination, getAppId(), userId, ctx, callback);
        return 0;
    }
    
    /**
     * Has no login check; the forum opens for the configured app id.
     */
    public int openForum(Context context, int userId) {
        ForumActivity.openWithAppId(context, getAppId());
        
        return 0;
    }

    /**
     * A null or whitespace-only url gives -5.
     */
    public int openForumWithUrl(Context context, String url) {
        if (url == null || url.trim().equals("".trim())) {
            return -5;
        }
        
        ForumActivity.openWithUrl(context, url);
        return 0;
    }

    /**
     * Order states 3, 11 and 21 map to true and any other state to false. A failed query passes
     * its status through with false.
     */
    public void checkOrderStatus(String orderNo,
            final Context context, final NdCallbackListener<Boolean> callback) {
        NdCallbackListener<Integer> callerCallback = new NdCallbackListener<Integer>() {

            @Override
            public void callback(int status, Integer t) {
                if (status == 0) {
                    switch (t) {
                    case 3:
                    case 11:
                    case 21:
                        callback.callback(status, true);
                        break;
                        
                    default:
                        callback.callback(status, false);
                        break;
                    }
                }
                else {
                    callback.callback(status, false);
                }
            }
        };
        
        ServiceClient.getInstance().queryOrderStatus(orderNo, context, callerCallback);
    }

    /**
     * Always calls back exactly once with a result that carries the order serial. On success the
     * TagItem fields fill the result: weight (truncated to int) becomes the count, display text
     * the goods id, tag the name and extra the description. cmdId 3, 11 or 21 marks success;
     * failure gives success false.
     */
    public void queryPayResult(final String orderNo, final Context context,
            final NdCallbackListener<NdPayResultInfo> callback) {
        NdCallbackListener<TagItem> tagItemCallback = new NdCallbackListener<TagItem>() {
            @Override
            public void callback(int errCode, TagItem t) {
                NdPayResultInfo payResultInfo = new NdPayResultInfo();
                
                payResultInfo.setOrderSerial(orderNo);
                
                if (errCode == 0 && t != null) {
                    payResultInfo.setGoodsCount((int) t.getWeight());
                    payResultInfo.setGoodsId(t.getDisplayText());
                    payResultInfo.setGoodsName(t.getTag());
                    payResultInfo.setPayDescription(t.getExtra());
                    switch (t.getCmdId()) {
                        case 3:
                        case 11:
                        case 21:
                            payResultInfo.setSuccess(true);
                            callback.callback(errCode, payResultInfo);
                            break;
                            
                        default:
                            payResultInfo.setSuccess(false);
                            callback.callback(errCode, payResultInfo);
                            break;
                    }
                }
                else {
                    payResultInfo.setSuccess(false);
                    callback.callback(errCode, payResultInfo);
                }
            }
            
        };
        
        ServiceClient.getInstance().queryPayResult(orderNo, context, tagItemCallback);        
    }

    public void queryUserInfo(String userId, int queryMask, Context context,
            NdCallbackListener<NdUserInfo> callback) {
        ServiceClient.getInstance().queryUserInfo(userId, queryMask, context, callback);
    }

    /**
     * The bitmap is encoded to PNG in memory, where the quality value has no effect because PNG is
     * lossless. A null bitmap sends a null byte array.
     */
    public void sharePhoto(Context context, String msgText, Bitmap bitmap) {
        // 将bitmap变成byte[]
        byte[] byteArray = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
            byteArray = baos.toByteArray();  
        }
        SharePublishView.sendPhotoShare(msgText, byteArray, context);
    }

    /**
     * Reports a balance only for the CUSTOM currency type. Other types give -24001 with null, and
     * a failed query passes its code with null.
     */
    public void queryBalance(
            final Context context,
            final NdCallbackListener<Double> callback) {
        NdCallbackListener<NdVirtualCurrencyBalance> balanceCallback = new NdCallbackListener<NdVirtualCurrencyBalance>() {
            public void callback(final int errCode, NdVirtualCurrencyBalance t) {
                if (errCode == 0 && t != null)
                {
                    if (t.getCurrency().getType() == NdVirtualCurrency.NdVirtualCurrencyType.CUSTOM)
                    {
                        callback.callback(errCode, t.getBalance());
                    }
                    else {
                        callback.callback(-24001, null);
                    }
                }
                else {
                    callback.callback(errCode, null);
                }
            }
            
        };
        
        ServiceClient.getInstance().queryVirtualBalance(context, balanceCallback);        
    }

    public void queryCategories(int type,
            Context context, NdCallbackListener<List<NdCateInfo>> callback) {
        ServiceClient.getInstance().queryCategories(type, context, callback);
    }

    public void setPayChannel(int channel) {
        ServiceClient.getInstance().setPayChannel(channel);
    }

    public void queryPurchasedProducts(int type, NdPagination pagination,
            Context context, NdCallbackListener<NdPageList<NdPurchasedProductInfo>> callback) {
        ServiceClient.getInstance().queryPurchasedProducts(type, pagination, context, callback);
    }

    public void useProduct(int type, String productId, int count,
            String extendInfo, Context context, NdCallbackListener<NdProductUseResult> callback) {
        ServiceClient.getInstance().useProduct(type, productId, count, extendInfo, context, callback);
    }

    public boolean loadIconFromServer(final String oid, final String fileName, final int size, Context context,
            NdCallbackListener<NdIcon> callback) {
        return ServiceClient.getInstance().loadIconFromServer(oid, fileName, size, context, callback);
    }

    public void queryProductOwnership(int productId, String productName,
            Context context,
            NdCallbackListener<NdProductOwnershipInfo> callback) {
        ServiceClient.getInstance().queryProductOwnership(productId, productName, context, callback);
    }

    /**
     * Queries the virtual balance and caches the currency config and balance in SessionState2. It
     * then pays directly for the CUSTOM currency type and through a product purchase for any other
     * type. A failed query reports -24001, with the query code as the toast argument under the
     * internal-listener flag.
     */
    public void payVirtual(final int pendingIndex, final NdBaseProductInfo productInfo, final int quantity,
            final Context context,
            final NdCallbackListener<NdVirtualPayResult> callback) {
        final NdCallbackListener<NdVirtualCurrencyBalance> callbackListener = new NdCallbackListener<NdVirtualCurrencyBalance>() {
            public void callback(final int errCode, NdVirtualCurrencyBalance t) {
                // A destroyed callback stops the flow before anything is cached or paid.
                if (callback != null && callback.isDestroy()) {
                    return;
                }
                
                if (errCode == 0 && t != null)
                {
                    SessionState2 cache = SessionState2.getInstance();
                    
                    cache.setCurrencyConfig(ServiceClient.getInstance().getCurrencyConfig());
                    cache.setVirtualBalance(t);

                    if (t.getCurrency().getType() == NdVirtualCurrency.NdVirtualCurrencyType.CUSTOM)
                    {
                        payCustomCurrency(pendingIndex, productInfo, quantity, context, callback);
                    }
                    else {
                        payWithGoods(pendingIndex, productInfo, quantity, context, callback);
                    }
                }
                else {
                    notifyPayResult(context, callback, -24001, null, errCode, true);
                }
            }
            
        };
        
        ServiceClient.getInstance().queryVirtualBalance(context, callbackListener);
    }

    /**
     * Pays on the server by product id, quantity and description. Success shows the success string
     * and reports the server's code. Server error 11 opens a recharge prompt. Any other failure
     * reports -18003, showing the server's own description when present and the generic failure
     * string otherwise.
     */
    private void payCustomCurrency(final int pendingIndex, final NdBaseProductInfo productInfo, final int quantity,
            final Context context,
            final NdCallbackListener<NdVirtualPayResult> callback)
    {
        final NdCallbackListener<NdVirtualPayResult> callbackListener = new NdCallbackListener<NdVirtualPayResult>() {
            public void callback(int errCode, final NdVirtualPayResult t) {
                if (errCode == 0 
                        && t != null && t.getErrorCode() == 0 ) {
                    // Pay success
                    notifyPayResult(context, callback, errCode, t, AppResources.StringIds.virtualPaySuccess, false);
                }
                else {
                    // The destroyed check only guards the failure paths; on success
                    // notifyPayResult still shows its toast and skips the callback itself.
                    if (callback != null && callback.isDestroy()) {
                        return;
                    }

                    if (errCode == 0 && t != null
                           && t.getErrorCode() == 11)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(AppResources.StringIds.lackBalanceTitle);
                        builder.setMessage(AppResources.StringIds.lackBalanceMessage);
                        builder.setPositiveButton(AppResources.StringIds.rechargeNow, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Recharging registers the callback in VirtualPayState and records
                                // (2, -24003). With a non-negative pendingIndex it stores a
                                // pending pay with no buy info and returns to category 1121 in the
                                // existing stack; otherwise it opens view 1121 fresh.
                                VirtualPayState.setCallback(callback);
                                VirtualPayState.addPending(
                                    2,
                                    -24003);

                                if (pendingIndex >= 0)
                                {
                                    PayAfterRechargeState.setPendingPay(pendingIndex, null);
                                    if (ActivityRouter.getIntent2() != null) {
                                        ActivityRouter.getIntent2().removeExtra("SNSBalanceNoEnoughView_payAfterRecharge");
                                    }
                                    ActivityRouter.popCategory(
                                        1121, null
                                    );
                                }
                                else {
                                    ActivityRouter.startViewWithCallback(context, -1
                                            , 1121, null);
                                }
                            }
                        });
                        builder.setNegativeButton(AppResources.StringIds.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Declining and backing out of the recharge prompt both report
                                // -18004 with the server result.
                                notifyPayResult(context, callback, -18004, t, 0, false);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface arg0) {
                                notifyPayResult(context, callback, -18004, t, 0, false);
                            }
                        });
                        Dialog dialog = builder.show();
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    else {
                        if (t != null && !TextUtils.isEmpty(t.getErrDesc())) {
                            ToastHelper.showToast(context, t.getErrDesc());
                            notifyPayResult(context, callback, -18003, t, 0, false);
                        }
                        else {
                            notifyPayResult(context, callback, -18003, t, AppResources.StringIds.virtualPayFailed, false);
                        }
                    }
                }
            }
            
        };
        
        ServiceClient.getInstance().payVirtual(productInfo.getProductId(), quantity, productInfo.getDesc(), context, callbackListener);        
    }

    /**
     * Purchase-based payment is the only behaviour for non-CUSTOM currencies.
     */
    private void payWithGoods(int pendingIndex, NdBaseProductInfo productInfo, int quantity,
            Context context,
            NdCallbackListener<NdVirtualPayResult> callback)
    {
        payByPurchase(pendingIndex, productInfo, quantity, context, callback);
    }

    /**
     * Runs two async steps: fetch product info, then request a purchase. When both succeed and the
     * purchase is allowed, it builds an NdBuyInfo from the server prices and order serial and
     * opens view 1302 (enough balance) or 1114 (shortfall). Any failure reports -24002.
     */
    private void payByPurchase(final int pendingIndex, final NdBaseProductInfo productInfo,
            final int quantity,
            final Context context,
            final NdCallbackListener<NdVirtualPayResult> callback)
    {
        NdCallbackListener<NdProductInfo> productCallback = new NdCallbackListener<NdProductInfo>() {

            public void callback(int errCode, final NdProductInfo info)
            {
                if (callback != null && callback.isDestroy()) {
                    return;
                }
                
                if (errCode == 0 && info != null) {
                    NdCallbackListener<NdReqPurchaseResultInfo> reqPurchaseResultListener =
                            new NdCallbackListener<NdReqPurchaseResultInfo>()
                    {
                        @Override
                        public void callback(final int errCode, NdReqPurchaseResultInfo t)
                        {
                            if (errCode == 0 && t!=null &&
                                t.getErrCode() == 0 && t.isCanBuy())
                            {
                                NdBuyInfo buyInfo = new NdBuyInfo();
                                buyInfo.setCount(quantity);
                                buyInfo.setPayDescription(info.getDesc());
                                buyInfo.setProductId(productInfo.getProductId());
                                buyInfo.setProductName(info.getProductName());
                                buyInfo.setProductOrginalPrice(info.getOrignPrice());
                                buyInfo.setProductPrice(info.getSalePrice());
                                buyInfo.setSerial(t.getOrderSerial());
                                
                                // Compares against the balance that payVirtual cached just before.
                                // For example, sale price 3 with quantity 4 costs 12; against a
                                // balance of 10 that is a shortfall, so the flow goes to view 1114
                                // with pending index -3.
                                boolean enoughtBalance =
                                    buyInfo.getProductPrice() * quantity <=
                                        SessionState2.getInstance().getVirtualBalance().getBalance();
                                int startIndex = -1;
                                if (enoughtBalance) {
                                    startIndex = 1302;
                                }
                                else {
                                    PayAfterRechargeState.setPendingIndex(-3);
                                    startIndex = 1114;
                                }

                                // The callback and the pending entry (2, -18004) are registered
                                // before the view opens, so whatever view closes the payment can
                                // report back.
                                VirtualPayState.setCallback(callback);
                                VirtualPayState.addPending(
                                    2,
                                    -18004);
                                // A non-negative pendingIndex means a payment screen is already
                                // stacked, so the buy info is stored for it and the router pops
                                // back to the chosen category instead of starting a new activity.
                                if (pendingIndex >= 0)
                                {
                                    PayAfterRechargeState.setPendingPay(pendingIndex, buyInfo);
                                    ActivityRouter.popCategory(startIndex, null);
                                }
                                else {
                                    Intent intent = new Intent(context.getApplicationContext(),  SNSControlCenterActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("productInfo", buyInfo);
                                    intent.putExtra("nd_cooOrderSerial", buyInfo.getSerial());
                                    intent.putExtra("SNSBalanceNoEnoughView_payAfterRecharge", true);
                                    ActivityRouter.startView(context, intent, -1, startIndex);
                                }
                            }
                            else {
                                // A server description, when present, is shown as its own toast
                                // and resId 0 suppresses a second one; otherwise the generic
                                // create-order-failed string is shown.
                                if (t != null && !TextUtils.isEmpty(t.getErrDesc())) {
                                        ToastHelper.showToast(context, t.getErrDesc());
                                    
                                        notifyPayResult(context, callback,
                                                -24002, null, 0, false);
                                }
                                else {
                                    notifyPayResult(context, callback,
                                        -24002, null, AppResources.StringIds.createOrderFailed, false);
                                }
                            }
                        }
                    
                    };
                    
                    ServiceClient.getInstance().requestPurchase(ServiceClient.getInstance().getAppId(),
                        productInfo.getProductId(), quantity, null,
                        context, reqPurchaseResultListener);
                }
                else
                {
                    notifyPayResult(context, callback,
                        -24002, null, AppResources.StringIds.createOrderFailed, false);
                }
            }
        };
        
        ServiceClient.getInstance().queryProductInfo(context,
            productInfo.getProductId(), productCallback);
    }

    public void queryProducts(int type, String cateId,
            int platForm, int sort, NdPagination pagination,
            Context context, NdCallbackListener<NdPageList<NdProductInfo>> callback) {
        ServiceClient.getInstance().queryProducts(type, cateId, platForm, sort, pagination, context, callback);
    }

    public void fetchString(final int index, final Context context,
            final NdCallbackListener<String> callback) {
        
        ServiceClient.getInstance().fetchString(index, context, callback);
    }

    /**
     * Always initialises ServerConfigCache. When debug URLs are allowed and storage is mounted, it
     * reads debugUrl.xml from the root of external storage. Tag names match ignoring case, and
     * three tags set ConfigConstants fields. Parse errors are printed, and values read before an
     * error stay set.
     */
    private void loadDebugConfig(Context context) {
        ServerConfigCache.getInstance();
        ServerConfigCache.init(context);
        if (ServiceClient.getInstance().isDebugUrlDisabled()) {
            return;
        }
        
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return;
        }
        
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        if (storagePath == null || storagePath.equals("")) {
            // Falls back to "/sdcard" when the storage path is null or empty.
            storagePath = "/sdcard";
        }

        StringBuilder path = new StringBuilder(storagePath);
        path.append(File.separator);
        path.append("debugUrl.xml");
        File file = new File(path.toString());
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                XmlPullParser parser = Xml.newPullParser(); 
                parser.setInput(fis, "UTF-8");

                // nextText reads the element's text and moves to its end tag, so the next loop
                // step continues after that element.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equalsIgnoreCase("ActAppCenterUrl")) {
                                ConfigConstants.encodedValue = parser.nextText();
                            } else if (parser.getName().equalsIgnoreCase("ActSecretSetUrl")) {
                                ConfigConstants.loginUrl = parser.nextText();
                            } else if (parser.getName().equalsIgnoreCase("ActSecretFindUrl")) {
                                ConfigConstants.passwordFinderUrl = parser.nextText();
                            }
                            break;

                        default:
                            break;
                    }
                }
                // Reached only after the whole document parsed without an exception, so a partial
                // read never sets the loaded flag.
                ServerConfigCache.getInstance();
                ServerConfigCache.setDebugUrlLoaded(true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
    }

    public void openGoodsList(int category, String cateId, int platForm,
            int sort, Context context) {
        GoodsListView.launchGoodsListIn(context, category, cateId, platForm, sort);
    }
    
    // 本地文件有关
    public static boolean isExternalStorageMounted() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return false;
        }
        return true;
    }

    /**
     * A cached file counts only when storage is mounted and the path is an existing regular file
     * with length above 0; an empty file is treated as missing.
     */
    private static boolean isCachedFileValid(String path) {
        if (!isExternalStorageMounted()) {
            return false;
        }
        
        File file = new File(path);
        if (file.exists()) {
            if (file.isFile() && file.length() > 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Builds id_size_checksum. For example, id "123", size 2 and checksum "abc" give "123_2_abc".
     */
    private static String buildIconFileName(String id, int size, String checksum) {
        StringBuilder filename = new StringBuilder();
        filename.append(id);
        filename.append('_');
        filename.append(size);
        filename.append('_');
        filename.append(checksum);
        return filename.toString();
    }

    /**
     * Returns the path only when a valid file is already present; it never downloads or writes.
     */
    public static String getCachedIconPath(String id, int size, String checksum) {
        String filepath = buildIconPath(id, size, checksum);

        if (isCachedFileValid(filepath))
        {
            return filepath;
        }
        return null;
    }
    
    private static String buildIconPath(String id, int size, String checksum) {
        String filename = buildIconFileName(id, size, checksum);
        return getIconFilePath(filename);
    }
    
    /**
     * Places the file under ndcommplatform/icon/portrait in external storage. If
     * getExternalStorageDirectory throws, the "/sdcard" fallback inside the try is skipped,
     * sdcardPath stays null, and it is appended as the text "null".
     */
    private static String getIconFilePath(String filename) {
        StringBuilder path = new StringBuilder(100);
        String sdcardPath = null;
        try
        {
			sdcardPath = Environment.getExternalStorageDirectory().getPath();
		
            if (null == sdcardPath || sdcardPath.equals(""))
            {
                sdcardPath = "/sdcard";
            }
		}
		catch(Exception ex)
        {
			
		}
        String portraitDir = "ndcommplatform/icon/portrait";
        path.append(sdcardPath);
        path.append(File.separator);
        path.append(portraitDir);
        path.append(File.separator);
        path.append(filename);
        
        return path.toString();
    }
    
    /**
     * Default keys follow the same id_size_checksum layout as buildIconFileName, with size 1 for
     * small and 2 for large, so they share the portrait directory.
     */
    private static String getDefaultSmallIconKey() {
        return "eeeeeeee_1_ffffffffffffffffffffffffffffffff";
    }
    
    private static String getDefaultLargeIconKey() {
        return "eeeeeeee_2_ffffffffffffffffffffffffffffffff";
    }
    
    /**
     * Returns the default icon file path. An existing non-empty file is reused. Otherwise it
     * decodes the bundled portrait (small for dimension 1 or less, large otherwise) and writes it
     * as PNG to that path. It returns null when saving fails, including when storage is unmounted.
     */
    public static String getDefaultIconPath(Context context, int dimension) {
        Bitmap bitmap = null;
        String defaultIconKey = null;
        if (dimension <= 1) {
            defaultIconKey = getDefaultSmallIconKey();
        }
        else {
            defaultIconKey = getDefaultLargeIconKey();
        }
        
        String path = getIconFilePath(defaultIconKey);
        File file = new File(path);
        if (file.exists() && file.isFile() && file.length() > 0) {
            return path; 
        }
        else {
            bitmap = null;
        }
        
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the resource's own pixel size instead of scaling it to the
            // screen density, so the cached file has the same size on every device.
            options.inScaled = false;
            if (dimension <= 1) {
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        AppResources.DrawableIds.defaultPortraitSmall, options);
            }
            else {
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        AppResources.DrawableIds.defaultPortraitLarge, options);
            }
        }

        boolean saved = saveBitmapToFile(path, bitmap);
        if (saved) {
            return path;
        }
   
        return null;
    }
    
    /**
     * Returns false for an empty or null path, a null bitmap, unmounted storage or any exception.
     * Otherwise it compresses to PNG in memory, replaces any existing file, creates the parent
     * directories and writes the bytes.
     */
    private static boolean saveBitmapToFile(String path, Bitmap bitmap) {
        if (null == path || 0 == path.length() || null == bitmap) {
            return false;
        }

        if (!isExternalStorageMounted()) {
            return false;
        }
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
            FileOutputStream out = null;
            
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            file.createNewFile();
            
            out = new FileOutputStream(file);
            out.write(baos.toByteArray());
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A resId above 0 shows a toast first: showErrorToast with the listener when the internal flag
     * is set, and a plain resource toast otherwise. resId 0 shows nothing. The callback runs only
     * when the listener is non-null and not destroyed.
     */
    private static void notifyPayResult(Context context, NdCallbackListener<NdVirtualPayResult> listener, int resultCode, NdVirtualPayResult t, int resId, boolean internalListener) {
        if (resId > 0) {
            if (internalListener) {
                ToastHelper.showErrorToast(listener, context, resId);
            } else {
                ToastHelper.showToastByResId(context, resId);
            }
        }
        if (listener != null && !listener.isDestroy()) {
            listener.callback(resultCode, t);
        }
    }

    public void queryPendingOrders(Context context,
            NdCallbackListener callback) {
        ServiceClient.getInstance().queryPendingOrders(context, callback);
    }

    /**
     * Status 0 records the returned phone number in BindPhoneManager. The callback gets isBound
     * when a status object came back and null otherwise, always with the original status.
     */
    public void checkBindPhone(Context context,
            final NdCallbackListener<Boolean> callback) {
        NdCallbackListener<BindPhoneStatus> getAsdListener = new NdCallbackListener<BindPhoneStatus>() {

            @Override
            public void callback(int status, BindPhoneStatus t) {
                if (status == 0) {
                    BindPhoneManager.setCurrentPhone(t.getPhoneNumber());
                }
                
                if (callback != null && t != null) {
                    callback.callback(status, t.isBound());
                }
                else if (callback != null) {
                    callback.callback(status, null);
                }
            }
        };
        
        ServiceClient.getInstance().queryBindPhoneStatus(context, getAsdListener);
    }

    public void sendChannel(Context context, NdCallbackListener callback) {
        new ChannelInfoRequest().request(context, callback);
    }

    /**
     * The server sends the phone an SMS (its text comes back as the result text); the device then
     * waits for it, and when it arrives the bind completes (ND2BindPhoneBroadReceiver). The
     * callback hears the code sent, or the bind's result (-2 when no SMS came in time).
     */
    public void sendBindSmsCode(String phoneNumber, final Context context, final NdCallbackListener callback) {
        ServiceClient.getInstance().requestVerifyCode(phoneNumber, context, new NdCallbackListener() {
            @Override
            public void callback(int status, Object t) {
                // On success only the SMS receiver is registered, and the caller is answered later
                // through it. On failure the inner result is copied to the caller before calling
                // back with the request status.
                if (status == 0 && callback != null) {
                    context.registerReceiver(new ND2BindPhoneBroadReceiver(getResult(), callback, context),
                            new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
                } else if (callback != null) {
                    callback.setResult(getResult());
                    callback.callback(status, t);
                }
            }
        });
    }

    /**
     * Copies the inner listener's result to the caller, then passes the server error message, or
     * null when no result object came back; destroyed callbacks are skipped.
     */
    public void bindPhoneNumber(String smsCode, String phoneNumber, Context context,
            final NdCallbackListener<String> callback) {
        NdCallbackListener<OperationResult> bindCallback = new NdCallbackListener<OperationResult>() {

            @Override
            public void callback(int status, OperationResult t) {
                if (callback != null && !callback.isDestroy()) {
                    callback.setResult(getResult());
                    callback.callback(status, t == null ? null : t.getErrorMessage());
                }
            }
        };
        ServiceClient.getInstance().bindPhone(smsCode, phoneNumber, context, bindCallback);
    }

    /**
     * Returns -1 while a bind is already pending. bindType 1 opens number entry preset with
     * loginName; any other type opens the phone check.
     */
    public int openBindPhone(int bindType, String loginName, Context context) {
        if (BindPhoneManager.isBindingPending()) {
            return -1;
        }
        if (bindType == 1) {
            BindPhoneInputContent.openBindPhoneWithNumber(context, loginName);
        } else {
            PhoneCheckContent.openPhoneCheck(context, loginName);
        }
        return 0;
    }

    public void queryNotice(String gameId, Context context, NdCallbackListener callback) {
    	ServiceClient.getInstance().queryNotice(gameId, context, callback);
    }
    
    /**
     * The callback gets the token or null with the original status; it is called unconditionally,
     * so it must not be null.
     */
    public void queryThirdPartyToken(String userId, String target, Context context,
            final NdCallbackListener<String> callback) {
        NdCallbackListener<TokenResult> callerCallback = new NdCallbackListener<TokenResult>() {

            @Override
            public void callback(int status, TokenResult t) {
                callback.callback(status, t == null ? null : t.getToken());
            }
            
        };
        ServiceClient.getInstance().queryThirdPartyToken(userId, target, context, callerCallback);
    }

    /**
     * Works only in GuestLogin status and returns -1 otherwise. It records -12 under key 1 before
     * showing the register tips, in the same way the login screens are prepared.
     */
    public int bindGuestAccount(Context context, String phoneNumber, NdMiscCallbackListener.OnLoginProcessListener listener) {
        if (getLoginStatus() != NdLoginStatus.GuestLogin) {
            return -1;
        }
        
        if (listener != null)
        {
            NdMiscCallbackListener.setOnLoginProcessListener(listener);
        }
        
        VirtualPayState.addPending(1,
            -12);

        RegisterContent2.showTips(context, phoneNumber, false);
        return 0;
    }

    public NdLoginStatus getLoginStatus() {
        return ServiceClient.getInstance().getLoginStatus();
    }

    /**
     * A stored guest file takes priority: the app key is checked, then the guest login is
     * restored. Without one, auto-login is tried when the config enables it. Otherwise loginFlow
     * runs the full sequence.
     */
    public void autoLogin(Context context, boolean isNewInterface,
            NdMiscCallbackListener.OnLoginProcessListener listener) {
        if (listener != null)
        {
            NdMiscCallbackListener.setOnLoginProcessListener(listener);
        }
        SessionState2.getInstance().reset();
        
        if (GuestUinFile.hasGuestUin(context))
        {
            NdCallbackListener<Integer> innerCallback = new NdCallbackListener<Integer>() {

                @Override
                public void callback(int status, Integer t) {
                    if (status == 0) {
                        // The value from GuestUinFile.readStoredVersion is passed as the user id
                        // for the guest login.
                        restoreGuestLogin(GuestUinFile.readStoredVersion(context),
                            context, isNewInterface);
                    }
                    else {
                        NdMiscCallbackListener.finishLoginProcess(context, status);
                    }
                }
                
            };
            
            ServiceClient.getInstance().checkAppKey(context, innerCallback);
        }
        else {
            NdLoginConfig loginConfig = ServiceClient.getInstance().getLoginConfig(context);
            if (loginConfig != null && loginConfig.isAutoLogin()) {
                if (tryAutoLogin(context, isNewInterface, listener)) return;
            }
            
            loginFlow(context, isNewInterface);
        }
    }

    /**
     * Discards the pending key 1 first. Success rewrites the guest file and finishes with 0.
     * Failure records -12 again, deletes the guest file and opens the login screen, so the next
     * autoLogin call no longer takes the guest path.
     */
    private void restoreGuestLogin(int userId, final Context context, final boolean isNewInterface) {
        NdCallbackListener<Integer> innerCallback = new NdCallbackListener<Integer>() {

            @Override
            public void callback(int status, Integer t) {
                VirtualPayState.discardPending(1);
                
                if (status == 0) {
                    GuestUinFile.writeGuestFile(context);
                    NdMiscCallbackListener.finishLoginProcess(context, 0);
                }
                else {
                    VirtualPayState.addPending(1,
                        -12);
                    GuestUinFile.deleteGuestFile(context);
                    ActivityRouter.startLoginActivity(context, isNewInterface, "");
                }
            }
            
        };
        
        ServiceClient.getInstance().guestLogin(userId, context, innerCallback);
    }

    /**
     * Handles outcomes the same way as login's callback, but reopens the login screen with
     * isNewInterface and an empty account. It returns whether ServiceClient took over the
     * auto-login.
     */
    private boolean tryAutoLogin(final Context context, final boolean isNewInterface, NdMiscCallbackListener.OnLoginProcessListener listener) {
        NdCallbackListener<Integer> callerCallback = new NdCallbackListener<Integer>() {
            @Override
            public void callback(int status, Integer t) {
                if(status==0){
                    
                    VirtualPayState.addPending(1, 0);
                    
                    BindPhoneManager.bindPhone(context,
                        new BindPhoneManager.FinishCallback() {
                            @Override public void onFinish() {
                                ToastHelper.showWelcomeOrLogin(context);
                                startMessageService();
                                VirtualPayState.discardPending(1);
                                NdMiscCallbackListener.finishLoginProcess(context, status);
                            }
                        });
                    
                } else if (status == -104
                    || status == -114)
                {
                    ServiceClient.getInstance().resetAccount(context, true);
                    VirtualPayState.reset();
                    ServiceClient.getInstance().clearLoginState();
                    VirtualPayState.addPending(1
                        , -12);

                    ActivityRouter.startLoginActivity(context, isNewInterface, "");
                }
                else {
                    NdMiscCallbackListener.finishLoginProcess(context, status);
                }
            }
        };
        if (ServiceClient.getInstance().autoLogin(context, callerCallback, listener)) {
            return true;
        }
        return false;
    }

    /**
     * Records -12 under key 1 before any async step. It then checks the app key and loads the
     * saved accounts. A non-empty list opens the login screen, an empty list falls back to a guest
     * login with the stored value, and any error finishes the login process with its status.
     */
    private void loginFlow(final Context context, final boolean isNewInterface) {
        VirtualPayState.reset();
        ServiceClient.getInstance().clearLoginState();
        VirtualPayState.addPending(1,
            -12);
        
        NdCallbackListener<Integer> appkeyListener = new NdCallbackListener<Integer>() {

            @Override
            public void callback(int status, Integer t) {
                if (status == 0) {
                    NdCallbackListener<ArrayList<String>> loadCallback = new NdCallbackListener<ArrayList<String>>() {

                        @Override
                        public void callback(int status, ArrayList<String> t) {
                            if (status == 0)
                            {
                                if (t != null && t.size() > 0)
                                {
                                    ActivityRouter.startLoginActivity(context, isNewInterface, "");
                                }
                                else {
                                    restoreGuestLogin(GuestUinFile.readStoredVersion(context), context, isNewInterface);
                                }
                            }
                            else {
                                NdMiscCallbackListener.finishLoginProcess(context, status);
                            }
                        }
                    };
                    ServiceClient.getInstance().loadAccountList(context, loadCallback);
                }
                else {
                    NdMiscCallbackListener.finishLoginProcess(context, status);
                }
            }
            
        };
        
        ServiceClient.getInstance().checkAppKey(context, appkeyListener);
    }

    /**
     * Logout with type 1 also wipes the stored account. Passing an empty account to login means
     * login still considers auto-login before showing the login screen.
     */
    public void switchAccount(Context context, NdMiscCallbackListener.OnLoginProcessListener listener) {
        logout(1, context);
        ServiceClient.getInstance().prepareSwitchAccount(context);
        login(context, false, "", listener);
    }

    public void setSwitchAccountListener(NdMiscCallbackListener.OnSwitchAccountListener listener) {
        NdMiscCallbackListener.setOnSwitchAccountListener(listener);
    }

    public void setAutoLoginEnabled(boolean enabled) {
        ServiceClient.getInstance().setAutoLogin(enabled);
    }

    public boolean isGuestAccount() {
        return ServiceClient.getInstance().isGuestAccount();
    }

    public void setSessionInvalidListener(NdMiscCallbackListener.OnSessionInvalidListener listener) {
        // Writes the static listener field directly, unlike the other listener setters, which go
        // through methods.
        NdMiscCallbackListener.mOnSessionInvalidListener = listener;
    }

    public void setShowPhoneBind(boolean isShow) {
        BindPhoneManager.setAutoNext(isShow);
    }

    public void setDebugMode(int mode) {
        // Any non-zero mode turns debug mode on.
        SessionState.debugMode = mode != 0;
    }

    public void setRestartWhenSwitchAccount(boolean restart) {
        restartWhenSwitchAccount = restart;
    }

    public boolean isRestartWhenSwitchAccount() {
        return restartWhenSwitchAccount;
    }

    public void setUserInfoChangeListener(NdMiscCallbackListener.OnUserInfoChangeListener listener) {
        NdMiscCallbackListener.setOnUserInfoChangeListener(listener);
    }

    /**
     * Returns -11 when not logged in. A null state or MORE opens account settings, and each other
     * listed value opens its own screen. Values not listed open nothing but still return 0.
     */
    public int openSettings(NdSetEnum state, Context context) {
        if (!isLogined()) {
            return -11;
        }

        if (state == null || state == NdSetEnum.MORE) {
            AccountSettingsContent.openAccountSettings(context);
        } else if (state == NdSetEnum.PASS_MANAGE) {
            ThirdPartyBindContent.openThirdPartyBind(context);
        } else if (state == NdSetEnum.RECHARGE) {
            PaymentWebView.openPayView(context);
        } else if (state == NdSetEnum.RECORDS) {
            ChoiceButtonsContent.launch(context);
        } else if (state == NdSetEnum.SET_PERMISSIONS) {
            PrivacySettingsPage.openPermissionSettings(context);
        } else if (state == NdSetEnum.SET_PERSON_INFO) {
            PersonalInfoContent.openPersonalInfo(context);
        } else if (state == NdSetEnum.RECHARGE_RECORDS) {
            MoreRechargesContent.launch(context);
        } else if (state == NdSetEnum.CONSUME_RECORDS) {
            PayRecordListView.openRecordList(context);
        }
        return 0;
    }

    /** Opens the promotion wall; messenger (may be null) is told when it closes. */
    public int openAppPromotion(Context context, Messenger messenger) {
        Intent intent = new Intent(context, SNSAppPromotionActivity.class);
        intent.putExtra(SNSAppPromotionActivity.EXTRA_MESSENGER, messenger);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return 0;
    }

    public void queryPromotions(Context context, int userId,
            NdCallbackListener<List<NdAppPromotion>> callback) {
        ServiceClient.getInstance().queryPromotions(context, userId, callback);
    }

    public void checkPromotion(Context context, int promotionId,
            NdCallbackListener<Boolean> callback) {
        ServiceClient.getInstance().checkPromotion(context, promotionId, callback);
    }

    public void queryPromotionAwards(Context context, int promotionId,
            NdCallbackListener<List<NdAppPromotionAward>> callback) {
        ServiceClient.getInstance().queryPromotionAwards(context, callback);
    }

    public void checkPromotionAward(Context context, int awardId,
            NdCallbackListener<Boolean> callback) {
        ServiceClient.getInstance().checkPromotionAward(context, callback);
    }

    public boolean loadIconCached(String id, String checkSum, int iconType,
            Context context, NdCallbackListener<NdIcon> callback) {
        return ServiceClient.getInstance().loadIconCached(id, checkSum, iconType, context, callback);
    }

    /**
     * Returns -11 when not logged in. The appId put into the parameters is the one from
     * ServiceClient.getAppId, and the panel opens as view 105 at index -1.
     */
    public int openPanelWithAppId(Context context, int appId) {
        if (!isLogined()) {
            return -11;
        }
        
        ContentParams params = new ContentParams(
            118);
        
        params.putExtra("appId",  Integer.valueOf(ServiceClient.getInstance().getAppId()));
        
        ActivityRouter.startViewWithCallback(context, -1,
                105, params);
        
        return 0;
    }

    /**
     * Packs the app id, login token, session key and login data into a Payload and returns
     * PayloadCodec's encoding. There is no login check, so the fields carry whatever ServiceClient
     * currently holds.
     */
    public byte[] buildSnapshot()
    {
        PayloadCodec.Payload payload = new PayloadCodec.Payload();
        payload.code = getAppId();
        payload.token = ServiceClient.getInstance().getLoginToken();
        payload.extra = getSessionKey();
        payload.body = ServiceClient.getInstance().getLoginData();
        byte[] snapshot = PayloadCodec.encode(payload);
        return snapshot;
    }

    public void queryFeedbackMenu(Context context,
                                                NdCallbackListener<FeedbackMenuList> callback) {
        ServiceClient.getInstance().queryFeedbackMenu(context, callback);
    }

    /**
     * Returns early without calling the listener when there is no network, when
     * OmissiveOrderLimiter refuses the call, or when there are no stored buy records. Otherwise it
     * queries the status of every stored order key and reports the buy infos whose status is 1.
     */
    public void recoverPendingOrders(final Context context,
                                                final NdCallbackListener<List<NdBuyInfo>> listener) {
        if (!DeviceUtils.ensureNetwork(context, true, context.getString(AppResources.StringIds.noNetworkTitle), context.getString(AppResources.StringIds.noNetworkMessage), context.getString(AppResources.StringIds.noNetworkSettings), 
                context.getString(AppResources.StringIds.cancel))) {
            Log2.logDebug("漏单处理：未连接网络");
            return;
        }

        if(!OmissiveOrderLimiter.allowOrder(context)) {
            Log2.logDebug("漏单处理：访问过于频繁");
            return;
        }

        final List<BuyRecord> buyRecords = PlatformCacheManager.getInstance(context).getBuyRecords();
        if (buyRecords == null || buyRecords.size() == 0) {
            Log2.logDebug("漏单处理：没有漏单信息");
            return;
        }

        // Maps each order key back to its stored record so the status reply can be matched. With
        // duplicate keys the later record wins in the map, while both keys go into the query
        // array.
        final Map<String, BuyRecord> keyToRecord = new HashMap<String, BuyRecord>();

        JSONArray orders = new JSONArray();
        if (buyRecords != null && buyRecords.size() > 0) {
            for (BuyRecord record : buyRecords) {
                orders.put(record.getKey());
                keyToRecord.put(record.getKey(), record);
            }
        }

        ServiceClient.getInstance().queryOrderStatuses(context, orders, new NdCallbackListener<List<OrderStatusInfo>>() {

            @Override
            public void callback(int status, List<OrderStatusInfo> t) {
                Log2.logDebug("漏单处理错误码: " + status);
                List<NdBuyInfo> buyinfos = new ArrayList<NdBuyInfo>();
                if(status == 0 && t != null && t.size() > 0)
                {
                    // States -2 and -1 only break out of the switch, so like state 1 they reach
                    // the delete below. State 1 also adds its buy info to the result. Any other
                    // state continues past the delete unless the record is old.
                    for(OrderStatusInfo info : t)
                    {
                        BuyRecord record = keyToRecord.get(info.getOrderNo());
                        Log2.logDebug("漏单订单号：" + info.getOrderNo() + "；处理结果: " + info.getStatus());
                        switch(info.getStatus())
                        {
                            case -2:
                            case -1:
                                break;
                            case 1:
                                if(record != null && record.getBuyInfo() != null)
                                    buyinfos.add(record.getBuyInfo());
                                break;
                            // 超过三天的订单不再处理
                            default:
                                if(record != null)
                                {
                                    long createTime = record.getTime();
                                    long current = System.currentTimeMillis();
                                    long diff = current - createTime;
                                    // 72 * 60 * 60 * 1000 is 259,200,000 ms. For example, a record
                                    // created 80 hours ago with an unfinished status is deleted,
                                    // while one created 10 hours ago is kept for a later retry.
                                    if(diff >= 72 * 60 * 60 * 1000L)
                                    {
                                        PlatformCacheManager.getInstance(context).deleteBuyRecord(info.getOrderNo());
                                    }
                                }
                                continue;
                        }
                        PlatformCacheManager.getInstance(context).deleteBuyRecord(info.getOrderNo());
                    }
                }
                // Always called after the query, with an empty list on failure, so the listener
                // must not be null.
                listener.callback(status, buyinfos);
            }
        });
    }

}
