/*
 * Names the SDK database file and its version for DbManagerBase and runs single SQL statements on
 * the open connection.
 */
package com.nd.commplatform.request;

public class GameCenterDbManager extends DbManagerBase {
	
	private static final int dbVersion = 1;

	@Override
	protected String[] getCreateSqls() {
		return null;
	}

	@Override
	protected int getDbVersion() {
		return dbVersion;
	}

	@Override
	protected String getDbName() {
		return "gamecentersdk.db";
	}

	@Override
	protected String getTag() {
		return ContentTable.class.getSimpleName();
	}

	@Override
	public void execSql(String sql) {
		// Does nothing until open() has set the database.
		if(this.database != null){
			this.database.execSQL(sql);
		}
	}

}
