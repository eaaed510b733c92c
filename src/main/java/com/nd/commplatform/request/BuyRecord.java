/*
 * Holds one purchase entry: a string key, the NdBuyInfo it refers to and a long time, with plain
 * getters and setters and no checks on any value.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdBuyInfo;

public class BuyRecord {
	private String key;
	private NdBuyInfo buyInfo;
	private long time;
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public NdBuyInfo getBuyInfo() {
		return buyInfo;
	}
	
	public void setBuyInfo(NdBuyInfo buyInfo) {
		this.buyInfo = buyInfo;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
}
