/*
 * Base click handler bound to one NdAppPropertyItem row, with subclasses overriding the icon,
 * title and action hooks. setEnabled draws the row from those hooks. When disabled it greys the
 * icon, hides the arrow and removes the click listener; when enabled it restores them and routes
 * clicks to onAction.
 */
package com.nd.commplatform.widget;

import android.view.View;

import com.nd.commplatform.request.BitmapUtil;

public class NdAppPropertyHolder implements View.OnClickListener {
	/**
	 * Set through setUin and read by subclasses in onAction.
	 */
	protected String key;
	private NdAppPropertyItem item;

	public void bindItem(NdAppPropertyItem item) {
		this.item = item;
	}

	public void setUin(String key) {
		this.key = key;
	}

	protected int getTitleRes() {
		return 0;
	}

	protected int getIconRes() {
		return 0;
	}

	protected void onAction() {
	}

	public void onClick(View v) {
		onAction();
	}

	public void setEnabled(boolean valid) {
		// Before bindItem is called there is no row to update.
		if (null == item) {
			return;
		}
		if (!valid) {
			// The icon id is passed straight to getDrawable, so a subclass must return a real
			// drawable id; the base value 0 has no resource to find.
			item.icon.setImageDrawable(BitmapUtil.toDisabledDrawable(item.getResources().getDrawable(getIconRes())));
			item.title.setText(getTitleRes());
			item.arrow.setVisibility(View.INVISIBLE);
			item.setOnClickListener(null);
		} else {
			item.icon.setImageDrawable(item.getResources().getDrawable(getIconRes()));
			item.title.setText(getTitleRes());
			item.arrow.setVisibility(View.VISIBLE);
			item.setOnClickListener(this);
		}
	}
}
