/*
 * Hosts the platform panel screens. On creation it checks that the platform is initialised, builds
 * the panel and navigator, registers five content groups and opens the category and view named by
 * the launching intent. Key presses, activity results and configuration changes go to the
 * navigator's top content first. On finishing it tears down the panel, delivers pending login and
 * pay results and any user-info change count through NdMiscCallbackListener, and then signals the
 * platform background callback. ServiceClient state is saved and restored around the framework's
 * own state handling.
 */
package com.nd.commplatform.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.request.ConfigConstants;
import com.nd.commplatform.request.ContentNavigator;
import com.nd.commplatform.request.ContentParams;
import com.nd.commplatform.request.IntentHandler;
import com.nd.commplatform.request.ResourceIds;
import com.nd.commplatform.request.ServiceClient;
import com.nd.commplatform.request.ToastHelper;
import com.nd.commplatform.request.VirtualPayState;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdPlatformPanelHelper;

public class SNSControlCenterActivity extends Activity {
    protected NdPlatformPanelHelper panelHelper;
    protected ContentNavigator panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ControlCenter", "onCreate");
        super.onCreate(savedInstanceState);
        // A non-positive app id means the platform is not initialised. It is initialised with id 0
        // and this context, a toast is shown, and the activity closes before any panel exists,
        // leaving panel and panelHelper null.
        if (NdCommplatform.getInstance().getAppId() <= 0) {
            // 初始化
            NdAppInfo appInfo = new NdAppInfo();
            appInfo.setCtx(this);
            NdCommplatform.getInstance().initial(0, appInfo);
            ToastHelper.showToastByResId(this, ResourceIds.StringIds.notInitialized);
            this.finish();
            return;
        }

        panelHelper = new NdPlatformPanelHelper();
        panelHelper.initialize(this);
        applyOrientation();
        setContentView(panelHelper.getContentView());

        // The navigator becomes the router host before switchView below, so the first view has a
        // host to open in.
        panel = new ContentNavigator(this, panelHelper);
        ActivityRouter.setHost(panel);
        // Groups 0 to 4 are registered against 1 to 5, each one higher.
        panel.registerGroup(0, 1);
        panel.registerGroup(1, 2);
        panel.registerGroup(2, 3);
        panel.registerGroup(3, 4);
        panel.registerGroup(4, 5);

        // Both extras default to -1 when absent, and the same category drives the bottom bar and
        // the first view.
        int initCategory = getIntent().getIntExtra("intent_category", -1);
        int initViewId = getIntent().getIntExtra("intent_view", -1);
        panelHelper.refreshBottomBarSelection(initCategory);
        ActivityRouter.switchView(initCategory, initViewId, null);
    }

    /**
     * 强制关闭平台主界面
     */
    @Override
    public void finish() {
        // panelHelper is null when finish comes from the uninitialised path in onCreate, hence the
        // check.
        super.finish();
        Log.d("ControlCenter", "finish");
        if (null != panelHelper) {
            panelHelper.destroy();
            panelHelper = null;
        }

        handlePendingResults();

        // 用户信息有变化时回调通知外面
        if (0 != VirtualPayState.counter) {
            // The counter is read and reset to 0 before the callback, so each accumulated count is
            // reported once.
            int value = VirtualPayState.counter;
            VirtualPayState.counter = 0;
            NdMiscCallbackListener.onUserInfoChange(value);
        }

        if (null != ConfigConstants.platformBackground) {
            ConfigConstants.platformBackground.onPlatformBackground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // ServiceClient state is restored and the platform re-initialised before the framework
        // restores views. When no saved state comes back, the activity closes.
        ServiceClient.getInstance().restoreInstanceState(savedInstanceState);
        initCommplatform(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
        if (null == ServiceClient.getInstance().getSavedState()) {
            finish();
        }
    }

    private void initCommplatform(Bundle savedInstanceState) {
        NdAppInfo appInfo = new NdAppInfo();
        appInfo.setCtx(this);
        NdCommplatform.getInstance().initial(0, appInfo);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // ServiceClient writes its state into the same bundle before the framework adds its own.
        ServiceClient.getInstance().saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Results that arrive before the panel exists, or with no content on top, are dropped.
        if (null == panel) {
            return;
        }
        NdFrameInnerContent content = panel.getTopContent();
        if (null == content) {
            return;
        }

        content.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (null != panel) {
            NdFrameInnerContent content = panel.getTopContent();
            if (null != content) {
                // The top content gets the key first. An unhandled back key clears the router
                // history and is consumed, and other keys fall through to the framework.
                if (content.onKeyDown(keyCode, event)) {
                    return true;
                }
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // 返回键
                    ActivityRouter.clearHistory((ContentParams) null);
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 监听屏幕横竖切换
        super.onConfigurationChanged(newConfig);
        if (null != panel) {
            panel.onConfigurationChanged(newConfig);
        }
    }

    private void handlePendingResults() {
        // fireCallback runs first. Then each pending value is read before it is discarded, so the
        // callback still receives it.
        VirtualPayState.fireCallback();
        // 如果存在等待结束的操作，那么在Finish的时候，告诉外面操作的结果
        if (VirtualPayState.hasPending(1)) {
            int resultCode = VirtualPayState.getPendingValue(1);
            VirtualPayState.discardPending(1);
            // Finishing a login also drops pending entry 3.
            VirtualPayState.discardPending(3);
            NdMiscCallbackListener.finishLoginProcess(this, resultCode);
        }
        if (VirtualPayState.hasPending(2)) {
            int resultCode = VirtualPayState.getPendingValue(2);
            VirtualPayState.discardPending(2);
            NdMiscCallbackListener.finishPayProcess(resultCode);
        }
    }

    private void applyOrientation() {
        // -1 leaves the requested orientation unchanged.
        if (ConfigConstants.defaultState != -1) {
            setRequestedOrientation(ConfigConstants.defaultState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents delivered to this running activity are passed to IntentHandler along with
        // it.
        IntentHandler.forwardResult(this, intent);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This activity's navigator is made the router host again on every resume. The router
        // hears of the login state only when a user is logged in; a logged-out state is not
        // forwarded.
        ActivityRouter.setHost(panel);
        boolean currentState = ServiceClient.getInstance().isLoggedIn();
        if (currentState) {
            ActivityRouter.onLoginStateChanged(currentState);
        }
    }

}
