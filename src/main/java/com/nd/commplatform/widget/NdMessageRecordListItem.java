/*
 * Record row showing a date, a type and a detail line. The three views are found after inflation
 * and filled through setters.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.core.AppResources;

public class NdMessageRecordListItem extends RelativeLayout {

	public TextView		dateView;
	public TextView		typeView;
	public TextView		detailView;
	
	public NdMessageRecordListItem(Context context) {
		super(context);
	}
	
	public NdMessageRecordListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NdMessageRecordListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}
	
	private void bindViews() {
		dateView = (TextView) findViewById(AppResources.Id.recordDate);
		typeView = (TextView) findViewById(AppResources.Id.recordType);
		detailView = (TextView) findViewById(AppResources.Id.recordDetail);
	}
	
	/**
	 * These setters need inflation to have finished, because the views are looked up in
	 * onFinishInflate.
	 */
	public void setDate(String date) {
		dateView.setText(date);
	}
	
	public void setType(String type) {
		typeView.setText(type);
	}
	
	public void setDetail(String detail) {
		detailView.setText(detail);
	}
}
