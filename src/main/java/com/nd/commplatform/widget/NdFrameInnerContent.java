/*
 * Base panel for content shown inside an outer frame. It builds its view once, optionally inside a
 * scroll view, refreshes through a subclass hook, and reports loading and finished states to an
 * outer-frame listener. Subclasses supply createView, setupView, bindView and updateContent:
 * inflateContent calls the first three in that order, and refreshContent drives the fourth. A
 * nesting loading counter turns paired setLoading calls into one on/off signal. A list of pending
 * callbacks, keyed by integer code, lets the panel destroy outstanding callbacks in bulk, for
 * example when visibility code 1 arrives.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.internal.core.AppResources;
import com.nd.commplatform.request.PendingCallback;

import java.util.Vector;

public abstract class NdFrameInnerContent extends LinearLayout
{
    /**
     * Number of setLoading(true) calls not yet matched by setLoading(false); it is clamped so it
     * never goes below zero.
     */
    protected int loadingCount = 0;

    protected boolean refreshPending = false;

    protected boolean focused = false;

    /**
     * Read from the context's resources at construction, so every panel starts with the default
     * title until a subclass changes it.
     */
    protected String title = getContext().getString(AppResources.StringIds.defaultTitle);

    protected String secondaryTitle;

    protected boolean hasTitle = false;

    protected String name;

    protected View.OnClickListener clickListener;

    protected boolean allowBack = true;

    protected boolean scrollable = true;

    private boolean cancelable;

    protected NdPlatformPanelHelper panelHelper;

    /**
     * Replays the current panel helper into onPanelHelperSet, and does nothing while no helper is
     * set. refreshContent calls this before each updateContent, so subclasses can reconfigure the
     * title bar on every refresh.
     */
    final protected void applyPanelHelper()
    {
        if (panelHelper != null) {
            onPanelHelperSet(panelHelper);
        }
    }

    /**
     * Hook for subclasses; the base version does nothing.
     */
    protected void onPanelHelperSet(NdPlatformPanelHelper panelHelper) {

    }

    /**
     * Set on the first inflateContent call, before the view is created, so later calls return at
     * once even when createView returned null.
     */
    private boolean inflated = false;

    /**
     * False until the first refreshContent, which is therefore always forced.
     */
    private boolean firstShown = false;

    public static interface OnInvisibleListener {
        void onInvisible(int visibility);
    }
    
    private OnInvisibleListener invisibleListener;
    private OnUpdateContentOuterFrameListener outerFrameListener;

    public static interface OnUpdateContentOuterFrameListener {

        public void onLoadingChanged(boolean isLoading);

        public void onFinished();
        
        public void onReset();

    }

    public static final int STATE_ZERO = 0;

    public static final int MODE_ZERO = 0;

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    public static final int MODE_THREE = 3;

    public static final int MODE_FOUR = 4;

    public static final int MODE_FIVE = 5;

    public static final int KIND_ZERO = 0;

    public static final int KIND_ONE = 1;

    public NdFrameInnerContent(Context context)
    {
        super(context);
    }

    public NdFrameInnerContent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPanelHelper(NdPlatformPanelHelper panelHelper)
    {
        this.panelHelper = panelHelper;
    }

    public void setOuterFrameListener(OnUpdateContentOuterFrameListener listener)
    {
        this.outerFrameListener = listener;
    }

    final public void setInvisibleListener(OnInvisibleListener listener)
    {
        this.invisibleListener = listener;
    }

    /**
     * The listener is told of every visibility code, including 1, which it hears after the
     * callbacks have been released.
     */
    public void onVisibilityChange(int visibility)
    {
        // Code 1 releases all pending callbacks.
        if (visibility == 1) {
            clearListeners();
        }

        if(invisibleListener != null) invisibleListener.onInvisible(visibility);
    }

    /**
     * Loading calls nest: true, true, false leaves the count at 1 and still reports loading; one
     * more false gives 0 and reports not loading. Extra false calls keep the count at 0 instead of
     * letting it go negative.
     */
    final public void setLoading(boolean isLoading)
    {
        if (isLoading) {
            loadingCount++;
        }
        else {
            loadingCount--;
            if (loadingCount < 0) {
                loadingCount = 0;
            }
        }
        // The listener is notified on every call, even when the on/off state has not changed.
        notifyLoading(loadingCount > 0);
    }

    final private void notifyLoading(boolean isLoading)
    {
        if (outerFrameListener != null) {
            outerFrameListener.onLoadingChanged(isLoading);
        }
    }

    final protected void notifyFinished()
    {
        if (outerFrameListener != null) {
            outerFrameListener.onFinished();
        }
    }

    public void onContentShown()
    {
    }

    public boolean canGoBack()
    {
        return false;
    }

    /**
     * Builds the view tree at most once. setupView runs after createView but before the view is
     * attached, so a subclass can set scrollable there and the choice below takes effect.
     */
    public void inflateContent()
    {
        if (inflated) {
            return;
        }
        inflated = true;

        Context context = super.getContext();
        View view = createView((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        if (null == view) {
            return;
        }
        setupView();

        // Full width and height with weight 1, used for both the content view and its scroll
        // wrapper.
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        view.setLayoutParams(p);
        if (!scrollable) {
            addView(view);
        }
        else {
            ScrollView scroll = new ScrollView(context);
            // Fill viewport stretches short content to the scroll view's height, so layouts that
            // expect match_parent still fill the panel.
            scroll.setFillViewport(true);
            scroll.setFadingEdgeLength(0);
            scroll.setLayoutParams(p);
            addView(scroll);
            scroll.addView(view);
        }
        // Runs after the view is attached, and only when createView returned a view.
        bindView(view);
    }

    protected abstract View createView(LayoutInflater inflater);

    protected abstract void setupView();

    protected abstract void bindView(View view);

    /**
     * The first call always refreshes fully: refreshContent(false, 0) on a panel never shown
     * reaches updateContent(true, 0), while later calls pass force through unchanged. The loading
     * state is sent again first, so a newly attached listener sees the current count.
     */
    public void refreshContent(boolean force, int pageno)
    {
        if (!force && !firstShown) {
            force = true;
        }
        firstShown = true;

        notifyLoading(loadingCount > 0);
        applyPanelHelper();
        updateContent(force, pageno);
    }

    public View getContentView()
    {
        return this;
    }

    protected abstract void updateContent(boolean force, int pageno);

    public NdFrameInnerContent selectPage(int requestCode)
    {
        return this;
    }

    /**
     * Skips the first-shown bookkeeping, the loading notification and the panel helper replay that
     * refreshContent performs.
     */
    public void forceRefresh(int requestCode)
    {
        updateContent(true, requestCode);
    }

    /**
     * These three getters read the title bar from the panel helper, so setPanelHelper must have
     * been called first.
     */
    protected Button getPositiveButton()
    {
        return panelHelper.titleBar.rightButton;
    }

    protected Button getNegativeButton()
    {
        return panelHelper.titleBar.leftButton;
    }

    protected TextView getTitleView()
    {
        return panelHelper.titleBar.titleText;
    }

    /**
     * Created lazily on the first put or forced replace. Entries may share a code, and addListener
     * stores its entries under code -1.
     */
    private Vector<PendingCallback> listeners;

    final public NdCallbackListener<?> addListener(NdCallbackListener<?> listener)
    {
        return putListener(-1, listener);
    }

    /**
     * A null listener is not stored and null is returned. Otherwise the same listener is returned,
     * so the call can wrap a callback inline where it is passed to a request.
     */
    final public NdCallbackListener<?> putListener(int code, NdCallbackListener<?> listener)
    {
        if (null == listener) {
            return null;
        }
        if (null == listeners) {
            listeners = new Vector<PendingCallback>();
        }
        listeners.add(new PendingCallback(code, listener));

        return listener;
    }

    /**
     * With forceReplace false this just appends, leaving earlier entries with the same code in
     * place. With true it destroys and removes only the first entry with that code, then appends
     * the new one.
     */
    final public NdCallbackListener<?> replaceListener(int code, NdCallbackListener<?> listener, boolean forceReplace)
    {
        if (!forceReplace) {
            return putListener(code, listener);
        }

        if (null == listener) {
            return null;
        }
        if (null == listeners) {
            listeners = new Vector<PendingCallback>();
        }

        int count = listeners.size();
        for (int i = 0; i < count; ++i) {
            final PendingCallback hasOne = listeners.elementAt(i);
            if (hasOne.code == code) {
                hasOne.callback.destroy();
                listeners.remove(i);
                break;
            }
        }

        listeners.add(new PendingCallback(code, listener));
        return listener;
    }

    /**
     * Walks from the end so removals do not shift indices still to visit. Every entry with the
     * code is destroyed and removed, and the listener returned is the one latest in the list.
     */
    final public NdCallbackListener<?> removeListeners(int code)
    {
        if (null == listeners) {
            return null;
        }

        NdCallbackListener<?> listener = null;
        for (int i = listeners.size() - 1; i >= 0; --i) {
            if (listeners.elementAt(i).code == code) {
                if (null == listener) {
                    listener = listeners.get(i).callback;
                }
                listeners.get(i).callback.destroy();
                listeners.remove(i);
            }
        }
        return listener;
    }

    /**
     * Searching from the end returns the most recently added listener for the code. It returns
     * null when there is no match or no list yet.
     */
    final public NdCallbackListener<?> getListener(int code)
    {
        if (null == listeners) {
            return null;
        }
        NdCallbackListener<?> listener = null;
        for (int i = listeners.size() - 1; i >= 0; --i) {
            if (listeners.elementAt(i).code == code) {
                listener = listeners.get(i).callback;
                break;
            }
        }
        return listener;
    }

    /**
     * Destroys every callback before emptying the list; the list object itself is kept for reuse.
     */
    final public void clearListeners()
    {
        if (null == listeners) {
            return;
        }
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).callback.destroy();
        }
        listeners.clear();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void setCancelable2(boolean cancelable)
    {
        this.cancelable = cancelable;
    }

    public boolean getCancelable()
    {
        return cancelable;
    }

    /**
     * Returning null means the panel cannot be duplicated; the wrapper overrides this.
     */
    public NdFrameInnerContent cloneContent()
    {
        return null;
    }
}
