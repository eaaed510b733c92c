/*
 * Base class for the SDK's table providers: it opens one SQLite database shared by all providers,
 * creates the subclass's table, and routes insert, query, update and delete to that table. Each
 * write is followed by a change notification on the given URI, and query results are registered
 * for notifications on that URI.
 */
package com.nd.commplatform.request;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public abstract class BaseContentProvider<T extends ContentTable> extends ContentProvider {

	private Context context;
	/**
	 * Both are static, so every provider instance uses the same connection; building any provider
	 * closes and replaces it for all instances.
	 */
	private static SQLiteDatabase database;
	private static GameCenterDbManager dbManager = null;
	/**
	 * The field initializer runs before the constructor body, so the subclass's getTable() is
	 * called here before its own fields exist; the shown subclasses return a new table object, so
	 * they do not depend on those fields.
	 */
	private T table = getTable();

	public BaseContentProvider(Context context) {
		this.context = context;
		// Opens the database as soon as the provider is built with a context; the subclass's own
		// fields are still unset at this point.
		this.onCreate();
	}

	public abstract T getTable();

	@Override
	public boolean onCreate() {
		if (this.context == null) {
			// With no context passed in, the provider's own context from ContentProvider is used.
			this.context = this.getContext();
		}

		try {			
			// Any connection opened by an earlier provider is closed first, then one new manager
			// is opened for everyone.
			if(dbManager != null){		
				dbManager.close();
			}
			if(database != null){
				database.close();
			}			
			dbManager = new GameCenterDbManager();				
			dbManager.open(this.context);		
			// The subclass table's create statement runs on every open, each time a provider is
			// constructed.
			dbManager.execSql(this.table.getCreateSql());			
			database = dbManager.database;
		} catch (Exception e) {
			e.printStackTrace();
			// If open failed early, database may still be null here, so it is only closed when set.
			if (database != null) {
				database.close();
			}
			if (dbManager != null) {
				dbManager.close();
			}
		}
		// Returns true even when opening failed.
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int delCount = database.delete(this.table.getTableName(), selection,
				selectionArgs);
		this.context.getContentResolver().notifyChange(uri, null);
		return delCount;
	}

	@Override
	public String getType(Uri uri) {
		// Matcher code 1 means the whole table and code 2 means a single row; any other URI has no
		// type.
		switch (this.table.getUriMatcher().match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/gamecentersdk";
		case 2:
			return "vnd.android.cursor.item/gamecentersdk";
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID = -1;
		rowID = database.insert(this.table.getTableName(), null, values);

		// The new row ID is appended to the URI; SQLiteDatabase.insert returns -1 on failure, so a
		// failed insert gives a URI ending in "/-1".
		Uri uri2 = Uri.withAppendedPath(uri, rowID + "");
		this.context.getContentResolver().notifyChange(uri, null);
		return uri2;
	}

	public Cursor buildQuery(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, String limit) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(this.table.getTableName());

		// For a single-row URI (match code 2), the last path segment is added as an _id condition
		// that is ANDed with the caller's selection.
		if (this.table.getUriMatcher().match(uri) == 2) {
			sqLiteQueryBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
		}

		Cursor cursor = sqLiteQueryBuilder.query(database, projection,
				selection, selectionArgs, null, null, sortOrder, limit);
		// Registers the cursor for notifications on this URI, which is the same URI that insert,
		// update and delete notify.
		cursor.setNotificationUri(this.context.getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return this.buildQuery(uri, projection, selection, selectionArgs,
				sortOrder, null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int upCount = database.update(this.table.getTableName(), values,
				selection, selectionArgs);
		this.context.getContentResolver().notifyChange(uri, null);
		return upCount;
	}
}
