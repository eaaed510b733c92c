/*
 * Displays a user's detail fields: nickname, real name, sex, birth date and region.
 * requestUserInfo stores the uin under callback id 107 and pops category 203. The first
 * updateContent reads and unregisters that uin, then fetches the profile from ServiceClient with a
 * registered listener that fills the text views. Later updates return at once, so the data is
 * loaded once per content instance.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.request.Res.Id;
import com.nd.commplatform.request.Res.Layout;
import com.nd.commplatform.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class UserInfoContent extends NdFrameInnerContent {

    /**
     * Extra key shared by requestUserInfo and loadUin; both must use it for the uin to arrive.
     */
    private static final String UIN_KEY = "Uin";

    private TextView nicknameView;
    private TextView trueNameView;
    private TextView genderView;
    private TextView accountView;
    private TextView regionView;

    private String uin;

    public UserInfoContent(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(Layout.user_info, null);
    }

    @Override
    protected void bindView(View view) {
        nicknameView = (TextView) findViewById(Id.nickname_text);
        trueNameView = (TextView) findViewById(Id.true_name_text);
        genderView = (TextView) findViewById(Id.sex_text);
        // This view shows the formatted birth date from DeviceUtil.getBornDate.
        accountView = (TextView) findViewById(Id.birth_text);
        regionView = (TextView) findViewById(Id.region_text);
    }

    @Override
    protected void updateContent(boolean isFirstInitialization, int currentStatus) {
        if (!isFirstInitialization) {
            return;
        }

        // Status 202 is the value requestProfile passes to popCategory, so opening this screen
        // from a profile swaps in a different title string before loading.
        if (currentStatus == 202) {
            secondaryTitle = getContext().getString(StringIds.user_info_from_profile_title);
            notifyFinished();
        }

        loadUin();
        if (null != uin) {
            NdCallbackListener callback = new NdCallbackListener() {
                public void onUserInfoLoaded(int resultCode, NdUserInfo userInfo) {
                    if (resultCode != 0) {
                        ToastHelper.showErrorToast(this, getContext(), resultCode);
                        return;
                    }

                    if (null == userInfo) {
                        return;
                    }

                    showUserInfo(userInfo);
                }

                @Override
                public void callback(int resultCode, Object response) {
                    onUserInfoLoaded(resultCode, (NdUserInfo) response);
                }
            };
            addListener(callback);
            // The second argument 1 is passed as given. The result reaches onUserInfoLoaded, which
            // shows a toast on a non-zero code and ignores a null result.
            ServiceClient.getInstance().fetchProfile(uin, 1, getContext(), callback);
        }
    }

    private void showUserInfo(NdUserInfo userInfo) {
        nicknameView.setText(userInfo.getNickName());
        trueNameView.setText(userInfo.getTrueName());

        // A sex other than male or female leaves the gender view unchanged.
        if (userInfo.getSex() == NdSex.Male) {
            genderView.setText(getContext().getResources().getString(StringIds.male));
        } else if (userInfo.getSex() == NdSex.Female) {
            genderView.setText(getContext().getString(StringIds.female));
        }

        String born = DeviceUtil.getBornDate(userInfo);
        accountView.setText(born);

        StringBuilder location = new StringBuilder();
        String provinceName = userInfo.getProvinceName(getContext());
        String cityName = userInfo.getCityName(getContext());

        // When province and city are equal, only one is shown; otherwise both are joined with no
        // separator, so province A and city B give "AB". With no province the city alone is shown,
        // and with neither the text is empty.
        if (null != provinceName && !provinceName.equals("")) {
            if (location.length() > 0) {
                location.append(",");
            }
            if (provinceName.equals(cityName)) {
                location.append(provinceName);
            } else {
                location.append(provinceName);
                location.append(cityName);
            }
        } else {
            if (null != cityName && !cityName.equals("")) {
                if (location.length() > 0) {
                    location.append(",");
                }
                location.append(cityName);
            } else {
                location.append("");
            }
        }
        regionView.setText(location.toString());
    }

    @Override
    protected void setupView() {
        // hasTitle is false, so this screen has no title button, and the title set here may be
        // replaced in updateContent for status 202.
        refreshPending = true;
        focused = true;
        secondaryTitle = getContext().getString(StringIds.user_info_title);
        hasTitle = false;
        allowBack = true;
        scrollable = true;
    }

    private void loadUin() {
        ContentParams params = ActivityRouter.getCallback(107);
        // Reads the uin from the id-107 params and unregisters them so they are consumed once.
        uin = (String) params.getExtra(UIN_KEY);
        ActivityRouter.unregisterCallbackById(107);
    }


    public static void requestUserInfo(String uin1) {
        ContentParams params = new ContentParams(107);
        params.putExtra(UIN_KEY, uin1);
        ActivityRouter.popCategory(203, params);
    }

}
