package com.nd.commplatform.entry;

/**
 * Page of the settings to open.
 */
public enum NdSetEnum {
	/**
	 * Reordering these constants changes their ordinal() and compareTo results.
	 */
	MORE, PASS_MANAGE, RECHARGE, RECORDS, SET_PERMISSIONS, SET_PERSON_INFO, RECHARGE_RECORDS, CONSUME_RECORDS
}
