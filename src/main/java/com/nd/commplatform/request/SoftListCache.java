/*
 * Returns the rows of a CSV file on external storage whose first column names a package installed
 * on the device. Installed package names are read from PackageManager once and kept in static
 * lists until clearCache resets them.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoftListCache {

	private static final String softListFileName = "ndsoft.txt";

	private static List<PackageInfo> installedPackages = null;
	
	private static List<String> installedPackageNames = new ArrayList<String>();
	
	private static String getSoftListPath() {

		String dir = Environment.getExternalStorageDirectory().getPath();

		// An empty or null external path falls back to "/sdcard".
		if (null == dir || dir.equals("")) {

			dir = "/sdcard";
		}

		StringBuilder path = new StringBuilder(dir);
		path.append(File.separator);
		path.append("ndcommplatform");
		path.append(File.separator);
		path.append(softListFileName);

		return path.toString();
	}

	private static boolean isPackageInstalled(String packageName,
			Context context) {

		PackageManager pm = null;

		// After the first call installedPackages stays non-null, so the list is not refreshed;
		// packages installed later are not seen until clearCache.
		if (installedPackages == null) {

			pm = context.getPackageManager();

			installedPackages = pm.getInstalledPackages(0);

			if (installedPackages != null) {

				for (int i = 0; i < installedPackages.size(); i++) {
					PackageInfo pinfo = installedPackages.get(i);
					String installedPackageName = pinfo.packageName;
					installedPackageNames.add(installedPackageName);
				}
			}
		}
		return installedPackageNames.contains(packageName);
	}

	public static List<String[]> getSoftList(Context context) {

		List<String[]> availableList = new ArrayList<String[]>();

		List<String[]> softList = DeviceUtil.readCsvFile(getSoftListPath());
		for (String[] softInfo : softList) {

			// Only rows with exactly three fields are kept; a row of two or four fields is skipped
			// even if its package is installed.
			if (softInfo != null && softInfo.length == 3) {

				if(isPackageInstalled(softInfo[0], context))
					availableList.add(softInfo);
			}
		}

		return availableList;
	}
	
	/**
	 * Clearing both lists makes the next isPackageInstalled call query PackageManager again.
	 */
	public static void clearCache () {
		
		if (null != installedPackages) {
			
			installedPackages.clear();
			installedPackages = null;
		}
		
		if (null != installedPackageNames) {
			
			installedPackageNames.clear();
		}
	}
}
