/*
 * Description block for an activity page that shows text in an NdTextView and opens web links
 * found in that text. After inflation it looks up the text view and an extra TextView.
 * setDescription sets the content and scans it with URL_PATTERN. If links are found, it attaches a
 * click handler that opens a single link directly or offers a list dialog to choose among several.
 */
package com.nd.commplatform.uap.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.core.request.AppResources;
import com.nd.commplatform.widget.NdTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NdActivityDescriptionExtView extends RelativeLayout {
	private NdTextView textView;
	public TextView extraView;
	private CharSequence[] linkTexts;
	
	public NdActivityDescriptionExtView(Context context) {
		super(context);
	}

	public NdActivityDescriptionExtView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdActivityDescriptionExtView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	/**
	 * When no link is found, linkTexts and any click listener set by an earlier call are left
	 * unchanged.
	 */
	public void setDescription(CharSequence sequence) {
		textView.setContent(sequence);
		Matcher matcher = URL_PATTERN.matcher(sequence);
		List<String> list = new ArrayList<String>(2);
		while (matcher.find()) {
			list.add(matcher.group());
		}
		int c = list.size();
		if (c > 0) {
			linkTexts = new CharSequence[c];
			list.toArray(linkTexts);
			bindLinkClick();
		}
	}
	
	private void bindLinkClick() {
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With two or more links, the dialog lists the matched strings and opens the
				// chosen one; a touch outside the dialog does not cancel it.
				if (linkTexts.length == 1) {
					openUrl((String)linkTexts[0]);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setItems(linkTexts, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openUrl((String)linkTexts[which]);
						}
					});
					AlertDialog dialog = builder.show();
					dialog.setCanceledOnTouchOutside(false); 
				}
			}
		});
	}
	
	private void openUrl(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		getContext().startActivity(intent);
	}
	
	private void initViews() {
		textView = (NdTextView)findViewById(AppResources.Id.activityDescription);
		// Content is set to opaque black, ARGB 0xff000000, at size 15 in whatever unit NdTextView
		// uses.
		textView.setContentColor(0xff000000);
		textView.setContentSize(15);
		extraView = (TextView)findViewById(AppResources.Id.activityDescriptionExtra);
	}
	
	private final static Pattern URL_PATTERN = Pattern.compile(
			"http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?");		
}
