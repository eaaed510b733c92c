/*
 * Starts the update download for a new app version. It packs the version's URL, app name, size and
 * target file path into an Intent for ND2VersionUpdateService, and uses the platform app id as the
 * notification id.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdNewAppVersionInfo;
import com.nd.commplatform.entry.NdSmartUpdateInfo;
import com.nd.commplatform.versionupdate.ND2VersionUpdateService;

public class AppUpdateLauncher {
	
	public static void start(final NdNewAppVersionInfo appVerion, final Context context){
		startDownload(
				appVerion.getNewVersionUrl(), 
				appVerion.getAppName(), 
				appVerion.getNewVersion(), 
				appVerion.getSoftSize(),
				appVerion.getSmartUpdateInfo(),
				context
        );
	}
	/**
	 * @param fUrl downfile's url
	 * @param size apk's size
	 */
	private static void startDownload(
		final String fUrl, 
		final String appName,
		final String fileName, 
		final long size, 
		final NdSmartUpdateInfo smartUpdateInfo,
		final Context context
	) {
		String name = appName;
		if(appName != null && !appName.trim().equals("")){
			name = appName;
		}
				
		//must had sdcard
		String downloadPath = Environment.getExternalStorageDirectory().getPath();
		// The download directory is the external storage path plus /ndcommplatform/downapp/. If
		// the storage path is null or empty, a fixed /sdcard path is used instead, and the same
		// suffix is still appended.
		if(downloadPath != null && !downloadPath.equals("")){		
		}else {
			downloadPath = "/sdcard/ndcommplatform/downapp/";
		}
		downloadPath += "/ndcommplatform/downapp/";
		
		String path = downloadPath;
		
		Intent intent = new Intent(context, ND2VersionUpdateService.class);

		intent.putExtra("url", fUrl);
		intent.putExtra("name", name);
		intent.putExtra("size",size);
		intent.putExtra("notifyId", NdCommplatform.getInstance().getAppId());
		
		// With a non-blank name the target is a file in that directory: name Game and version 1.2
		// give .../ndcommplatform/downapp/Game_1.2.apk. A blank name passes only the directory.
		if(name ==null|| name.trim().equals("")){
			intent.putExtra("sdCardPath", path);
		}else{
			intent.putExtra("sdCardPath", path + name + "_" + fileName + ".apk");
		}

		context.startService(intent);
	}
}
