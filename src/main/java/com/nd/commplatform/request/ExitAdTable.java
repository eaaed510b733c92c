/*
 * Defines the exit_ad table: column-name constants, an id-descending sort order and the CREATE
 * statement that builds nineteen data columns after an autoincrement _id. getCreateSql builds the
 * statement from the same constants, so renaming a constant also renames the created column.
 */
package com.nd.commplatform.request;

public class ExitAdTable extends ContentTable {
	public static final String COLUMN_AD_ID                  = "ad_id";
	public static final String COLUMN_BELONG_APP_ID          = "belong_app_id";
	public static final String COLUMN_AD_TYPE                = "ad_type";
	public static final String COLUMN_IMAGE_URL              = "image_url";
	public static final String COLUMN_GAME_CENTER_TARGET_TYPE   = "game_center_target_type";
	public static final String COLUMN_GAME_CENTER_TARGET_ACTION = "game_center_target_action";
	public static final String COLUMN_NORMAL_TARGET_TYPE     = "normal_target_type";
	public static final String COLUMN_NORMAL_TARGET          = "normal_target";
	public static final String COLUMN_ITEM_RANK              = "item_rank";
	public static final String COLUMN_INSTALLED              = "installed";
	public static final String COLUMN_TARGET_APP_IDENTIFIER  = "target_app_identifier";
	public static final String COLUMN_AD_SUMMARY             = "ad_summary";
	public static final String COLUMN_PROJECT_TYPE           = "project_type";
	public static final String COLUMN_MAIN_TITLE             = "main_title";
	public static final String COLUMN_SUB_TITLE              = "sub_title";
	public static final String COLUMN_LABEL_LIST             = "label_list";
	/**
	 * bg_color keeps a TEXT form and bg_color_int an INTEGER form of the background color, side by
	 * side.
	 */
	public static final String COLUMN_BG_COLOR               = "bg_color";
	public static final String COLUMN_BG_COLOR_INT           = "bg_color_int";
	public static final String COLUMN_IMAGE_DOWNLOADED       = "image_downloaded";
	
	/**
	 * Equal to "_id DESC"; since _id autoincrements, newer rows sort first.
	 */
	public static final String ORDER_BY_ID_DESC              = DEFAULT_ORDER;
	
	@Override
	public String getTableName() {
		return "exit_ad";
	}
	
	@Override
	public String getCreateSql() {
        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS makes the statement harmless to run again on an existing table, but it
        // also means an existing table keeps its old columns when new ones are added here.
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
        	.append(COLUMN_PROJECT_TYPE).append(" INTEGER,")
        	.append(COLUMN_MAIN_TITLE).append(" TEXT,")
        	.append(COLUMN_SUB_TITLE).append(" TEXT,")
        	.append(COLUMN_LABEL_LIST).append(" TEXT,")
        	.append(COLUMN_BG_COLOR).append(" TEXT,")
        	.append(COLUMN_BG_COLOR_INT).append(" INTEGER,")
        	.append(COLUMN_IMAGE_DOWNLOADED).append(" INTEGER);");
        return sb.toString();
	}
}
