/*
 * Schema for omissive_order: the serial, the order as JSON text and a save time, after an
 * autoincrement _id.
 */
package com.nd.commplatform.request;

public class OmissiveOrderTable extends ContentTable {
	public static final String COLUMN_SERIAL                    = "serial";
	public static final String COLUMN_JSON_STR                  = "json_str";
	public static final String COLUMN_SAVE_TIME                 = "save_time";

	
	@Override
	public String getTableName() {
		return "omissive_order";
	}

	@Override
	public String getCreateSql() {
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE TABLE IF NOT EXISTS  ").append(getTableName()).append("(")
        	.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        	.append(COLUMN_SERIAL).append(" TEXT,")
        	.append(COLUMN_JSON_STR).append(" TEXT,")
        	.append(COLUMN_SAVE_TIME).append(" NUMBER);");
        return sb.toString();
	}
}
