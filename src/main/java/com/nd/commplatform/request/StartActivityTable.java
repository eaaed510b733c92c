/*
 * Describes the SQLite table start_activity, which holds an activity's app id, image URL, text,
 * color, link and time window. ORDER_BY puts rows with the latest begin time first and, when begin
 * times are equal, the earliest end time first. getCreateSql uses IF NOT EXISTS, so running it on
 * a database that already has the table leaves the table unchanged.
 */
package com.nd.commplatform.request;

public class StartActivityTable extends ContentTable {
	public static final String ACTIVITY_ID = "activity_id";
	public static final String BELONG_APP_ID = "belong_app_id";
	public static final String ACTIVITY_IMAGE_URL = "activity_image_url";
	public static final String ACTIVITY_TEXT = "activity_text";
	public static final String TEXT_COLOR = "text_color";
	/**
	 * Holds the color as an integer next to its text form in text_color.
	 */
	public static final String TEXT_COLOR_INT = "text_color_int";
	public static final String ACTIVITY_LINK = "activity_link";
	public static final String BEGIN_TIME_LONG = "begin_time_long";
	public static final String END_TIME_LONG = "end_time_long";
	
	public static final String ORDER_BY = BEGIN_TIME_LONG + " DESC, " + END_TIME_LONG + " ASC";
	
	@Override
	public String getTableName() {
		return "start_activity";
	}

	@Override
	public String getCreateSql() {
		StringBuilder sbStringBuilder = new StringBuilder();
		sbStringBuilder.append(" CREATE TABLE IF NOT EXISTS  ")
		.append(getTableName())
		.append("(")
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		.append(ACTIVITY_ID).append(" INTEGER,")
		.append(BELONG_APP_ID).append(" INTEGER,")
		.append(ACTIVITY_IMAGE_URL).append(" TEXT,")
		.append(ACTIVITY_TEXT).append(" TEXT,")
		.append(TEXT_COLOR).append(" TEXT,")
		.append(TEXT_COLOR_INT).append(" INTEGER,")
		.append(ACTIVITY_LINK).append(" TEXT,")
		.append(BEGIN_TIME_LONG).append(" BIGINT,")
		.append(END_TIME_LONG).append(" BIGINT);");
		
		return sbStringBuilder.toString();
	}
}
