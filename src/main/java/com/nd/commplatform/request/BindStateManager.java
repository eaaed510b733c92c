package com.nd.commplatform.request;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Whether the logged-in account needs no more phone-bind prompt, kept per account (uin) in a file
 * under ConfigConstants.bindPath on the external storage.
 */
public class BindStateManager {

	/**
	 * Holds the state of whichever uin was current at the last load, save or cancel.
	 */
	private static boolean bound = false;

	private static File getStateFile() {
		String root = Environment.getExternalStorageDirectory().getPath();
		if (root == null || root.equals("")) {
			// Used when the storage path comes back empty.
			root = "/sdcard";
		}
		// One file per uin, so each account on the device keeps its own state.
		return new File(root + ConfigConstants.bindPath, String.valueOf(SessionState.uin));
	}

	/**
	 * Reads the stored state of the logged-in account.
	 */
	public static void load(Context context) {
		byte[] data = DeviceUtils.readFile(getStateFile().getPath());
		// Only a file whose trimmed text is "1" counts as bound; a missing or unreadable file
		// means not bound.
		bound = data != null && new String(data).trim().equals("1");
	}

	public static boolean isBound() {
		return bound;
	}

	public static boolean shouldPromptBind() {
		return !bound;
	}

	public static void saveBindState(Context context, boolean isBound) {
		// The cached flag changes even when the write below fails.
		bound = isBound;
		File file = getStateFile();
		try {
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			// A single byte, '1' or '0', which load reads back.
			fos.write(isBound ? '1' : '0');
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void persistBindState(Context context, boolean isBound) {
		saveBindState(context, isBound);
	}

	/**
	 * Forgets the stored state, so the next check asks the server again.
	 */
	public static void cancelBind(Context context) {
		bound = false;
		// A missing file is the same as not bound, so load gives false afterwards.
		getStateFile().delete();
	}
}
