/*
 * Schema for pause_ad: thirteen data columns after an autoincrement _id. The names are shared as
 * constants with PauseAdDao, so inserts, updates, filters and the projection all use the same
 * spellings.
 */
package com.nd.commplatform.request;

public class PauseAdTable extends ContentTable {
    public static final String COLUMN_AD_ID = "ad_id";
    public static final String COLUMN_BELONG_APP_ID = "belong_app_id";
    public static final String COLUMN_AD_TYPE = "ad_type";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_GAME_CENTER_TARGET_TYPE = "game_center_target_type";
    public static final String COLUMN_GAME_CENTER_TARGET_ACTION = "game_center_target_action";
    public static final String COLUMN_NORMAL_TARGET_TYPE = "normal_target_type";
    public static final String COLUMN_NORMAL_TARGET = "normal_target";
    public static final String COLUMN_ITEM_RANK = "item_rank";
    /**
     * Holds 0 or 1; PauseAdDao writes 0 on insert and changes it by target_app_identifier.
     */
    public static final String COLUMN_INSTALLED = "installed";
    public static final String COLUMN_TARGET_APP_IDENTIFIER = "target_app_identifier";
    public static final String COLUMN_AD_SUMMARY = "ad_summary";
    /**
     * Also 0 or 1, set by image_url and read back as the entry's enabled flag.
     */
    public static final String COLUMN_IMAGE_DOWNLOADED = "image_downloaded";
    
    @Override
    public String getTableName() {
        return "pause_ad";
    }
    
    @Override
    public String getCreateSql() {
        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS leaves an existing table untouched, so columns added here do not appear in
        // a table created earlier.
        sb.append(" CREATE TABLE IF NOT EXISTS  ").append(getTableName()).append("(")
        	.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        	.append(COLUMN_AD_ID).append(" INTEGER,")
        	.append(COLUMN_BELONG_APP_ID).append(" INTEGER,")
        	.append(COLUMN_AD_TYPE).append(" INTEGER,")
        	.append(COLUMN_IMAGE_URL).append(" TEXT,")
        	.append(COLUMN_GAME_CENTER_TARGET_TYPE).append(" INTEGER,")
        	.append(COLUMN_GAME_CENTER_TARGET_ACTION).append(" TEXT,")
        	.append(COLUMN_NORMAL_TARGET_TYPE).append(" INTEGER,")
        	.append(COLUMN_NORMAL_TARGET).append(" TEXT,")
        	.append(COLUMN_ITEM_RANK).append(" INTEGER,")
        	.append(COLUMN_INSTALLED).append(" INTEGER,")
        	.append(COLUMN_TARGET_APP_IDENTIFIER).append(" TEXT,")
        	.append(COLUMN_AD_SUMMARY).append(" TEXT,")
        	.append(COLUMN_IMAGE_DOWNLOADED).append(" INTEGER);");
        return sb.toString();
    }
}
