package com.nd.commplatform.request;

import android.content.Context;

import java.io.File;

/**
 * The QR code images cached for the logged-in account.
 */
public class QrCodeCache {

	private static final String DIR_NAME = "qrcode";

	public static void clearCache(Context context) {
		File[] files = new File(context.getCacheDir(), DIR_NAME).listFiles();
		// listFiles gives null when the directory is missing or cannot be read.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only entries directly in the directory are deleted; the directory stays, and a
			// subdirectory is removed only when it is empty.
			file.delete();
		}
	}
}
