/*
 * Shows one achievement's name, description, display text and icon, plus a share button. A caller
 * uses open to store the achievement and a user id under callback id 3003 and route to category
 * 107. On the first updateContent this content reads those extras back, removes the stored entry,
 * and fills its views. The icon starts as the bundled default, grayed while the achievement is
 * locked, and is replaced by a fetched icon that gets the same gray treatment.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppAchieveInfo;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class AchievementDetailContent extends NdFrameInnerContent {
	
	/**
	 * Extra key shared by open, which writes it, and loadFromArguments, which reads it back.
	 */
	public static final String ACHIEVEMENT_INFO_KEY = "NdAppAchieveInfo"; 
	
	private ImageView iconView;
	private TextView nameView;
	private TextView descView;
	private TextView displayTextView;
	private Button actionButton;
	
	/**
	 * Set only by loadFromArguments and stays null if no params were stored, which makes
	 * updateContent and fillViews stop early.
	 */
	private NdAppAchieveInfo achieveInfo;
	/**
	 * May be null; the visibility check in updateContent treats a null uin like the logged-in
	 * user's own.
	 */
	private String uin;
	
	@Override
	protected void updateContent(boolean firstLoad, int page) {
		// The stored params are removed on the first read, so a later refresh would find nothing
		// to load.
		if (!firstLoad) {
			return;
		}
		loadFromArguments();
		
		if (null == achieveInfo) {
			return;
		}
		// sharing is offered only for the logged-in user's own unlocked achievement
		if (uin != null && !uin.equals(ServiceClient.getInstance().getLoginUin())) {
			actionButton.setVisibility(View.GONE);
		} else {
			if (achieveInfo.isUnlock()) {
				actionButton.setVisibility(View.VISIBLE);
			} else {
				actionButton.setVisibility(View.GONE);
			}
		}
		fillViews();
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = "";
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = true;
		scrollable = true;
	}
	
	public AchievementDetailContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.achievementDetail, null);
	}

	@Override
	protected void bindView(View contentView) {
		iconView = (ImageView)findViewById(ResourceIds.Id.achievementIcon);
		nameView = (TextView)findViewById(ResourceIds.Id.achievementName);
		descView = (TextView)findViewById(ResourceIds.Id.achievementDesc);
		displayTextView = (TextView)findViewById(ResourceIds.Id.achievementDisplayText);
		actionButton = (Button)findViewById(ResourceIds.Id.achievementShareButton);
		actionButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = getContext().getString(ResourceIds.StringIds.achievementShareText);
				// Share type 2 with the achievement id; achieveInfo is read at click time, after
				// updateContent has filled it.
				SharePublishView.sendInfoShare(text, 2, achieveInfo.getAchievementId());
			}
		});
	}
	
	public static void open(NdAppAchieveInfo info, String uin) {
		// Uses the same id 3003 that loadFromArguments looks up, so the two must stay in step.
		ContentParams params = new ContentParams(3003);
		params.putExtra(ACHIEVEMENT_INFO_KEY, info);
		params.putExtra("uin", uin);
		ActivityRouter.popCategory(107, params);
	}
	
	private void loadFromArguments() {
		ContentParams input = ActivityRouter.getCallback(3003);
		if (input != null) {
			achieveInfo = (NdAppAchieveInfo) input
					.getExtra(ACHIEVEMENT_INFO_KEY);
			uin = (String)input.getExtra("uin");
		}
		
		// Runs whether or not params were found, so the stored entry is read by this content at
		// most once.
		ActivityRouter.unregisterCallbackById(3003);
		if (achieveInfo != null) {
			secondaryTitle = achieveInfo.getAchievementName();
		} else {
			secondaryTitle = "";
		}
		// Runs after secondaryTitle is set, so the achievement name, or an empty string, is in
		// place first.
		notifyFinished();
	}
	
	private void fillViews() {
		if (null == achieveInfo) {
			return;
		}
		nameView.setText(achieveInfo.getAchievementName());
		descView.setText(achieveInfo.getDescription());
		displayTextView.setText(achieveInfo.getDisplayText());
		
		loadIcon();
	}
	
	private void loadIcon() {
		// A locked achievement gets a grayed copy of the default drawable, matching how a fetched
		// icon is shown while locked.
		if (!achieveInfo.isUnlock()) {
			Bitmap unlockIcon = BitmapFactory.decodeResource(getContext().getResources(), ResourceIds.DrawableIds.achievementDefaultIcon);
			unlockIcon = BitmapUtil.toGrayBitmap(unlockIcon);
			iconView.setImageBitmap(unlockIcon);
		} else {
			iconView.setImageResource(ResourceIds.DrawableIds.achievementDefaultIcon);
		}

		ServiceClient client = ServiceClient.getInstance();
		NdCallbackListener<NdIcon> iconCallback = new NdCallbackListener<NdIcon>() {
			
			@Override
			public void callback(int errCode, NdIcon iconV) {
				if (null == iconV || errCode != 0) {
					return;
				}

				Bitmap icon = iconV.getImg();
				if (icon == null) {
					return;
				}
				
				// The checksum from the response is stored on the info, so a later fetch passes
				// the new value.
				achieveInfo.setCheckSum(iconV.getCheckSum());
				
				if (!achieveInfo.isUnlock()) {
					iconView.setImageBitmap(BitmapUtil.toGrayBitmap(icon));
				} else {
					iconView.setImageBitmap(icon);
				}
				return;
			}
		};
		// Registered with the base content before the request starts.
		addListener(iconCallback);
		// Passes the achievement id, the checksum held on the info, a fixed 1 and the context.
		client.fetchAchievementIcon(achieveInfo.getAchievementId(), 
				achieveInfo.getCheckSum(), 
				1, 
				super.getContext(), 
				iconCallback);
	}
}
