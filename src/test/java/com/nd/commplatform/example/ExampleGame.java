package com.nd.commplatform.example;

import android.app.Activity;
import android.os.Bundle;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.OnInitCompleteListener;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.request.ServiceConfig;

/**
 * An example game: it does the host's part and no more. It points the platform's server setting
 * at {@link #serverAddress}, gives its app id and key, and starts the platform with ndInit; from
 * there the library's own classes run.
 */
public class ExampleGame extends Activity {

	public static final int APP_ID = 100001;
	public static final String APP_KEY = "example-app-key";

	/**
	 * Static so a test can set it before the activity is built; onCreate reads it.
	 */
	public static String serverAddress = "http://127.0.0.1:8080/";

	/** What ndInit answered at once, and what start-up reported when it was over (null until then). */
	public int ndInitResult;
	/**
	 * Boxed so that null means start-up has not reported yet.
	 */
	public Integer initResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before ndInit, so start-up's requests go to this address.
		ServiceConfig.setServerAddress(serverAddress);

		NdAppInfo appInfo = new NdAppInfo();
		appInfo.setAppId(APP_ID);
		appInfo.setAppKey(APP_KEY);
		// The immediate answer is kept apart from the code reported when start-up ends.
		ndInitResult = NdCommplatform.getInstance().ndInit(this, appInfo, new OnInitCompleteListener() {
			@Override
			public void finishInitProcess(int code) {
				initResult = code;
			}
		});
	}
}
