/*
 * Records analytics events in a local table and reads them back in insertion order, going through
 * the base content provider with this table's content URI. queryEvents rebuilds the events from
 * rows, and clearOldEvents trims up to 1000 rows in one delete.
 */
package com.nd.commplatform.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsProvider extends BaseContentProvider<AnalyticsTable> {
	
	private AnalyticsTable table2 = createTable();
	
	public AnalyticsProvider(Context context) {
		super(context);
	}

	public AnalyticsTable createTable() {
		return new AnalyticsTable();
	}
	
	public Uri insertEvent(AnalyticsEvent event) {		
		ContentValues values = new ContentValues();
		values.put("res_id", event.getResId());
		// The stat type goes into the "state_type" column and the net mode into "net_model";
		// queryEvents reads them back by position.
		values.put("state_type", event.getStatType());
		values.put("time", event.getTime());
		values.put("position", event.getPosition());
		values.put("net_model", event.getNetmode());
		Uri uri = this.insert(table2.getContentUri(), values);
		return uri;
	}
	
	public List<AnalyticsEvent> queryEvents() {
		List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();
		Cursor cursor = null;
		try {
			cursor = this.query(table2.getContentUri(), 
					new String[]{
					"_id", 
					"res_id",
					"state_type",
					"time",
					"position",
					"net_model"
			},
			null, null, "_id ASC");
			// Rows come back in ascending _id order; time is read as a long, and the other fields
			// are read as ints.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				AnalyticsEvent event = new AnalyticsEvent();
				event.setResId(cursor.getInt(1));
				event.setStatType(cursor.getInt(2));
				event.setTime(cursor.getLong(3));
				event.setPosition(cursor.getInt(4));
				event.setNetmode(cursor.getInt(5));
				events.add(event);
			}
		}
		catch (Exception e) {
			Log2.logErrorThrowable(e);
		}
		finally {
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		return events;
	}
	
	/**
	 * Deletes the rows picked by a subquery on the Analytics table with limit 1000 and offset 0,
	 * so at most 1000 rows go per call; no ORDER BY is given.
	 */
	public void clearOldEvents(){
		this.delete(table2.getContentUri(), 
				"rowid in (select rowid from Analytics limit 1000 offset ?)",
				new String[]{"0"});
	}

	@Override
	public AnalyticsTable getTable() {
		return createTable();
	}

}
