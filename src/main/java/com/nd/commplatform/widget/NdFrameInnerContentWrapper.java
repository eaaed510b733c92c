/*
 * Panel that holds one of two inner panels, one for logged-in users and one for guests, each built
 * by its own creator. Most calls are forwarded to whichever panel is chosen. onContentShown must
 * run before inflateContent or refreshContent, because those two call the chosen panel directly.
 * onContentShown records the previous choice, asks the service client whether a user is logged in,
 * and prepares the matching panel while releasing the other. selectPage compares the previous and
 * current choices to decide whether to hand off to a fresh wrapper.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.request.ServiceClient;

public class NdFrameInnerContentWrapper extends NdFrameInnerContent
{
    /**
     * Factory for the inner panels; canGoBack asks the guest creator's isReusable.
     */
    public interface IContentCreator
    {
        public NdFrameInnerContent createContent();

        public boolean isReusable();
    }

    private IContentCreator loggedInCreator;

    public void setLoggedInCreator(IContentCreator creator)
    {
        loggedInCreator = creator;
    }

    private IContentCreator guestCreator;

    public void setGuestCreator(IContentCreator creator)
    {
        guestCreator = creator;
    }

    /**
     * Id of the user the logged-in panel was built for; a different id at the next show rebuilds
     * that panel.
     */
    private String userId;

    private NdFrameInnerContent loggedInContent;

    private NdFrameInnerContent guestContent;

    /**
     * The panel chosen at the previous onContentShown, compared with currentContent in selectPage.
     */
    private NdFrameInnerContent previousContent;

    private NdFrameInnerContent currentContent;

    public NdFrameInnerContentWrapper(Context context)
    {
        super(context);
    }

    public NdFrameInnerContentWrapper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private static boolean isLoggedIn()
    {
        return ServiceClient.getInstance().isLoggedIn();
    }

    private static String getUserId()
    {
        return ServiceClient.getInstance().getUserId();
    }

    @Override
    protected View createView(LayoutInflater inflater)
    {
        return null;
    }

    @Override
    protected void setupView()
    {
    }

    @Override
    protected void bindView(View view)
    {
    }

    /**
     * Keys go to the logged-in panel when one exists, otherwise to the guest panel, whichever of
     * them is current.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (loggedInContent != null) {
            return loggedInContent.onKeyDown(keyCode, event);
        }
        else if (guestContent != null) {
            return guestContent.onKeyDown(keyCode, event);
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void updateContent(boolean force, int requestCode)
    {
    }

    @Override
    public void onContentShown()
    {
        previousContent = currentContent;

        // The choice is built in a local and stored at the end, so the field keeps its old value
        // until a panel is ready.
        NdFrameInnerContent currentContent = null;

        if (isLoggedIn()) {
            prepareLoggedIn();
            currentContent = loggedInContent;
        }
        else {
            prepareGuest();
            currentContent = guestContent;
        }

        this.currentContent = currentContent;
    }

    /**
     * Reuses the logged-in panel only while the same user id is logged in; a different id gets a
     * new panel. Any guest panel is released with visibility code 1 and dropped.
     */
    private void prepareLoggedIn()
    {
        if (loggedInContent == null) {
            loggedInContent = loggedInCreator.createContent();
            userId = getUserId();
        }
        else {
            if (userId.equals(getUserId())) {
                // Same user: keep the existing content.
            }
            else {
                loggedInContent = loggedInCreator.createContent();
                userId = getUserId();
            }
        }

        if (guestContent != null) {
            guestContent.onVisibilityChange(1);
            guestContent = null;
        }
    }

    /**
     * An existing guest panel is kept as it is. If the guest creator returns null, the logged-in
     * panel moves into the guest slot, or a panel is built with the logged-in creator when there
     * is none. If the guest creator returns a panel, any logged-in panel is released.
     */
    private void prepareGuest()
    {
        if (guestContent == null) {
            guestContent = guestCreator.createContent();
            if (guestContent == null) {
                if (loggedInContent != null) {
                    guestContent = loggedInContent;
                    loggedInContent = null;
                }
                else {
                    guestContent = loggedInCreator.createContent();
                }
            }
            else if (loggedInContent != null) {
                loggedInContent.onVisibilityChange(1);
                loggedInContent = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (currentContent != null) {
            currentContent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View getContentView()
    {
        return currentContent;
    }

    @Override
    public void inflateContent()
    {
        currentContent.inflateContent();
    }

    @Override
    public void refreshContent(boolean force, int requestCode)
    {
        currentContent.refreshContent(force, requestCode);
    }

    @Override
    public void setCancelable2(boolean cancelable)
    {
        if (currentContent != null) {
            currentContent.setCancelable2(cancelable);
        }
    }

    /**
     * With no chosen panel, the answer follows the screen orientation reported by the activity
     * router.
     */
    @Override
    public boolean getCancelable()
    {
        if (currentContent == null) {
            return ActivityRouter.isPortrait();
        }
        else {
            return currentContent.getCancelable();
        }
    }

    /**
     * The clone receives the creators but no panels, and this wrapper releases its own panels in
     * the process.
     */
    @Override
    public NdFrameInnerContent cloneContent()
    {
        NdFrameInnerContentWrapper clone = new NdFrameInnerContentWrapper(getContext());
        copyStateTo(clone);
        return clone;
    }

    /**
     * Logged out: true when a logged-in panel still exists and the guest creator is reusable,
     * false when only a guest panel exists, and true when neither exists. Logged in: true only
     * while the chosen panel is not the logged-in one.
     */
    @Override
    public boolean canGoBack()
    {
        if (!isLoggedIn()) {
            if (loggedInContent != null) {
                return guestCreator.isReusable() ? true : false;
            }
            else if (guestContent != null) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return currentContent != loggedInContent;
        }
    }

    /**
     * If the choice changed since the previous show, a new wrapper with the same creators is
     * returned. This wrapper then keeps the previous panel in the slot for the current login
     * state, refreshing the user id when logged in. If the choice did not change, the chosen panel
     * selects the page and this wrapper is returned.
     */
    @Override
    public NdFrameInnerContent selectPage(int requestCode)
    {
        if (previousContent != currentContent) {
            NdFrameInnerContentWrapper child = new NdFrameInnerContentWrapper(getContext());
            copyStateTo(child);

            if (isLoggedIn()) {
                loggedInContent = previousContent;
                userId = getUserId();
            }
            else {
                guestContent = previousContent;
            }
            return child;
        }
        else {
            currentContent.selectPage(requestCode);
            return this;
        }
    }

    /**
     * This wrapper's panels are released and dropped before the creators are copied, so it ends
     * with no panels and the container starts with none.
     */
    private void copyStateTo(NdFrameInnerContentWrapper container)
    {
        if (this.guestContent != null) {
            this.guestContent.onVisibilityChange(1);
            this.guestContent = null;
        }
        if (this.loggedInContent != null) {
            this.loggedInContent.onVisibilityChange(1);
            this.loggedInContent = null;
        }
        container.loggedInCreator = this.loggedInCreator;
        container.guestCreator = this.guestCreator;
    }

    /**
     * This method and the two setters below forward only to the chosen panel, so calls made before
     * onContentShown are dropped.
     */
    @Override
    public void onVisibilityChange(int visibility)
    {
        if (currentContent != null) {
            currentContent.onVisibilityChange(visibility);
        }
    }

    @Override
    public void setOuterFrameListener(OnUpdateContentOuterFrameListener listener)
    {
        if (currentContent != null) {
            currentContent.setOuterFrameListener(listener);
        }
    }

    @Override
    public void setPanelHelper(NdPlatformPanelHelper panelHelper)
    {
        if (currentContent != null) {
            currentContent.setPanelHelper(panelHelper);
        }
    }
}
