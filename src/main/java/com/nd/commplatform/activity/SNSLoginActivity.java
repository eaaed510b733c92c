/*
 * Standalone platform activity with the same setup as the control center: it checks
 * initialisation, builds the panel and navigator, registers five content groups and opens the
 * category and view from the intent. Keys, activity results and orientation changes go to the
 * navigator's top content, and an unhandled back key clears the router history. Finishing tears
 * down the panel, reports pending login and pay results through NdMiscCallbackListener and signals
 * the platform background callback. It sends no user-info change count and does not forward new
 * intents.
 */
package com.nd.commplatform.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.request.ConfigConstants;
import com.nd.commplatform.request.ContentNavigator;
import com.nd.commplatform.request.ContentParams;
import com.nd.commplatform.request.ResourceIds;
import com.nd.commplatform.request.ServiceClient;
import com.nd.commplatform.request.ToastHelper;
import com.nd.commplatform.request.VirtualPayState;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdPlatformPanelHelper;

/**
 * 平台独立Activity类
 *
 */
public class SNSLoginActivity extends Activity {
    protected NdPlatformPanelHelper panelHelper;
    protected ContentNavigator panel;
    private boolean launchedFromControlCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-positive app id triggers initialisation with id 0, a toast and an immediate
        // finish, so no panel is built and panel stays null.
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

        // The navigator must be the router host before switchView below opens the first view;
        // groups 0 to 4 map to 1 to 5.
        panel = new ContentNavigator(this, panelHelper);
        ActivityRouter.setHost(panel);
        panel.registerGroup(0, 1);
        panel.registerGroup(1, 2);
        panel.registerGroup(2, 3);
        panel.registerGroup(3, 4);
        panel.registerGroup(4, 5);

        // Every extra falls back to false or -1 when the launching intent does not carry it.
        launchedFromControlCenter = getIntent().
                getBooleanExtra("intent_control_center", false);
        int initCategory = getIntent().
                getIntExtra("intent_category", -1);
        int initViewId = getIntent().
                getIntExtra("intent_view", -1);
        panelHelper.refreshBottomBarSelection(initCategory);
        ActivityRouter.switchView(initCategory, initViewId, null);
    }

    /**
     * 强制关闭平台主界面
     */
    @Override
    public void finish() {
        // panelHelper is null on the early-finish path from onCreate, so teardown is skipped
        // there.
        super.finish();
        if (null != panelHelper) {
            panelHelper.destroy();
            panelHelper = null;
        }

        handlePendingResults();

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
        // State is restored into ServiceClient and the platform re-initialised before views are
        // restored. A missing saved state closes the activity.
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
        // ServiceClient state is stored in the bundle ahead of the framework's own state.
        ServiceClient.getInstance().saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
            Intent data) {
        // With no panel or no top content, the result is ignored.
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
                // Top content may consume the key. Otherwise back clears the router history and is
                // consumed, while other keys go to the framework.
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
        // fireCallback runs first, and each pending value is read before it is discarded.
        VirtualPayState.fireCallback();
        // 如果存在等待结束的操作，那么在Finish的时候，告诉外面操作的结果
        if (VirtualPayState.hasPending(1)) {
            int resultCode = VirtualPayState.getPendingValue(1);
            VirtualPayState.discardPending(1);
            // Completing a login also discards pending entry 3.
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
        // -1 keeps whatever orientation is already in effect.
        if (ConfigConstants.defaultState != -1) {
            setRequestedOrientation(ConfigConstants.defaultState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents are accepted without being forwarded anywhere.
        super.onNewIntent(intent);
    }
}
