/*
 * Maps integer page ids to newly built NdFrameInnerContent pages for the platform panel.
 * createContent covers the full id set. createGuestContent covers a small set, in which ids 1, 2,
 * 3 and 5 become a register or login page depending on the login status. createWrapper hands both
 * factories, as creators, to an NdFrameInnerContentWrapper. Each call builds a new instance, and
 * each page built gets its cancelable flag from the screen orientation at that moment;
 * ContentNavigator.createEntry calls createWrapper for every stack entry it makes.
 */
package com.nd.commplatform.request;

import android.app.Activity;

import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdFrameInnerContentWrapper;
import com.nd.commplatform.widget.NdLoginDirectorView;

/**
 * Holds only static factories and no state; each call reads ActivityRouter.isPortrait, and the
 * guest factory also reads the login status, at call time rather than once.
 */
public class ContentFactory {

    /**
     * Builds a new page for id with a plain switch. Ids with no case, such as 0, 119, 1003 or any
     * negative number, fall to default and yield null, so callers must handle null. Example: id
     * 1004 builds a LoginContent and id 101 a UserCenterContent2.
     */
    public static NdFrameInnerContent createContent(Activity activity, int id) {

        // Stays null unless a case matches, and a null skips the orientation step below.
        NdFrameInnerContent result = null;
        switch (id) {
        // Ids 1 to 5 are the ids that createGuestContent and isAllowedForGuest single out; here
        // each one gets its logged-in page.
        case 1:
            result = new UserCenterContent(activity);
            break;

        case 2:
            result = new FriendListContent(activity);
            break;

        case 3:
            result = new MessageMainView(activity);
            break;

        case 4:
            result = new GameMainView(activity);
            break;

        case 5:
            result = new AccountSettingsContent(activity);
            break;

        // Each case stands alone and ends in break. Adding a page id means one new case here, plus
        // one in createGuestContent and isAllowedForGuest if guests are to reach it.
        case 101:
            result = new UserCenterContent2(activity);
            break;

        case 102:
            result = new EmotionEditView(activity);
            break;

        case 103:
            result = new UserInfoContent2(activity);
            break;

        case 104:
            result = new InviteContent(activity);
            break;

        case 105:
            result = new StrangerListView2(activity);
            break;

        case 106:
            result = new AppAchieveContent(activity);
            break;

        case 107:
            result = new AchievementDetailContent(activity);
            break;

        case 108:
            result = new RankContent(activity);
            break;

        case 109:
            result = new LeaderboardSwitcherView(activity);
            break;

        case 110:
            result = new MessageComposeContent(activity);
            break;

        case 111:
            result = new FriendAppListView(activity);
            break;

        case 112:
            result = new FriendPickerContent(activity);
            break;

        case 113:
            result = new UserProfileMessageView(activity);
            break;

        case 114:
            result = new FriendListContent2(activity);
            break;

        case 115:
            result = new BindAccountContent(activity);
            break;

        case 116:
            result = new ThirdPartyInviteContent(activity);
            break;

        case 117:
            result = new InviteFriendContent2(activity);
            break;

        case 118:
            result = new SharePublishView(activity);
            break;

        case 120:
            result = new DynamicInfoListView(activity);
            break;

        case 121:
            result = new DynamicInfoByUserView(activity);
            break;

        case 122:
            result = new AddresserExtContent(activity);
            break;

        case 123:
            result = new ActivityAddresserPlusContent(activity);
            break;

        case 124:
            result = new AddresserListContent(activity);
            break;

        case 125:
            result = new SysMessageDetailPage(activity);
            break;

        case 126:
            result = new SysMessageActionPage(activity);
            break;

        case 201:
            result = new AddFriendView(activity);
            break;

        case 202:
            result = new ProfileContent(activity);
            break;

        case 203:
            result = new UserInfoContent(activity);
            break;

        case 204:
            result = new NicknameEditContent(activity);
            break;

        case 302:
            result = new ComposeMessageContent(activity);
            break;

        case 602:
            result = new ServicePhoneContent(activity);
            break;

        case 604:
            result = new ProductPurchaseFrame(activity);
            break;

        case 605:
            result = new GoodsListView(activity);
            break;

        // Ids 4, 1004 to 1007, 1010, 1012 and 1015 build the same classes here as in
        // createGuestContent, so those pages do not depend on the login status.
        case 1004:
            result = new LoginContent(activity);
            break;

        case 1005:
            result = new ThirdPartyPlatformContent(activity);
            break;

        case 1006:
            result = new RegisterContent(activity);
            break;

        case 1007:
            result = new RegistAgreementView(activity);
            break;

        case 1008:
            result = new AccountBindFrame(activity);
            break;

        case 1009:
            result = new ThirdPartyAccountContent(activity);
            break;

        case 1010:
            result = new WebContentView(activity);
            break;

        case 1012:
            result = new FrameContent1012(activity);
            break;

        // Built with the one-argument constructor here, while createGuestContent uses the
        // two-argument form with true for guest-logged-in users.
        case 1014:
            result = new RegisterContent2(activity);
            break;

        case 1015:
            result = new AccountSwitchPage(activity);
            break;

        case 1102:
            result = new ThirdPartyBindContent(activity);
            break;

        case 1106:
            result = new PayRecordDetailView(activity);
            break;

        case 1107:
            result = new PayRecordListView(activity);
            break;

        case 1108:
            result = new PersonalInfoContent(activity);
            break;

        case 1109:
            result = new PasswordChangeContent(activity);
            break;

        case 1110:
            result = new PrivacySettingsPage(activity);
            break;

        case 1111:
            result = new RechargeRecordDetailContent(activity);
            break;

        case 1112:
            result = new MoreRechargesContent(activity);
            break;

        case 1113:
            result = new ChoiceButtonsContent(activity);
            break;

        case 1114:
            result = new PaymentWebView(activity);
            break;

        case 1115:
            result = new ThirdPartyBindPage2(activity);
            break;

        case 1116:
            result = new ThirdAccountBindContent(activity);
            break;

        case 1117:
            result = new EmailBindPage(activity);
            break;

        case 1118:
            result = new ThirdPartyBindPage(activity);
            break;

        case 1119:
            result = new AboutContent(activity);
            break;

        case 1120:
            result = new AppUpdateView(activity);
            break;

        case 1121:
            result = new WebPayContent(activity);
            break;

        case 1122:
            result = new PayWebView(activity);
            break;

        case 1123:
            result = new PayWebFrame(activity);
            break;

        case 1202:
            result = new FrameContent1202(activity);
            break;

        case 1203:
            result = new BindPhoneGuideContent(activity);
            break;

        case 1206:
            result = new FrameContent1206(activity);
            break;

        case 1207:
            result = new PayForAnotherContent(activity);
            break;

        case 1302:
            result = new VirtualCurrencyPayView(activity);
            break;

        case 1303:
            result = new PaySuccessView(activity);
            break;

        case 3001:
            result = new SearchCategoryView(activity);
            break;

        case 3002:
            result = new StrangerListView(activity);
            break;

        case 3003:
            result = new NormalSearchFriendView(activity);
            break;

        case 3005:
            result = new AdvanceSearchFilterView(activity);
            break;

        case 3006:
            result = new AdvanceSearchResultView(activity);
            break;

        case 3008:
            result = new InviteFriendContent(activity);
            break;

        case 3009:
            result = new UserInfoView(activity);
            break;

        case 3010:
            result = new ThirdPlatformContent(activity);
            break;

        case 4000:
            result = new PhoneBoundContent(activity);
            break;

        case 4001:
            result = new BindPhoneInputContent(activity);
            break;

        case 4002:
            result = new SendCodeContent(activity);
            break;

        case 4003:
            result = new ChangePhoneContent(activity);
            break;

        case 4005:
            result = new PhoneBindContent(activity);
            break;

        case 4006:
            result = new SetPasswordContent(activity);
            break;

        case 4007:
            result = new BindTipsContent(activity);
            break;

        case 4008:
            result = new PhoneCheckContent(activity);
            break;

        case 5002:
            result = new FeedbackSubmitPage(activity);
            break;

        case 5003:
            result = new FeedbackView(activity);
            break;

        case 5004:
            result = new FeedbackMenuPage(activity);
            break;

        case 5005:
            result = new MenuListView(activity);
            break;

        case 5006:
            result = new FeedbackFaqPage(activity);
            break;

        case 5007:
            result = new FeedbackListView(activity);
            break;

        // An unknown id leaves result null; no exception is thrown.
        default:
            break;
        }
        // Sets the cancelable flag to true in portrait and false in landscape.
        // ContentNavigator.recreateIfNeeded treats a content whose getCancelable differs from the
        // current orientation as needing a rebuild, and it sets the flag the same way on the
        // rebuilt content.
        if (result != null) {
            result.setCancelable2(ActivityRouter.isPortrait());
        }
        // Null for an unmapped id.
        return result;
    }


