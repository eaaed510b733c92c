package com.nd.commplatform.request;

import android.app.Activity;

import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdFrameInnerContentWrapper;
import com.nd.commplatform.widget.NdLoginDirectorView;

/**
 * Maps page ids to content instances. The id sets in createContent, createGuestContent and
 * isAllowedForGuest are kept by hand, so a new page id must be added to each list that should know
 * it.
 */
public class ContentFactory {

    /**
     * Builds the logged-in content for a page id, or returns null when the id has no case, for
     * example 119 or 1013. Callers must handle null.
     */
    public static NdFrameInnerContent createContent(Activity activity, int id) {

        // Stays null for ids with no case, which skips the orientation setup below and is returned
        // to the caller as is.
        NdFrameInnerContent result = null;
        switch (id) {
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

        case 101:
            result = new FrameContent101(activity);
            break;

        case 102:
            result = new FrameContent102(activity);
            break;

        case 103:
            result = new FrameContent103(activity);
            break;

        case 104:
            result = new FrameContent104(activity);
            break;

        case 105:
            result = new FrameContent105(activity);
            break;

        case 106:
            result = new FrameContent106(activity);
            break;

        case 107:
            result = new FrameContent107(activity);
            break;

        case 108:
            result = new FrameContent108(activity);
            break;

        case 109:
            result = new FrameContent109(activity);
            break;

        case 110:
            result = new FrameContent110(activity);
            break;

        case 111:
            result = new FrameContent111(activity);
            break;

        case 112:
            result = new FrameContent112(activity);
            break;

        case 113:
            result = new FrameContent113(activity);
            break;

        case 114:
            result = new FrameContent114(activity);
            break;

        case 115:
            result = new FrameContent115(activity);
            break;

        case 116:
            result = new FrameContent116(activity);
            break;

        case 117:
            result = new FrameContent117(activity);
            break;

        case 118:
            result = new FrameContent118(activity);
            break;

        case 120:
            result = new FrameContent120(activity);
            break;

        case 121:
            result = new FrameContent121(activity);
            break;

        case 122:
            result = new FrameContent122(activity);
            break;

        case 123:
            result = new FrameContent123(activity);
            break;

        case 124:
            result = new FrameContent124(activity);
            break;

        case 125:
            result = new FrameContent125(activity);
            break;

        case 126:
            result = new FrameContent126(activity);
            break;

        case 201:
            result = new FrameContent201(activity);
            break;

        case 202:
            result = new FrameContent202(activity);
            break;

        case 203:
            result = new FrameContent203(activity);
            break;

        case 204:
            result = new FrameContent204(activity);
            break;

        case 302:
            result = new FrameContent302(activity);
            break;

        case 602:
            result = new FrameContent602(activity);
            break;

        case 604:
            result = new FrameContent604(activity);
            break;

        case 605:
            result = new FrameContent605(activity);
            break;

        case 1003:
            result = new FrameContent1003(activity);
            break;

        case 1004:
            result = new FrameContent1004(activity);
            break;

        case 1005:
            result = new FrameContent1005(activity);
            break;

        case 1006:
            result = new FrameContent1006(activity);
            break;

        case 1007:
            result = new FrameContent1007(activity);
            break;

        case 1008:
            result = new FrameContent1008(activity);
            break;

        case 1009:
            result = new FrameContent1009(activity);
            break;

        case 1010:
            result = new FrameContent1010(activity);
            break;

        case 1011:
            result = new FrameContent1011(activity);
            break;

        case 1012:
            result = new FrameContent1012(activity);
            break;

        // Id 1014 maps to RegisterContent2 built with only the activity, unlike the guest path,
        // which also passes true.
        case 1014:
            result = new RegisterContent2(activity);
            break;

        case 1015:
            result = new FrameContent1015(activity);
            break;

        case 1102:
            result = new FrameContent1102(activity);
            break;

        case 1106:
            result = new FrameContent1106(activity);
            break;

        case 1107:
            result = new FrameContent1107(activity);
            break;

        case 1108:
            result = new FrameContent1108(activity);
            break;

        case 1109:
            result = new FrameContent1109(activity);
            break;

        case 1110:
            result = new FrameContent1110(activity);
            break;

        case 1111:
            result = new FrameContent1111(activity);
            break;

        case 1112:
            result = new FrameContent1112(activity);
            break;

        case 1113:
            result = new FrameContent1113(activity);
            break;

        case 1114:
            result = new FrameContent1114(activity);
            break;

        case 1115:
            result = new FrameContent1115(activity);
            break;

        case 1116:
            result = new FrameContent1116(activity);
            break;

        case 1117:
            result = new FrameContent1117(activity);
            break;

        case 1118:
            result = new FrameContent1118(activity);
            break;

        case 1119:
            result = new FrameContent1119(activity);
            break;

        case 1120:
            result = new FrameContent1120(activity);
            break;

        case 1121:
            result = new FrameContent1121(activity);
            break;

        case 1122:
            result = new FrameContent1122(activity);
            break;

        case 1123:
            result = new FrameContent1123(activity);
            break;

        case 1202:
            result = new FrameContent1202(activity);
            break;

        case 1203:
            result = new FrameContent1203(activity);
            break;

        case 1206:
            result = new FrameContent1206(activity);
            break;

        case 1207:
            result = new FrameContent1207(activity);
            break;

        case 1302:
            result = new FrameContent1302(activity);
            break;

        case 1303:
            result = new FrameContent1303(activity);
            break;

        case 3001:
            result = new FrameContent3001(activity);
            break;

        case 3002:
            result = new FrameContent3002(activity);
            break;

        case 3003:
            result = new FrameContent3003(activity);
            break;

        case 3005:
            result = new FrameContent3005(activity);
            break;

        case 3006:
            result = new FrameContent3006(activity);
            break;

        case 3008:
            result = new FrameContent3008(activity);
            break;

        case 3009:
            result = new FrameContent3009(activity);
            break;

        case 3010:
            result = new FrameContent3010(activity);
            break;

        case 4000:
            result = new FrameContent4000(activity);
            break;

        case 4001:
            result = new FrameContent4001(activity);
            break;

        case 4002:
            result = new FrameContent4002(activity);
            break;

        case 4003:
            result = new FrameContent4003(activity);
            break;

        case 4005:
            result = new FrameContent4005(activity);
            break;

        case 4006:
            result = new FrameContent4006(activity);
            break;

        case 4007:
            result = new FrameContent4007(activity);
            break;

        case 4008:
            result = new FrameContent4008(activity);
            break;

        case 5002:
            result = new FrameContent5002(activity);
            break;

        case 5003:
            result = new FrameContent5003(activity);
            break;

        case 5004:
            result = new FrameContent5004(activity);
            break;

        case 5005:
            result = new FrameContent5005(activity);
            break;

        case 5006:
            result = new FrameContent5006(activity);
            break;

        case 5007:
            result = new FrameContent5007(activity);
            break;

        // Unknown ids are not an error here; the null result tells the caller that nothing was
        // built.
        default:
            break;
        }
        // Every new content takes its cancelable flag from the current orientation, so portrait
        // and landscape builds differ from the start.
        if (result != null) {
            result.setCancelable2(ActivityRouter.isPortrait());
        }
        return result;
    }


