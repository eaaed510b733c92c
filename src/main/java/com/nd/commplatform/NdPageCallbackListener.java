/*
 * Shows a pause-ad dialog and an exit-ad dialog, and reports through an abstract onComplete when
 * the user is done with them. Each listener builds its dialog in its constructor and shows it only
 * when showView is called, so construction must come first. Three static fields are shared by
 * every listener: the pause dialog and two flags that mark which page is up. Each constructor
 * builds nothing while the other kind's flag is set. A constructor that finds its own flag set,
 * with no dialog showing, only clears the flag, so the next call builds a new dialog.
 */
package com.nd.commplatform;

import android.content.Context;

import com.nd.commplatform.request.ContentDialog;
import com.nd.commplatform.request.ExitAdView;
import com.nd.commplatform.request.PauseView;

public class NdPageCallbackListener {
    private static boolean isShowingPausePage = false;
    private static boolean isShowingExitPage = false;
    private static ContentDialog pauseDialogView;

    /**
     * 暂停回调处理对象
     */
    public static abstract class OnPauseCompleteListener {

        public OnPauseCompleteListener(Context mContext) {
            if (isShowingExitPage) {
                return;
            }
            if (pauseDialogView != null && pauseDialogView.isShowing()) {
                return; // 重复调用
            }

            // Reached after a pause ad ended with jumpUrl and autoReturn both true. This call only
            // resets the flag, and pauseDialogView was nulled then, so showView does nothing for
            // this listener.
            if (isShowingPausePage) {
                isShowingPausePage = false;
                return;
            }

            pauseDialogView = new ContentDialog(mContext) {

                // Back closes the dialog, releases the ad view and then reports a plain dismissal
                // (false, false), which clears the flag and fires onComplete.
                @Override
                public void onBackPressed() {
                    super.onBackPressed();
                    ((PauseView) getContentView()).release();
                    ((PauseView) getContentView()).onAdAction(false, false);
                }

            };
            pauseDialogView.setContentView(new PauseView(mContext) {

                @Override
                public void onAdAction(boolean jumpUrl, boolean autoReturn) {
                    pauseDialogView.cancel();
                    pauseDialogView = null;
                    // Example: jumpUrl true and autoReturn true keep the flag set, so the next
                    // constructor call only clears it. Any other pair clears it here.
                    if (!(jumpUrl && autoReturn)) {
                        isShowingPausePage = false;
                    }
                    onComplete();
                }

            });
        }

        public void showView() {
            if (pauseDialogView != null) {
                pauseDialogView.show();
                // The flag is set only after a dialog was actually shown.
                isShowingPausePage = true;
            }
        }

        // 完成回调
        public abstract void onComplete();
    }

    /**
     * 退出回调处理对象
     */
    public static abstract class OnExitCompleteListener {
        private ContentDialog dialogView;

        public OnExitCompleteListener(Context mContext) {
            if (isShowingPausePage) {
                return;
            }
            if (dialogView != null && dialogView.isShowing()) {
                return; // 重复调用
            }

            // As with the pause page, a set flag with nothing showing is only reset, and no dialog
            // is built for this call.
            if (isShowingExitPage) {
                isShowingExitPage = false;
                return;
            }

            dialogView = new ContentDialog(mContext) {

                @Override
                public void onBackPressed() {
                    super.onBackPressed();
                    ((ExitAdView) getContentView()).onActionClicked();
                }

            };
            dialogView.setContentView(new ExitAdView(mContext) {

                // Dismissal closes the dialog and clears the flag without calling onComplete; only
                // onConfirmExit reports completion.
                @Override
                public void onDismiss() {
                    dialogView.cancel();
                    isShowingExitPage = false;
                }

                @Override
                public void onConfirmExit() {
                    dialogView.cancel();
                    isShowingExitPage = false;
                    onComplete();
                }
            });
        }

        public void showView() {
            if (dialogView != null) {
                dialogView.show();
                isShowingExitPage = true;
            }
        }

        // 弹出确定退出对话框回调
        public abstract void onComplete();
    }
}
