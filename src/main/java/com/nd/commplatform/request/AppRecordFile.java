/*
 * Keeps a comma-separated text file on external storage with one line per app: package name, app
 * label and version code. recordCurrentApp reads these three values for the running app and
 * upserts that line, rewriting the whole file each time.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class AppRecordFile {
	private static String recordFileName = "ndsoft.txt";
	
	/**
	 * Builds root/ndcommplatform/ndsoft.txt, using "/sdcard" when the storage root is empty.
	 */
	private static String getRecordFilePath() {
		String storageRoot = Environment.getExternalStorageDirectory().getPath();
		if (storageRoot == null || storageRoot.equals("")) {
			storageRoot = "/sdcard";
		}
		StringBuilder pathBuilder = new StringBuilder(storageRoot);
		pathBuilder.append(File.separator);
		pathBuilder.append("ndcommplatform");
		pathBuilder.append(File.separator);
		pathBuilder.append(recordFileName);
		
		return pathBuilder.toString();
	}
	
	public static void recordCurrentApp(Context context) {
		// Without mounted storage nothing is read or written.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		PackageManager pkgManager = context.getPackageManager();
		String packageName = context.getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (Exception e) {
			return;
		}
		
		String appName = pkgManager.getApplicationLabel(packageInfo.applicationInfo).toString();
		upsertRecord(packageName, appName, String.valueOf(packageInfo.versionCode));
	}
	
	/**
	 * Rows from the file that do not have exactly three fields are dropped from the rewritten
	 * file. Every row whose first field equals key gets the new values; if none matches, a line is
	 * appended. For example, a file holding "a,A,1" upserted with b,B,2 becomes
	 * "a,A,1\r\nb,B,2\r\n".
	 */
	private static void upsertRecord(String key, String value1, String value2) {
		if (key == null) {
			return;
		}
		if (value1 == null) {
			value1 = "";
		}
		if (value2 == null) {
			value2 = "";
		}
		ArrayList<String[]> recordList = null;
		
		recordList = DeviceUtils.readRecords(getRecordFilePath());
		
		boolean updated = false;
		StringBuffer buffer = new StringBuffer();
		for (String[] row : recordList) {
			if (row == null || row.length != 3) {
				continue;
			}
			if (row[0].equals(key)) {
				buffer.append(key).append(",").append(value1).append(",").append(value2).append("\r\n");
				updated = true;
			}
			else {
				buffer.append(row[0]).append(",").append(row[1]).append(",").append(row[2]).append("\r\n");
			}
		}
		if (!updated) {
			buffer.append(key).append(",").append(value1).append(",").append(value2).append("\r\n");
		}
		DeviceUtils.writeText(getRecordFilePath(), buffer.toString());
	}
}
