/*
 * Screen for editing the signed-in user's emotion text. bindView prefills a 30-character input
 * from the session's cached user info, and setupView installs a submit action that sends the
 * current text through ServiceClient.updateEmotion. The reply callback re-enables the button and
 * clears loading. On code 0 it shows a toast, writes the sent text into the cached user info and
 * clears the router history; otherwise it shows an error toast for the code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class EmotionEditView extends NdFrameInnerContent {
    private EditText emotionInput;
    private NdCallbackListener saveListener;

    public EmotionEditView(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(AppResources.Layout.emotionEdit, null);
    }

    @Override
    protected void bindView(View view) {
        this.emotionInput = (EditText) this.findViewById(AppResources.Id.emotionInput);
        this.emotionInput.setHint(AppResources.StringIds.emotionHint);
        // The length filter also applies to setText, so a stored value longer than 30 characters
        // is shown cut to its first 30.
        this.emotionInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        final NdUserInfo userInfo = SessionState2.getInstance().getUserInfo();
        if (userInfo != null) {
            // A null or whitespace-only value leaves the field empty so the hint shows; with no
            // user info at all the field is left untouched.
            if (userInfo.getEmotion() == null || userInfo.getEmotion().trim().equals("".trim())) {
                this.emotionInput.setText("");
            }
            else {
                this.emotionInput.setText(userInfo.getEmotion());
            }
        }
    }

    @Override
    protected void updateContent(boolean isResume, int resultCode) {
    }

    @Override
    protected void setupView() {
        this.refreshPending = true;
        this.focused = true;
        this.secondaryTitle = this.getContext().getString(AppResources.StringIds.emotionEditTitle);
        this.hasTitle = true;
        this.name = this.getContext().getString(AppResources.StringIds.submit);
        this.clickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                // The button stays disabled until the callback runs, which blocks a second submit
                // while a request is in flight.
                view.setEnabled(false);
                EmotionEditView.this.setLoading(true);
                // The text is captured at click time, so the value written to the cached user info
                // on success is the one that was sent, not whatever the field holds later.
                final String string = EmotionEditView.this.emotionInput.getText().toString();
                EmotionEditView.this.saveListener = new NdCallbackListener() {
                    @Override
                    public void callback(final int n, final Object o) {
                        view.setEnabled(true);
                        EmotionEditView.this.setLoading(false);
                        if (n == 0) {
                            ToastHelper.showToastByResId(EmotionEditView.this.getContext(), AppResources.StringIds.emotionUpdated);
                            SessionState2.getInstance().getUserInfo().setEmotion(string);
                            ActivityRouter.clearHistory((ContentParams) null);
                        }
                        else {
                            ToastHelper.showErrorToast(this, EmotionEditView.this.getContext(), n);
                        }
                    }
                };
                EmotionEditView.this.putListener(0, EmotionEditView.this.saveListener);
                ServiceClient.getInstance().updateEmotion(string, EmotionEditView.this.getContext(), EmotionEditView.this.saveListener);
            }
        };
        this.allowBack = true;
        this.scrollable = true;
    }

    public static void launchEditor() {
        ActivityRouter.popCategory(102, null);
    }
}
