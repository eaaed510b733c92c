/*
 * Renders one exit-ad entry as a single child view chosen by project type: 1 is an image with an
 * optional title, 2 is text, 3 is image plus text, and 4 is a fixed game-center entry. setProject
 * stores the entry, rebuilds the child and installs a click handler. The downloaded icon bitmap is
 * held in a field and recycled on every rebuild and in destroy. onMeasure sizes the child once, to
 * the view's width times a fixed height ratio.
 */
package com.nd.commplatform.gc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.internal.request.AppResources;
import com.nd.commplatform.request.EntryClickListener;
import com.nd.commplatform.request.ExitAdEntry;
import com.nd.commplatform.request.GameCenterLauncher;
import com.nd.commplatform.request.ImageDownloader;
import com.nd.commplatform.request.LabelEntry;
import com.nd.commplatform.request.ToastHelper;
import com.nd.commplatform.request.PackageChecker;
import com.nd.commplatform.request.SdCardImageCache;

public class NdProjectView extends LinearLayout {

	private ExitAdEntry project;
	private View contentView;
	private ImageView iconView;
	private TextView titleView;
	private TextView subtitleView;
	private TextView tagView;
	/**
	 * Cleared by setProject so that new content is sized again on the next measure.
	 */
	private boolean sizeApplied = false;
	/**
	 * Height as a fraction of width; for example, a width of 1000 px gives a height of 460 px.
	 */
	private float aspectRatio = 0.46f;
	/**
	 * Owned by this view; it is recycled before a new one is fetched and in destroy.
	 */
	private Bitmap iconBitmap;

	public NdProjectView(Context context) {
		super(context);
	}

