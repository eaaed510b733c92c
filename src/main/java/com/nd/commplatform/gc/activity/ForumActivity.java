/*
 * Hosts the forum screen. onCreate applies a configured orientation, loads the layout and reads
 * the URL and app id extras. onPostResume adds a toolbar fragment and a web fragment, each only if
 * no fragment with its tag exists, so resuming again or recreating the activity does not add
 * duplicates. Three static helpers start the screen with a URL, an app id, or the client's own app
 * id. onDestroy sends a close broadcast.
 */
package com.nd.commplatform.gc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.nd.commplatform.internal.request.AppResources;
import com.nd.commplatform.request.ConfigConstants;
import com.nd.commplatform.request.ForumToolbarFragment;
import com.nd.commplatform.request.ForumWebFragment;
import com.nd.commplatform.request.ServiceClient;

public class ForumActivity extends FragmentActivity {

	/**
	 * These keys serve both as Intent extras and as the web fragment's argument keys.
	 */
	public static String EXTRA_URL = "url"; 
	public static String EXTRA_APP_ID = "app_id";
	private FragmentManager fragmentManager;
	private String url;
	private int appId;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// -1 leaves the orientation as it is.
		if(ConfigConstants.defaultState!=-1){
			setRequestedOrientation(ConfigConstants.defaultState);
		}
		setContentView(AppResources.Layout.forumActivity);
		fragmentManager = getSupportFragmentManager();
		url = getIntent().getStringExtra(EXTRA_URL);
		// With no app id extra, appId is 0; with no URL extra, url is null. Both are passed to the
		// fragment as they are.
		appId = getIntent().getIntExtra(EXTRA_APP_ID, 0);
	}
	

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The tag lookup makes this idempotent across repeated onPostResume calls and after the
		// fragment manager restores its fragments.
		if(fragmentManager.findFragmentByTag(ForumToolbarFragment.TAG)==null){
			ForumToolbarFragment toolBarFragment = new ForumToolbarFragment();
			FragmentTransaction transtion = fragmentManager.beginTransaction();
			transtion.add(AppResources.Id.toolbarContainer, toolBarFragment, ForumToolbarFragment.TAG);
			transtion.commit();
		}

		if(fragmentManager.findFragmentByTag(ForumWebFragment.TAG)==null){
			ForumWebFragment forumFragment = new ForumWebFragment();
			Bundle args = new Bundle();
			args.putString(EXTRA_URL, url);
			args.putInt(EXTRA_APP_ID, appId);
			forumFragment.setArguments(args);
			FragmentTransaction transtion = fragmentManager.beginTransaction();
			transtion.add(AppResources.Id.contentContainer, forumFragment, ForumWebFragment.TAG);
			transtion.commit();
		}
	}

	public static void openWithUrl(Context context, String url) {
		Intent intent = new Intent(context, ForumActivity.class);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}

	public static void openWithAppId(Context context, int appId) {
		Intent intent = new Intent(context, ForumActivity.class);
		intent.putExtra(EXTRA_APP_ID, appId);
		context.startActivity(intent);
	}

	public static void open(Context context) {
		Intent intent = new Intent(context, ForumActivity.class);
		intent.putExtra(EXTRA_APP_ID, ServiceClient.getInstance().getAppId());
		context.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The close broadcast is sent before super.onDestroy.
		Intent intent = new Intent("com.nd.commplatform.forum.close");
		sendBroadcast(intent);
		super.onDestroy();
	}

}
