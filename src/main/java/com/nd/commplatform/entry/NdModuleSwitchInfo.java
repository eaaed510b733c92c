package com.nd.commplatform.entry;

/**
 * Whether a module (by id) is switched on.
 */
public class NdModuleSwitchInfo {
	private int moudleId;
	/**
	 * False by default, so a module counts as off until set.
	 */
	private boolean enable;

	public int getMoudleId() {
		return moudleId;
	}

	public void setMoudleId(int moudleId) {
		this.moudleId = moudleId;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