	public NdProjectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProject(ExitAdEntry mProject) {
		project = mProject;
		sizeApplied = false;
		buildContent();
		// Type 4 is the game center entry
		if(mProject.getProjectType()==4){
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					// When the game center is installed it opens with fixed arguments; otherwise a
					// toast is shown and the app center opens instead.
					if(PackageChecker.isGameCenterInstalled(getContext())){
						GameCenterLauncher.openNavigatorGroup(getContext(), 3, 1);
					}else{
						ToastHelper.showToast(getContext(), getContext().getResources().getString(AppResources.StringIds.gameCenterMissing));
						NdCommplatform.getInstance().ndEnterAppCenter(0, getContext(), 104112);
					}
					
				}
			});
		}else{
			// Every type other than 4 uses the generic entry listener.
			setOnClickListener(new EntryClickListener(project,getContext()));
		}
	}
	

	private void buildContent() {
		// Clearing the children and contentView means an unknown type leaves this view empty.
		removeAllViews();
		this.contentView = null;
		if(iconBitmap!=null){
			// The old bitmap is recycled only after removeAllViews has detached the image view
			// that showed it.
			iconBitmap.recycle();
			iconBitmap = null;
		}

		// If no image URL is set or getBitmap returns null, the image view keeps its layout
		// default.
		if(!TextUtils.isEmpty(project.getImageUrl()))
			iconBitmap = ImageDownloader.getInstance().getBitmap(project.getImageUrl(),SdCardImageCache.PageType.Exit);

		switch(project.getProjectType()){
		case 1:
			// image with an optional title
			contentView = LayoutInflater.from(this.getContext()).inflate(AppResources.Layout.projectImage, null);
			iconView = (ImageView) contentView.findViewById(AppResources.Id.image);
			titleView = (TextView) contentView.findViewById(AppResources.Id.title);
			if(iconBitmap!=null){
				iconView.setImageBitmap(iconBitmap);
			}
			// A title of only whitespace counts as missing and is hidden.
			if(project.getMainTitle()==null || project.getMainTitle().trim().equals("")){
				titleView.setVisibility(View.GONE);
			}else{
				titleView.setText(project.getMainTitle());
				titleView.setVisibility(View.VISIBLE);
			}

			break;
		case 2:
			// text only, with an optional label
			contentView = LayoutInflater.from(this.getContext()).inflate(AppResources.Layout.projectText, null);
			titleView = (TextView) contentView.findViewById(AppResources.Id.title);
			subtitleView = (TextView) contentView.findViewById(AppResources.Id.subtitle);
			tagView = (TextView) contentView.findViewById(AppResources.Id.tag);

			titleView.setText(project.getMainTitle());
			subtitleView.setText(project.getSubTitle());

			// Only the first label is shown.
			if(project.getLabels()==null || project.getLabels().size()<=0){

				tagView.setVisibility(View.GONE);
			}else{
				LabelEntry label = (LabelEntry) project.getLabels().get(0);
				tagView.setText(label.getName());
				// The font color is stored without '#'; for example "FF0000" becomes "#FF0000".
				if(label.getFontColor()!=null && !label.getFontColor().trim().equals("")){
					tagView.setTextColor(Color.parseColor("#"+label.getFontColor()));
				}
				tagView.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			// image with texts and an optional label
			contentView = LayoutInflater.from(this.getContext()).inflate(AppResources.Layout.projectImageText, null);
			iconView = (ImageView) contentView.findViewById(AppResources.Id.image);
			titleView = (TextView) contentView.findViewById(AppResources.Id.title);
			subtitleView = (TextView) contentView.findViewById(AppResources.Id.subtitle);
			tagView = (TextView) contentView.findViewById(AppResources.Id.tag);
			if(iconBitmap!=null){
				iconView.setImageBitmap(iconBitmap);
			}
			titleView.setText(project.getMainTitle());
			subtitleView.setText(project.getSubTitle());

			if(project.getLabels()==null || project.getLabels().size()<=0){
				tagView.setVisibility(View.GONE);
			}else{
				LabelEntry label = (LabelEntry) project.getLabels().get(0);
				tagView.setText(label.getName());
				if(label.getFontColor()!=null && !label.getFontColor().trim().equals("")){
					tagView.setTextColor(Color.parseColor("#"+label.getFontColor()));
				}				tagView.setVisibility(View.VISIBLE);
			}

			break;
		case 4:
			// game center entry with a fixed title
			contentView = LayoutInflater.from(this.getContext()).inflate(AppResources.Layout.projectText, null);
			titleView = (TextView) contentView.findViewById(AppResources.Id.title);
			subtitleView = (TextView) contentView.findViewById(AppResources.Id.subtitle);
			tagView = (TextView) contentView.findViewById(AppResources.Id.tag);

			// This overload of setText takes a string resource id.
			titleView.setText(AppResources.StringIds.gameCenterTitle);
			subtitleView.setVisibility(View.GONE);
			tagView.setVisibility(View.GONE);			
			break;
		default:
			break;
		}

		if(this.contentView!=null){
			// The entry's background color goes on the child view, not on this layout.
			contentView.setBackgroundColor(project.getBgColorValue());
			addView(contentView);
		}
	}

	// Sizes the content once to the view width with a fixed aspect ratio
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (sizeApplied) {
			return;
		}
		// getWidth reports the width from the last layout and is 0 before the first one, so sizing
		// waits for a later measure pass.
		int width = getWidth();
		if (contentView != null && width > 0 && aspectRatio > 0) {
			ViewGroup.LayoutParams lp = contentView.getLayoutParams();
			if (lp == null) {
				// Unqualified LayoutParams here resolves to LinearLayout.LayoutParams, inherited
				// from the superclass.
				lp = new LayoutParams(width, (int) (width * aspectRatio));
			} else {
				lp.width = width;
				lp.height = (int) (width * aspectRatio);
			}
			contentView.setLayoutParams(lp);
			sizeApplied = true;
		}
	}


	public void destroy() {

		 // Releases the bitmap only; the child view stays attached.
		 if(iconBitmap!=null){
			 iconBitmap.recycle();
			 iconBitmap = null;
		 }
	}
}
