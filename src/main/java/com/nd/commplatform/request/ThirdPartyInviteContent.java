/*
 * Lets the user write a message inviting one user of a third-party platform and send it.
 * openThirdPartyInvite stores the target user and platform under callback id 109 and pops category
 * 116. restoreState later reads them back, sets the title from the platform name and asks
 * queryResPage for text to prefill the editor. The send button rejects a blank message, then calls
 * sendThirdPartyInvite with the user id and the platform type parsed as an integer. On success the
 * user is marked invited and the platform content is hidden.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.entry.ResPageInfo;
import com.nd.commplatform.entry.ThirdPlatformUserInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class ThirdPartyInviteContent extends NdFrameInnerContent {

    /**
     * Both are set only from the callback in restoreState, then read by the send handler and its
     * result listener.
     */
    private ThirdPlatformUserInfo platformUser;
    private NdThirdPartyPlatform platform;
    private EditText contentEdit;
    private NdCallbackListener inviteListener;

    public ThirdPartyInviteContent(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(ResourceIds.Layout.inviteEdit, null);
    }

    @Override
    protected void bindView(View contentView) {
        this.contentEdit = (EditText) findViewById(ResourceIds.Id.inviteContent);
        // This box starts empty with a hint and shows at least eight lines; length is still capped
        // at 300 characters.
        this.contentEdit.setHint(ResourceIds.StringIds.thirdPartyInviteHint);
        this.contentEdit
                .setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
        this.contentEdit.setMinLines(8);
    }

    @Override
    protected void updateContent(boolean restore, int flags) {
        if (restore) {
            restoreState();
        }
    }

    @Override
    protected void setupView() {
        refreshPending = true;
        focused = true;
        hasTitle = true;
        name = getContext().getString(ResourceIds.StringIds.send);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String msg = contentEdit.getText().toString();
                // A message that is empty or only whitespace shows a toast and returns before the
                // button is disabled, so no request starts and the button stays usable.
                if (msg == null || msg.trim().equals("".trim())) {
                    ToastHelper.showToastByResId(getContext(),
                            ResourceIds.StringIds.inviteContentEmpty);
                    return;
                }
                v.setEnabled(false);
                setLoading(true);

                inviteListener = new NdCallbackListener() {
                    @Override
                    public void callback(final int status, final Object ext) {
                        if (status == 0) {
                            ToastHelper.showToastByResId(getContext(),
                                    ResourceIds.StringIds.thirdPartyInviteSuccess);
                            // 发送成功后，需要改变界面平台的状态
                            platformUser.setInvite(true);
                            ThirdPlatformContent.hide(platform);
                        } else {
                            ToastHelper.showErrorToast(this, getContext(),
                                    status);
                        }

                        // Runs for both outcomes so the button and loading state are restored
                        // whether or not the send succeeded.
                        v.setEnabled(true);
                        setLoading(false);
                    }
                };

                putListener(0, inviteListener);
                // platform.getType() is a string parsed here, so a type such as "3" is sent as 3;
                // a non-numeric type throws NumberFormatException before any request.
                ServiceClient.getInstance().sendThirdPartyInvite(
                        platformUser.getId(), Integer.parseInt(platform.getType()), msg,
                        getContext(), inviteListener);
            }
        };
        allowBack = true;
        scrollable = false;
    }

    public static void openThirdPartyInvite(final ThirdPlatformUserInfo platformUser,
                                            final NdThirdPartyPlatform platform) {
        ContentParams callback = new ContentParams(109);
        callback.putExtra("thirdPlatformUserInfoList", platformUser);
        callback.putExtra("ndThirdPartyPlatform", platform);
        ActivityRouter.popCategory(116, callback);
    }

    // Reads the target handed over through callback slot 109, then loads the default invite text.
    private void restoreState() {
        ContentParams callback = ActivityRouter
                .getCallback(109);
        if (null != callback) {
            this.platformUser = (ThirdPlatformUserInfo) callback.getExtra("thirdPlatformUserInfoList");
            this.platform = (NdThirdPartyPlatform) callback
                    .getExtra("ndThirdPartyPlatform");
            // The title is formatted with the platform name, and notifyFinished is called once it
            // is set.
            secondaryTitle = getContext().getString(
                    ResourceIds.StringIds.thirdPartyInviteTitle,
                    this.platform.getName());
            notifyFinished();
        }
        ActivityRouter
                .unregisterCallbackById(109);
        // The prefill request runs whether or not a callback was found; on status 0 the box gets
        // app info, then the app url, a space and the date time, replacing any typed text.
        NdCallbackListener listener = new NdCallbackListener<ResPageInfo>() {

            @Override
            public void callback(int ext, ResPageInfo resPageInfo) {
                setLoading(false);
                if (ext == 0) {
                    contentEdit.setText(resPageInfo.getAppInfo()
                            + resPageInfo.getAppUrl() + " "
                            + resPageInfo.getDateTime());
                }
            }
        };
        // Stored under key 0, the same key the send listener is later stored under.
        putListener(0, listener);
        setLoading(true);
        ServiceClient.getInstance().queryResPage(1,
                (String) null, getContext(), listener);
    }

}
