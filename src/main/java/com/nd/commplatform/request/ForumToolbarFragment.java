/*
 * Builds a forum toolbar entirely in code: a close button and a one-line title on the left, and
 * back, refresh and forward buttons on the right, over a tiled background. The view tree is
 * created in onAttach and only returned by onCreateView, so every view field exists once the
 * fragment is attached. The navigation buttons find the ForumWebFragment by its tag in the same
 * fragment manager and call its goBack, goForward or reload. In return, that fragment calls
 * setBackEnabled, setForwardEnabled and setTitle here so the toolbar mirrors the page state.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ForumToolbarFragment extends Fragment {
	/**
	 * The web fragment looks this fragment up by this tag, so it has to be the tag used when the
	 * fragment is added.
	 */
	public static final String TAG=ForumToolbarFragment.class.getSimpleName();
	
	/**
	 * Sizes are in dp and converted to pixels in initViews; the title size is in sp. The 152 dp
	 * nav width holds the 1 dp separator plus three 48 dp buttons (145 dp), leaving 7 dp spare.
	 */
	private static final int navWidthDp = 152, barHeightDp = 48, buttonWidthDp = 48, buttonHeightDp = 48, titleTextSize = 20;
	/**
	 * Alpha levels for enabled and disabled navigation icons; 100 of 255 leaves a disabled icon at
	 * about 39% opacity.
	 */
	private static final int opaqueAlpha = 255, dimmedAlpha = 100;
	
	/**
	 * Shared by every row: icons wrap their content, and each sits inside a 48x48 dp button cell.
	 */
	private LinearLayout.LayoutParams iconParams, buttonParams;
	
	private RelativeLayout root;
	private LinearLayout titleBar, navButtons;
	private ImageView closeButton, backButton, forwardButton, refreshButton;
	private TextView titleText;
	
	/**
	 * Pixel sizes filled in by initViews; they stay zero until the fragment is attached.
	 */
	private int navWidth, barHeight, buttonWidth, buttonHeight;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Views are built here, before onCreateView, and setClickListeners must come after
		// initViews or the button fields would still be null.
		initViews();
		setClickListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No inflation happens here; the root built in onAttach is returned as is.
		return root;
	}
	
	private void initViews() {
		navWidth=ScreenUtils.dpToPx(getActivity(), navWidthDp);
		barHeight=ScreenUtils.dpToPx(getActivity(), barHeightDp);
		buttonWidth=ScreenUtils.dpToPx(getActivity(), buttonWidthDp);
		buttonHeight=ScreenUtils.dpToPx(getActivity(), buttonHeightDp);
		
		// root must exist before addNavButtons and addTitleBar, because both add their views to
		// it.
		root = new RelativeLayout(getActivity());
		// build background
		BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.toolbarBackground));
		// Repeating the bitmap on both axes lets a small image fill a bar of any width.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bg.setDither(true);
		root.setBackgroundDrawable(bg);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
		
		iconParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams=new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		// Order matters: the title bar's LEFT_OF rule reads the nav buttons' id, so the nav
		// buttons must be built first.
		addNavButtons();
		addTitleBar();
	}
	
	private LinearLayout createRow() {
		LinearLayout layout = new LinearLayout(getActivity());
		// Centers a single icon or the title within its cell.
		layout.setGravity(Gravity.CENTER);
		return layout;
	}
	
	private ImageView createIcon() {
		ImageView icon = new ImageView(getActivity());
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return icon;
	}
	
	private void addNavButtons() {
		navButtons = new LinearLayout(getActivity());
		navButtons.setOrientation(LinearLayout.HORIZONTAL);
		// RelativeLayout rules refer to views by id, and the hash code gives this container one
		// without a resource id.
		navButtons.setId(navButtons.hashCode());
		navButtons.setGravity(Gravity.CENTER_VERTICAL);
		
		// build separator
		View separator = new View(getActivity());
		separator.setBackgroundResource(ResourceIds.DrawableIds.toolbarDivider);
		LinearLayout.LayoutParams separatorParams=new LinearLayout.LayoutParams(ScreenUtils.dpToPx(getActivity(), 1), LinearLayout.LayoutParams.MATCH_PARENT);
		navButtons.addView(separator, separatorParams);
		
		// build back button
		LinearLayout backButtonRow = createRow();
		backButton = createIcon();
		backButton.setImageResource(ResourceIds.DrawableIds.toolbarBack);
		// Back starts dimmed, and so does forward below. They remain clickable, since setEnabled
		// is not called here, until the web fragment reports its history through setBackEnabled
		// and setForwardEnabled.
		backButton.getDrawable().setAlpha(dimmedAlpha);
		backButtonRow.addView(backButton, iconParams);
		
		// build refresh button
		LinearLayout refreshButtonRow = createRow();
		refreshButton=createIcon();
		refreshButton.setImageResource(ResourceIds.DrawableIds.toolbarRefresh);
		refreshButtonRow.addView(refreshButton, iconParams);
		
		// build forward button
		LinearLayout forwardButtonRow = createRow();
		forwardButton=createIcon();
		forwardButton.setImageResource(ResourceIds.DrawableIds.toolbarForward);
		forwardButton.getDrawable().setAlpha(dimmedAlpha);
		forwardButtonRow.addView(forwardButton, iconParams);
		
		// add buttons to navBar
		navButtons.addView(backButtonRow, buttonParams);
		navButtons.addView(refreshButtonRow, buttonParams);
		navButtons.addView(forwardButtonRow, buttonParams);

		// setup align right
		RelativeLayout.LayoutParams buttonsDisplayParams = new RelativeLayout.LayoutParams(navWidth, barHeight);
		// Pins the button group to the right edge at the fixed 152 dp width.
		buttonsDisplayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		root.addView(navButtons, buttonsDisplayParams);
	}
	
	private void addTitleBar() {
		// With MATCH_PARENT width, the title cell takes the space left after the 48 dp close cell.
		LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight);

		// title bar
		titleBar = createRow();
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		
		// layout for center
		LinearLayout centerRow=createRow();
		// layout for close button
		LinearLayout closeButtonRow=createRow();
		
		// construct close button
		closeButton=createIcon();
		closeButton.setImageResource(ResourceIds.DrawableIds.toolbarClose);
		closeButtonRow.addView(closeButton, iconParams);

		// construct title
		titleText = new TextView(getActivity());
		titleText.setTextColor(Color.WHITE);
		titleText.setSingleLine(true);
		// A long title is cut with an ellipsis on one line instead of wrapping inside the 48 dp
		// bar.
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		titleText.setText(getResources().getString(ResourceIds.StringIds.forumTitle));
		
		titleBar.addView(closeButtonRow, buttonParams);
		titleBar.addView(centerRow, titleLayout);
		centerRow.addView(titleText);

		RelativeLayout.LayoutParams titleDisplayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barHeight);
		titleDisplayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Stretches the title bar from the left edge up to the nav buttons so the two do not
		// overlap.
		titleDisplayParams.addRule(RelativeLayout.LEFT_OF, navButtons.getId());
		root.addView(titleBar, titleDisplayParams);
	}
	
	private void setClickListeners() {
		// close button handler
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});
		
		// back button handler
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each handler looks up the web fragment when clicked; if no fragment with that
				// tag is present, the click does nothing.
				Fragment webFrag = getFragmentManager().findFragmentByTag(ForumWebFragment.TAG);
				if (webFrag!=null)
					((ForumWebFragment)webFrag).goBack();
			}
		});
		
		// forward button handler
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment webFrag = getFragmentManager().findFragmentByTag(ForumWebFragment.TAG);
				if (webFrag!=null)
					((ForumWebFragment)webFrag).goForward();
			}
		});
		
		// refresh button handler
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment webFrag = getFragmentManager().findFragmentByTag(ForumWebFragment.TAG);
				if (webFrag!=null)
					((ForumWebFragment)webFrag).reload();
			}
		});
	}
	
	/**
	 * Called by the web fragment. It may only be called after onAttach, since backButton is built
	 * there and is not null-checked.
	 */
	public void setBackEnabled(boolean enabled) {
		backButton.setEnabled(enabled);
		if (enabled)
			backButton.getDrawable().setAlpha(opaqueAlpha);
		else
			backButton.getDrawable().setAlpha(dimmedAlpha);
	}
	
	public void setForwardEnabled(boolean enabled) {
		forwardButton.setEnabled(enabled);
		if (enabled)
			forwardButton.getDrawable().setAlpha(opaqueAlpha);
		else
			forwardButton.getDrawable().setAlpha(dimmedAlpha);
	}
	
	/**
	 * Unlike the enable setters, this checks for a missing view, so a title that arrives before
	 * attach is dropped.
	 */
	public void setTitle(String title) {
		if (titleText!=null)
			titleText.setText(title);
	}
}
