/*
 * Wraps SQLiteOpenHelper for a database whose name and version come from the subclass. open()
 * creates the helper and keeps a writable database in the public database field for subclasses and
 * callers, and close() releases both.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DbManagerBase { 
	
	class DbOpenHelper extends SQLiteOpenHelper { 
		
		public DbOpenHelper(Context ctx) { 
			// The inner helper calls the outer instance's getDbName() and getDbVersion(), so the
			// subclass settings decide the file and version.
			super(ctx,  getDbName(), null, getDbVersion()); 
	    } 
	
		@Override 
		public void onCreate(SQLiteDatabase db) { 
			// A null list makes runSqls do nothing, so creating or upgrading the file adds no
			// tables here; tables come from execSql calls after open.
			this.runSqls(null,db);
		} 
		
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {			
			this.onCreate(db);
		}

		/**
		 * Runs every statement in one transaction; if any fails, the error is logged and the
		 * transaction ends without being marked successful, so the earlier statements roll back
		 * too.
		 */
		private void runSqls(String[] sqls,SQLiteDatabase db){
			if(sqls!=null){
			    db.beginTransaction();
			    try {
			        for(String sql:sqls){
			        	db.execSQL(sql);
			        }
			        db.setTransactionSuccessful();
			    } catch (Exception e) {
					Log2.logErrorThrowable(e);
				} finally {
			        db.endTransaction();
			    }
			}
		}
	}
	
	public SQLiteDatabase database = null;
	protected DbOpenHelper dbHelper = null;
	
	public void open(Context context) {
		dbHelper = new DbOpenHelper(context);
		// getWritableDatabase creates or upgrades the file as needed, so onCreate or onUpgrade may
		// run during this call.
		this.database = dbHelper.getWritableDatabase();
	} 
	
	public void close() {
		if (this.database != null) {
			this.database.close();
		} 
		if(this.dbHelper != null) {
			this.dbHelper.close();
		}
	} 
	
	protected abstract void execSql(String sql);
	
	protected abstract String[] getCreateSqls();
	
	protected abstract int getDbVersion();
	
	protected abstract String getDbName();
	
	protected abstract String getTag();

}