    /**
     * Builds the content shown to a guest. It covers a smaller set of ids than createContent, and
     * every other id gives null.
     */
    public static NdFrameInnerContent createGuestContent(Activity activity, int id) {

        NdFrameInnerContent result = null;
        switch (id) {
        case 1:
        case 2:
        case 3:
        case 5:
            // Ids 1, 2, 3 and 5 never open their real pages for a guest. A GuestLogin status gets
            // the register page, and any other status gets the login director view.
            if (PlatformFacade.getInstance().getLoginStatus() == NdLoginStatus.GuestLogin) {
                result = new RegisterContent2(activity, true);
            } else {
                result = new NdLoginDirectorView(activity);
            }
            break;

        case 4:
            result = new GameMainView(activity);
            break;

        case 1003:
            result = new FrameContent1003(activity);
            break;

        case 1004:
            result = new FrameContent1004(activity);
            break;

        case 1005:
            result = new FrameContent1005(activity);
            break;

        case 1006:
            result = new FrameContent1006(activity);
            break;

        case 1007:
            result = new FrameContent1007(activity);
            break;

        case 1010:
            result = new FrameContent1010(activity);
            break;

        case 1012:
            result = new FrameContent1012(activity);
            break;

        case 1015:
            result = new FrameContent1015(activity);
            break;

        default:
            break;
        }

        // This matches the orientation step in createContent, so guest and logged-in contents
        // start in the same cancelable state.
        if (result != null) {
            result.setCancelable2(ActivityRouter.isPortrait());
        }
        return result;
    }

    // 是否是允许游客模式访问的页面类型
    private final static boolean isAllowedForGuest(int id) {
        // This list differs from createGuestContent: it also allows 1001 and 1002, which that
        // switch never builds, and it leaves out 1015, which that switch does build.
        boolean result = false;
        switch (id) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 1001:
        case 1002:
        case 1003:
        case 1004:
        case 1005:
        case 1006:
        case 1007:
        case 1010:
        case 1012:
            result = true;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Returns a wrapper holding two creators. The wrapper, not this factory, decides which one
     * runs and when a built content may be reused.
     */
    public static NdFrameInnerContent createWrapper(final Activity activity, final int id) {
        NdFrameInnerContentWrapper result = new NdFrameInnerContentWrapper(activity);
        // The logged-in creator always reports its content as reusable.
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
        // The guest creator reports reuse only for ids that isAllowedForGuest accepts. For any
        // other id the wrapper is told not to reuse the guest content.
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