    /**
     * Builds the page shown to a user without a full login. Ids 1, 2, 3 and 5 all lead to the same
     * gate: a user with NdLoginStatus.GuestLogin gets RegisterContent2 in its two-argument form,
     * and any other status gets an NdLoginDirectorView. Id 4 and the login-flow ids build the same
     * classes as createContent. Every other id, for example 101, yields null.
     */
    public static NdFrameInnerContent createGuestContent(Activity activity, int id) {

        NdFrameInnerContent result = null;
        switch (id) {
        case 1:
        case 2:
        case 3:
        case 5:
            // The status is read at call time, so the same id can yield different pages before and
            // after a guest login.
            if (PlatformFacade.getInstance().getLoginStatus() == NdLoginStatus.GuestLogin) {
                result = new RegisterContent2(activity, true);
            } else {
                result = new NdLoginDirectorView(activity);
            }
            break;

        case 4:
            result = new GameMainView(activity);
            break;

        case 1004:
            result = new LoginContent(activity);
            break;

        case 1005:
            result = new ThirdPartyPlatformContent(activity);
            break;

        case 1006:
            result = new RegisterContent(activity);
            break;

        case 1007:
            result = new RegistAgreementView(activity);
            break;

        case 1010:
            result = new WebContentView(activity);
            break;

        case 1012:
            result = new FrameContent1012(activity);
            break;

        case 1015:
            result = new AccountSwitchPage(activity);
            break;

        default:
            break;
        }

        // Same orientation flag as in createContent; NdLoginDirectorView pages get it too.
        if (result != null) {
            result.setCancelable2(ActivityRouter.isPortrait());
        }
        return result;
    }

