/*
 * Describes the SQLite table start_ad, which holds a primary and a background image URL with begin
 * and end times for each config and app id. ORDER_BY sorts rows by the newest begin time first and
 * breaks ties by the earliest end time.
 */
package com.nd.commplatform.request;

public class StartAdTable extends ContentTable {
	public static final String CONFIG_ID = "config_id";
	public static final String BELONG_APP_ID = "belong_app_id";
	public static final String PRIMARY_IMAGE_URL = "primary_image_url";
	public static final String BACKGROUND_IMAGE_URL = "background_image_url";
	public static final String BEGIN_TIME_LONG = "begin_time_long";
	public static final String END_TIME_LONG = "end_time_long";
	
	public static final String ORDER_BY = BEGIN_TIME_LONG + " DESC, " + END_TIME_LONG + " ASC";
	
	@Override
	public String getTableName() {
		return "start_ad";
	}

	@Override
	public String getCreateSql() {
		StringBuilder sbStringBuilder = new StringBuilder();
		// IF NOT EXISTS makes the statement do nothing when the table is already there; _id is an
		// autoincrement key.
		sbStringBuilder.append(" CREATE TABLE IF NOT EXISTS  ")
		.append(getTableName())
		.append("(")
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		.append(CONFIG_ID).append(" INTEGER,")
		.append(BELONG_APP_ID).append(" INTEGER,")
		.append(PRIMARY_IMAGE_URL).append(" TEXT,")
		.append(BACKGROUND_IMAGE_URL).append(" TEXT,")
		.append(BEGIN_TIME_LONG).append(" BIGINT,")
		.append(END_TIME_LONG).append(" BIGINT);");
		
		return sbStringBuilder.toString();
	}
}
