/*
 * Base for actions that send a request keyed by their tag and refuse a second send while one is
 * pending.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdTag;

public abstract class ConfirmableAction extends TagAction {
	protected String pendingKey;
	protected boolean busy = false;
	public ConfirmableAction(MessageModel model, NdTag tag) {
		super(model, tag);
	}

	/**
	 * Builds the request key from the command id and the params, joined by
	 * "|".
	 */
	protected void buildKey() {
		// The key is built only once, so it is reused on every later execute. For example, command
		// 101 with params "2" and "7" gives "101|2|7".
		if (null == pendingKey) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.valueOf(tag.getCmdId()));
			for (String param: tag.getParams()) {
				sb.append("|").append(param);
			}
			pendingKey = sb.toString();
		}
	}

	protected boolean isBusy() {
		return busy;
	}

	protected void setBusy(boolean busy) {
		this.busy = busy;
	}
}