    // 是否是允许游客模式访问的页面类型
    private final static boolean isAllowedForGuest(int id) {
        // Accepts ids 1 to 5, 1001, 1002, 1004 to 1007, 1010 and 1012; any other id returns false,
        // 1015 included.
        boolean result = false;
        switch (id) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 1001:
        case 1002:
        case 1004:
        case 1005:
        case 1006:
        case 1007:
        case 1010:
        case 1012:
            // The private helper's only caller is the guest creator's isReusable in createWrapper.
            result = true;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Returns a new wrapper for any id and never null; an unmapped id shows up only as a null from
     * a creator when that creator is invoked. Both anonymous creators capture activity and id,
     * which is why the parameters are final.
     */
    public static NdFrameInnerContent createWrapper(final Activity activity, final int id) {
        NdFrameInnerContentWrapper result = new NdFrameInnerContentWrapper(activity);
        // The logged-in creator builds through createContent on each call and always reports
        // itself reusable.
        result.setLoggedInCreator(new NdFrameInnerContentWrapper.IContentCreator() {
            @Override
            public NdFrameInnerContent createContent() {
                return ContentFactory.createContent(activity, id);
            }

            @Override
            public boolean isReusable() {
                return true;
            }
        });
        // The guest creator builds through createGuestContent and reports itself reusable only for
        // ids that isAllowedForGuest accepts. Example: id 3 gives true, id 101 gives false.
        result.setGuestCreator(new NdFrameInnerContentWrapper.IContentCreator() {
            @Override
            public NdFrameInnerContent createContent() {
                return ContentFactory.createGuestContent(activity, id);
            }

            @Override
            public boolean isReusable() {
                return isAllowedForGuest(id);
            }
        });
        return result;
    }
}
