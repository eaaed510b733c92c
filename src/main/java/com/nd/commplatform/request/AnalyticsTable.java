/*
 * Schema for the analytics table: five INTEGER columns, res_id, state_type, time, position and
 * net_model, after an autoincrement _id.
 */
package com.nd.commplatform.request;

public class AnalyticsTable extends ContentTable {
	public static final String COLUMN_RES_ID                   = "res_id";
	public static final String COLUMN_STATE_TYPE               = "state_type";
	public static final String COLUMN_TIME                     = "time";
	public static final String COLUMN_POSITION                 = "position";
	public static final String COLUMN_NET_MODEL                = "net_model";
	
	@Override
	public String getTableName() {
		return "analytics";
	}
    
	@Override
	public String getCreateSql() {
        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS makes the statement a no-op when the table already exists, so repeating it
        // is harmless, but a column added here will not appear in a table created earlier.
        sb.append(" CREATE TABLE IF NOT EXISTS  ").append(getTableName()).append("(")
        	.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        	.append(COLUMN_RES_ID).append(" INTEGER,")
        	.append(COLUMN_STATE_TYPE).append(" INTEGER,")
        	.append(COLUMN_TIME).append(" INTEGER,")
        	.append(COLUMN_POSITION).append(" INTEGER,")
        	.append(COLUMN_NET_MODEL).append(" INTEGER);");
        return sb.toString();
	}
}
