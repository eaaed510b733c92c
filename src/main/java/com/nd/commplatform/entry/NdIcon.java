package com.nd.commplatform.entry;

import android.graphics.Bitmap;

/**
 * An icon (user portrait, app icon ...) by id and size; the check sum tells whether it changed.
 */
public class NdIcon {
	private String id;
	private int dimension;
	private String checkSum;
	/**
	 * cached and img are set separately, so cached may be true while img is still null. Check img
	 * before drawing it.
	 */
	private boolean cached;
	private Bitmap img;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getDimension() {
		return dimension;
	}

	public void setDimension(int dimension) {
		this.dimension = dimension;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public Bitmap getImg() {
		return img;
	}

	public void setImg(Bitmap img) {
		this.img = img;
	}
}
