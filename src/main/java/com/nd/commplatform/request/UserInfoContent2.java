/*
 * Shows another user's profile details: nickname, real name, sex, region and birth date.
 * showUserInfo stores the uin under callback id 3009 and pops category 103; setupView reads it
 * back through restoreUin. updateContent then requests the profile for that uin and fills the text
 * views from the result. Without a uin, updateContent makes no request.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class UserInfoContent2 extends NdFrameInnerContent {

    /**
     * Extra key shared by showUserInfo and restoreUin, so both sides of the hand-over use the same
     * name.
     */
    private static final String UIN_KEY = "Uin";

    private TextView nicknameView;
    private TextView trueNameView;
    private TextView sexView;
    private TextView regionView;
    private TextView detailView;
    private View progressView;
    private String uin;

    public UserInfoContent2(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(ResourceIds.Layout.userInfo, null);
    }

    @Override
    protected void bindView(View contentView) {
        this.progressView = findViewById(ResourceIds.Id.userInfoProgress);
        // The progress view starts hidden.
        progressView.setVisibility(View.GONE);

        this.nicknameView = (TextView) findViewById(ResourceIds.Id.userInfoNickname);
        this.trueNameView = (TextView) findViewById(ResourceIds.Id.userInfoTrueName);
        this.sexView = (TextView) findViewById(ResourceIds.Id.userInfoSex);
        this.regionView = (TextView) findViewById(ResourceIds.Id.userInfoRegion);
        this.detailView = (TextView) findViewById(ResourceIds.Id.userInfoDetail);
    }

    @Override
    protected void updateContent(boolean restore, int flags) {
        if (null == uin) {
            return;
        }
        NdCallbackListener listener = new NdCallbackListener<NdUserInfo>() {
            @Override
            public void callback(int status, NdUserInfo info) {
                setLoading(false);
                // A nonzero status shows an error toast, but the fields are still filled if info
                // came back.
                if (status != 0) {
                    ToastHelper.showErrorToast(this, getContext(), status);
                }
                if (null == info) {
                    return;
                }
                nicknameView.setText(info.getNickName());
                trueNameView.setText(info.getTrueName());
                // Any sex other than Male or Female leaves sexView with its earlier text.
                if (info.getSex() == NdSex.Male) {
                    sexView.setText(getContext().getResources().getString(
                            ResourceIds.StringIds.sexMale));
                } else if (info.getSex() == NdSex.Female) {
                    sexView.setText(getContext().getString(
                            ResourceIds.StringIds.sexFemale));
                }
                // regionView gets the location text and detailView the birth date.
                regionView.setText(DeviceUtil.getLocationText(getContext(), info));
                detailView.setText(DeviceUtil.getBornDate(info));
            }

        };
        // The listener is added before loading starts and the request is sent; its callback turns
        // loading off for every result.
        addListener(listener);
        setLoading(true);

        // Requests the profile by uin with 1 as the second argument.
        ServiceClient.getInstance().requestUserInfo(uin, 1,
                getContext(), listener);
    }

    @Override
    protected void setupView() {
        // restoreUin runs first in setupView and is the only place uin is set.
        restoreUin();
        refreshPending = true;
        focused = true;
        secondaryTitle = getContext().getString(ResourceIds.StringIds.userInfoTitle);
        hasTitle = false;
        allowBack = true;
        scrollable = true;
    }

    // Reads the uin handed over through callback slot 3009, then frees the slot.
    private void restoreUin() {
        ContentParams callback = ActivityRouter.getCallback(3009);
        if (null != callback) {
            this.uin = (String) callback.getExtra(UIN_KEY);
        }
        ActivityRouter.unregisterCallbackById(3009);
    }

    public static void showUserInfo(final String uin) {
        // The id 3009 and UIN_KEY must match those in restoreUin for the uin to reach
        // updateContent.
        ContentParams callback = new ContentParams(3009);
        callback.putExtra(UIN_KEY, uin);
        ActivityRouter.popCategory(103, callback);
    }

}
