/*
 * Schema for page_rank: an ad type and a page rank per row, both INTEGER, after an autoincrement
 * _id.
 */
package com.nd.commplatform.request;

public class PageRankTable extends ContentTable {
	public static final String COLUMN_AD_TYPE                = "ad_type";
	public static final String COLUMN_PAGE_RANK              = "page_rank";
	
	/**
	 * Same "_id DESC" as DEFAULT_ORDER, listing the newest rows first.
	 */
	public static final String ORDER_BY_ID_DESC              = DEFAULT_ORDER;

	@Override
	public String getTableName() {
		return "page_rank";
	}

	@Override
	public String getCreateSql() {
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE TABLE IF NOT EXISTS  ").append(getTableName()).append("(")
        	.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        	.append(COLUMN_AD_TYPE).append(" INTEGER,")
        	.append(COLUMN_PAGE_RANK).append(" INTEGER);");
        return sb.toString();
	}
}
