/*
 * Runs the SDK start-up. It sets up config and resources from NdAppInfo, registers an InitReceiver
 * for the init-over and forum-close broadcasts, shows a non-cancelable loading dialog holding a
 * splash banner, and starts an app update check through PlatformFacade. The check's callback
 * reduces its outcome to 0 to continue or 1 to abort. finishInit then keeps the dialog up for at
 * least three seconds, stores the code in the receiver and broadcasts init-over. The receiver
 * calls finishInitProcess once: on init-over alone, or, if the banner ad was clicked, after both
 * broadcasts in either order. Result 1 also destroys the platform and finishes the activity.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdPageCallbackListener;
import com.nd.commplatform.OnInitCompleteListener;
import com.nd.commplatform.entry.NdAppInfo;

public class InitManager {

  /**
   * Created on the first getInstance call without locking.
   */
  private static InitManager instance = null;
  /**
   * Replaced on each init call. finishInit reads whichever receiver is current when it runs.
   */
  private InitReceiver receiver;

  private InitManager() {

  }

  public static InitManager getInstance() {
    if (instance == null) {
      instance = new InitManager();
    }
    return instance;
  }

  public void init(final Activity activity, final NdAppInfo appInfo,
      final OnInitCompleteListener listener) {
    // With a null appInfo nothing is set up, no dialog appears and the listener is never notified.
    if (null == appInfo) {
      return;
    }

    SdkConfig.init(appInfo.getAppId(), appInfo.getAppKey());
    AppResources.init(appInfo.ctx);
    NdCommplatform.getInstance().initial(0, appInfo);

    receiver = new InitReceiver(activity, listener);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.nd.commplatform.forum.close");
    intentFilter.addAction("com.nd.commplatform.init.over");
    // The receiver is registered before the update check starts, so the init-over broadcast sent
    // later by finishInit reaches it.
    activity.registerReceiver(receiver, intentFilter);

    final SplashBannerView banner = new SplashBannerView(activity);
    banner.setOnBannerClickListener(receiver);
    final ContentDialog dialog =
        new ContentDialog(activity, AppResources.StyleIds.loadingDialog);
    dialog.setCancelable(false);
    dialog.setContentView(banner);
    dialog.show();
    banner.start();

    // The status is read once before the asynchronous check. A value of 1 lets a failed check
    // continue with result 0 instead of showing the failure dialog.
    final int versionCheckStatus = appInfo.ndVersionCheckStatus;
    final long startTime = System.currentTimeMillis();

    final NdCallbackListener<Integer> cbl = new NdCallbackListener<Integer>() {
      @Override
      public void callback(int error, Integer arg1) {
        StatInitializer.init(activity.getApplicationContext());

        switch (error) {
          case 0: {

            // On success, arg1 is the check's code, and showResultToast maps it to 0 or 1.
            final int result = showResultToast(arg1, activity);
            finishInit(dialog, banner, activity, startTime, result);
            break;

          }
          default:
            switch (versionCheckStatus) {
              case 1: {
                finishInit(dialog, banner, activity, startTime, 0);
                break;
              }
              default:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle(AppResources.StringIds.initFailedTitle);
                builder.setMessage(AppResources.StringIds.initFailedMessage);
                builder.setPositiveButton(AppResources.StringIds.confirm,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // The activity is finished here. Result 1 then makes finishInit destroy
                        // the platform and call finish again.
                        activity.finish();
                        finishInit(dialog, banner, activity, startTime, 1);
                      }
                    });
                builder.show();
                break;
            }
        }
      }
    };

    listener.addNdCallbackListener(cbl);

    PlatformFacade p = PlatformFacade.getInstance();
    p.checkAppUpdate2(activity, cbl);

  }

  private void finishInit(final ContentDialog dialog, final SplashBannerView banner,
      final Activity activity, final long startTime, final int resultCode) {
    final long diffTime =
        System.currentTimeMillis() - startTime;
    // Keep the loading dialog on screen for at least three seconds.
    if (0 < diffTime && 3000 > diffTime) {
      // For example, if the check returns after 1200 ms, teardown is posted with an 1800 ms delay.
      // At 3000 ms or more, or at a nonpositive difference, it runs at once in the else branch.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // Teardown failures are only logged, so the result code below is still stored and
          // broadcast.
          try {
            banner.stop();
            banner.release();
            dialog.dismiss();
          } catch (Exception e) {
            Log2.logWarnThrowable(e);
          }
          if (null != InitManager.this.receiver) {
            InitManager.this.receiver.setInitResult(resultCode);
            InitManager.this.receiver.sendInitOverBroadcast();
          }
          // 1 is the abort result: the platform is destroyed and the activity closed.
          if (resultCode == 1) {
            NdCommplatform.getInstance().destory();
            activity.finish();
          }
        }
      }, 3000 - diffTime);
    } else {
      banner.stop();
      banner.release();
      dialog.dismiss();
      if (null != InitManager.this.receiver) {
        InitManager.this.receiver.setInitResult(resultCode);
        InitManager.this.receiver.sendInitOverBroadcast();
      }
      if (resultCode == 1) {
        NdCommplatform.getInstance().destory();
        activity.finish();
      }
    }
  }

  /**
   * Code 2 gives 1 silently, and 5 gives 1 with a config warning toast. Code 6 shows the same
   * toast, then falls into default and gives 0; any other code gives 0.
   */
  private int showResultToast(int error, final Activity activity) {
    int result;
    switch (error) {
      case 2: {
        result = 1;
        break;
      }
      case 5: {
        result = 1;
        Toast.makeText(activity, AppResources.StringIds.configWarning,
            Toast.LENGTH_LONG).show();
        break;
      }
      case 6: {
        Toast.makeText(activity, AppResources.StringIds.configWarning,
            Toast.LENGTH_LONG).show();
      }
      default: {
        result = 0;
        break;
      }
    }

    return result;
  }

  public void showPauseView(final NdPageCallbackListener.OnPauseCompleteListener listener) {
    listener.showView();
  }

  public void showExitView(final NdPageCallbackListener.OnExitCompleteListener listener) {
    listener.showView();
  }

  /**
   * Serves as both the broadcast receiver and the banner click listener, so an ad click can delay
   * completion until the forum closes.
   */
  class InitReceiver extends BroadcastReceiver implements
      SplashBannerView.OnBannerClickListener {

    private Context context;
    private OnInitCompleteListener listener;
    /**
     * Written by the banner click callback and read inside onReceive's lock, hence volatile.
     */
    private volatile boolean adClicked;
    private int resultCode;
    private boolean initDone;
    private boolean forumClosed;
    /**
     * Ensures finishInitProcess runs at most once even if both completion paths fire.
     */
    private boolean completionSent;
    private Object lock = new Object();

    public InitReceiver(final Context context, final OnInitCompleteListener listener) {
      super();
      this.context = context;
      this.listener = listener;
      this.initDone = false;
      this.forumClosed = false;
      this.completionSent = false;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      synchronized (lock) {
        if (intent == null) {
          return;
        }
        String action = intent.getAction();
        // When the ad was clicked, completion waits for both init-over and forum-close.
        if ("com.nd.commplatform.init.over".equals(action)) {
          // Without an ad click, init-over alone completes initialization.
          if (!this.adClicked) {
            notifyInitComplete(context);
            return;
          }
          if (this.forumClosed) {
            notifyInitComplete(context);
            return;
          }
          // The ad was clicked and the forum is still open, so completion waits for forum-close.
          initDone = true;
        }
        else if ("com.nd.commplatform.forum.close".equals(action)) {
          if (this.initDone) {
            notifyInitComplete(context);
            return;
          }
          // Remembered so a later init-over completes immediately.
          this.forumClosed = true;
        }
      }
    }

    private void notifyInitComplete(Context context) {
      try {
        // Unregistering stops further broadcasts. If it throws, for example because the receiver
        // was already removed, the error is logged and the listener is still notified.
        context.unregisterReceiver(this);
      } catch (Exception e) {
        Log2.logErrorThrowable(e);
      }
      if (this.listener != null && !this.completionSent) {
        this.listener.finishInitProcess(this.resultCode);
        this.completionSent = true;
      }
      Log2.logInfo("init can be over: " + this.resultCode);
    }

    public void setInitResult(int resultCode) {
      this.resultCode = resultCode;
    }

    @Override
    public void onClick2() {
      this.adClicked = true;
      Log2.logInfo("LoadingView's AD has been clicked.");
    }

    public void sendInitOverBroadcast() {
      // Sent through the stored activity context, and picked up by this receiver's registration
      // for that action.
      context.sendBroadcast(new Intent("com.nd.commplatform.init.over"));
    }

  }

}
