package com.nd.commplatform.entry;

import org.json.JSONObject;

/**
 * Incremental ("smart") update of the app: the file list to fetch first, then the patch, and the
 * size of the whole update. Read from the "SmartUpdate" object of the version answer.
 */
public class NdSmartUpdateInfo {
	private int updateSize;
	private String lowFilelistUrl;
	private int lowFilelistSize;
	private String incrementalFileUrl;
	private int incrementalFileSize;

	public NdSmartUpdateInfo(JSONObject json) {
		// optInt gives 0 for a missing or non-numeric key and optString gives "" for a missing
		// one, so no key here throws.
		updateSize = json.optInt("UpdateSize");
		lowFilelistUrl = json.optString("LowFilelistUrl");
		lowFilelistSize = json.optInt("LowFilelistSize");
		incrementalFileUrl = json.optString("IncrementalFileUrl");
		incrementalFileSize = json.optInt("IncrementalFileSize");
	}

	public int getUpdateSize() {
		return updateSize;
	}

	public String getLowFilelistUrl() {
		return lowFilelistUrl;
	}

	public int getLowFilelistSize() {
		return lowFilelistSize;
	}

	public String getIncrementalFileUrl() {
		return incrementalFileUrl;
	}

	public int getIncrementalFileSize() {
		return incrementalFileSize;
	}
}
