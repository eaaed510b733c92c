/*
 * Runs the platform panel: it inflates a layout holding a title bar, a content container and a
 * bottom bar once, and puts a floating indeterminate spinner into the window manager. It starts a
 * NewAppTipManager that reports back through this helper's listener methods. showContent swaps the
 * one NdFrameInnerContent shown in the container and wires it back to this helper, and updateBars
 * then shows or hides the title and bottom bars from that content's flags. Counts and new-item
 * notices from the manager go to the bottom bar badges. showContent, updateBars and destroy need
 * initialize to have run first, and destroy removes the spinner and stops the manager.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.request.NewAppTipManager;
import com.nd.commplatform.request.ResourceIds;
import com.nd.commplatform.request.ContentParams;

public class NdPlatformPanelHelper implements View.OnClickListener, NewAppTipManager.NewAppListener,
		NdBottomBar.OnNewAppVisibility, NdFrameInnerContent.OnUpdateContentOuterFrameListener {

	private static final String LOG_TAG = "NdPlatformPanelHelper";

	private View panelView;
	private Context context;

	public NdTitleBar titleBar;
	private RelativeLayout contentContainer;
	private NdBottomBar bottomBar;
	private NewAppTipManager panelController;
	private WindowManager.LayoutParams layoutParams;
	private volatile WindowManager windowManager;
	private volatile ProgressBar progressBar;

	public NdPlatformPanelHelper() {
	}

	/**
	 * The views and spinner are built only on the first call, while the context is stored and
	 * panelController is replaced by a newly started manager on every call.
	 */
	public void initialize(Context context) {
		this.context = context;
		if (null == this.panelView) {
			this.panelView = LayoutInflater.from(context).inflate(
					ResourceIds.Layout.platform_panel, null);
			this.titleBar = (NdTitleBar) this.panelView.findViewById(ResourceIds.Id.title_bar);
			this.contentContainer = (RelativeLayout) this.panelView
					.findViewById(ResourceIds.Id.content_container);
			this.bottomBar = (NdBottomBar) this.panelView
					.findViewById(ResourceIds.Id.bottom_bar);
			this.bottomBar
					.setOnSwitchInnerContentListener(new NdBottomBar.OnSwitchInnerContentListener() {
						@Override
						public void onTabSwitched(int fromView, int toView) {
							// A bottom-bar tab switch is routed by target index with null params.
							ActivityRouter.switchCategory(toView, null);
						}
					});
			this.bottomBar.setOnNewAppVisibility(this);

			// 以下初始化进度提示浮框
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			// The flags keep the floating spinner from taking focus or touches, so input still
			// reaches the panel, and the params are kept for onLoadingChanged to re-apply.
			this.layoutParams = params;
			windowManager = (WindowManager) this.context
					.getSystemService(Context.WINDOW_SERVICE);
			progressBar = new ProgressBar(this.context, null,
					android.R.attr.progressBarStyleLarge);
			progressBar.setIndeterminate(true);
			// The spinner sits in the window from here on but stays invisible until
			// onLoadingChanged(true).
			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setIndeterminateDrawable(progressBar.getContext()
					.getResources()
					.getDrawable(ResourceIds.DrawableIds.loading_progress));
			windowManager.addView(progressBar, params);
		}
		this.panelController = new NewAppTipManager();
		this.panelController.start(this.context, this);
	}

	public void refreshBottomBarSelection(int view) {
		if (null != bottomBar) {
			bottomBar.selectTab(view);
		}
	}

	/**
	 * Old content is removed only when getCurrentContent finds exactly one child. The new content
	 * is told it is shown, given this helper, and inflated before its view is taken, then
	 * refreshed with the passed flag and attribute before the bars are updated. A null content
	 * still clears the old one, but the bars are left as they were.
	 */
	public void showContent(NdFrameInnerContent content, boolean refresh,
			int attribute) {
		if (this.getCurrentContent() != null) {
			contentContainer.removeAllViews();
		}
		if (content != null) {
			content.onContentShown();
			content.setPanelHelper(NdPlatformPanelHelper.this);
			content.inflateContent();
			contentContainer.addView(content.getContentView(),
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT));
			content.setOuterFrameListener((NdFrameInnerContent.OnUpdateContentOuterFrameListener) NdPlatformPanelHelper.this);
			content.refreshContent(refresh, attribute);
			this.updateBars();
		}
	}

	/**
	 * The view index and attribute are passed to the bottom bar as badge counts, then the current
	 * content re-applies the panel helper.
	 */
	public void onInnerContentSwitched(int view, int attribute) {
		if (bottomBar != null) {
			bottomBar.setBadgeCounts(view, attribute);
		}
		NdFrameInnerContent content = this.getCurrentContent();
		if (content != null)
			content.applyPanelHelper();
	}

	/**
	 * The whole bar is hidden unless refreshPending is set. A focused content gets a left button
	 * labelled with its title, whose click comes back to this helper's onClick. When hasTitle is
	 * set, a right button shows the content's name and uses its own clickListener.
	 */
	private void updateTitleBar(NdFrameInnerContent content) {
		if (!content.refreshPending) {
			titleBar.setVisibility(View.GONE);
			return;
		}

		titleBar.setVisibility(View.VISIBLE);
		// 设置左侧按钮
		if (!content.focused) {
			titleBar.setLeftButton(false,
					null, null);
		} else {
			titleBar.setLeftButton(true, content.title, this);
		}

		// 设置头部
		titleBar.setTitle(content.secondaryTitle);
		// 设置右侧按钮
		if (!content.hasTitle) {
			titleBar.setRightButton(false,
					null, null);
		} else {
			titleBar.setRightButton(true, content.name, content.clickListener);
		}
	}

	private NdFrameInnerContent getCurrentContent() {
		NdFrameInnerContent content = null;
		// Zero or several children give null, so callers skip their update.
		if (1 == contentContainer.getChildCount()) {
			content = (NdFrameInnerContent) contentContainer.getChildAt(0);
		}
		return content;
	}

	private void updateBottomBar(NdFrameInnerContent content) {
		// The bottom bar shows only while the current content allows back.
		if (!content.allowBack) {
			bottomBar.setVisibility(View.GONE);
			return;
		}

		bottomBar.setVisibility(View.VISIBLE);
	}

	protected void updateBars() {
		// An empty container hides both bars, and with two or more children neither bar is
		// changed.
		if (contentContainer.getChildCount() <= 0) {
			titleBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			return;
		}
		NdFrameInnerContent content = this.getCurrentContent();
		if (content != null) {
			this.updateTitleBar(content);
			this.updateBottomBar(content);
		}
	}

	public View getContentView() {
		return this.panelView;
	}

	/**
	 * The manager is resumed only when the new-app tip was hidden; passing true does nothing.
	 */
	public void onVisibilityChanged(boolean enable) {
		if (!enable) {
			this.panelController.onResume();
		}
	}

	@Override
	public void onLoadingChanged(boolean loadingAppCount) {
		// After destroy the spinner is null, so late loading callbacks do nothing.
		if (progressBar == null) {
			return;
		}
		progressBar.setVisibility(loadingAppCount ? View.VISIBLE
				: View.INVISIBLE);

		// The stored layout is re-applied only when showing.
		if (loadingAppCount) {
			windowManager.updateViewLayout(progressBar, layoutParams);
		}
	}

	@Override
	public void onReset() {
		// A reset refreshes only the bottom bar, and onFinished below refreshes only the title
		// bar.
		NdFrameInnerContent content = this.getCurrentContent();
		if (content != null) {
			this.updateBottomBar(content);
		}
	}

	@Override
	public void onFinished() {
		NdFrameInnerContent content = this.getCurrentContent();
		if (content != null) {
			this.updateTitleBar(content);
		}
	}

	@Override
	public void onClick(View view) {
		// The left title button lands here and clears the router history with null params.
		ActivityRouter.clearHistory((ContentParams) null);
	}

	public void destroy() {
		windowManager.removeView(progressBar);
		// Cleared after removal so onLoadingChanged stops touching the removed view.
		progressBar = null;
		panelController.destroy();
		bottomBar.cancelBadgeHide();

	}

	/**
	 * The friend and system message counts go to the bottom bar's badge, and the current content
	 * is handed the panel again so it re-reads them.
	 */
	@Override
	public void onCountUpdated(int component, int count) {
		onInnerContentSwitched(component, count);

	}

	@Override
	public void onNewItems(int component) {
		if (bottomBar != null) {
			// The component value is passed as the bottom bar's second badge count.
			bottomBar.setSecondBadgeCount(component);
		}
	}

	public void showBottomBar() {
		if (bottomBar != null) {
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideBottomBar() {
		if (bottomBar != null) {
			bottomBar.setVisibility(View.GONE);
		}
	}
	
	public int[] getBottomBarBounds(){
		if ( bottomBar != null ){
			// Returns the bottom bar's badge counts, or null before initialize.
			return bottomBar.getBadgeCounts();
		}
		return null;
	}

	public NdBottomBar getBottomBar() {
		return bottomBar;
	}

}
