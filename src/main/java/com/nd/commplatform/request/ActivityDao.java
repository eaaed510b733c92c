/*
 * Saves and reads activity items through the insert, query and delete calls inherited from
 * BaseContentProvider, all aimed at the content URI of one StartActivityTable. insertActivity
 * flattens an ActivityStartAdEntry into named columns. getActivities and queryActivities rebuild
 * entries from cursors over the same columns in a fixed order. Both readers sort by
 * begin_time_long descending, then end_time_long ascending, and log any failure instead of
 * throwing it.
 */
package com.nd.commplatform.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class ActivityDao extends BaseContentProvider {
    /**
     * Set by the field initializer once the superclass constructor has run; the methods below use
     * only its content URI.
     */
    private StartActivityTable table = createTable();
    
    public ActivityDao(Context context) {
        super(context);
    }
    
    public StartActivityTable createTable() {
        return new StartActivityTable();
    }
    
    /**
     * 增加开始界面活动项
     * @param entry 活动项实体
     * @return Uri
     */
    public Uri insertActivity(ActivityStartAdEntry entry) {
        // Keys are literal strings that must match the columns named in both read methods'
        // projections.
        ContentValues values = new ContentValues();
        values.put("activity_id", entry.getActivityId());
        values.put("belong_app_id",
                entry.getBelongAppId());
        values.put("activity_image_url", entry.getActivityImageUrl());
        values.put("activity_text",
                entry.getActivityText());
        values.put("text_color",
                entry.getTextColor());
        values.put("text_color_int",
                entry.getTextColorValue());
        values.put("activity_link",
                entry.getActivityLink());
        values.put("begin_time_long", entry.getBeginTimeMillis());
        values.put("end_time_long", entry.getEndTimeMillis());
        return insert(table.getContentUri(), values);
    }
    
    /**
     * 获取所有的开始界面活动项
     * @return 活动项实体列表
     */
    public List<ActivityStartAdEntry> getActivities() {
        List<ActivityStartAdEntry> list = new ArrayList<ActivityStartAdEntry>();
        Cursor cursor = null;
        try {
            // Index 0 of the projection is _ID and is never read, so the data columns sit at
            // cursor indexes 1 to 9.
            cursor = query(
                    table.getContentUri(),
                    new String[] {
                            BaseColumns._ID,
                            "activity_id",
                            "belong_app_id",
                            "activity_image_url",
                            "activity_text",
                            "text_color",
                            "text_color_int",
                            "activity_link",
                            "begin_time_long",
                            "end_time_long"
                    },
                    null,
                    null,
                    "begin_time_long DESC, end_time_long ASC");
            // On an empty result the cursor is already past the end after moveToFirst, so the list
            // stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	ActivityStartAdEntry entry = new ActivityStartAdEntry();
                // These indexes follow the projection order; moving a column there means moving
                // its index here.
                entry.setActivityId(cursor.getInt(1));
                entry.setBelongAppId(cursor.getInt(2));
                entry.setActivityImageUrl(cursor.getString(3));
                entry.setActivityText(cursor.getString(4));
                entry.setTextColor(cursor.getString(5));
                entry.setTextColorValue(cursor.getInt(6));
                entry.setActivityLink(cursor.getString(7));
                entry.setBeginTimeMillis(cursor.getLong(8));
                entry.setEndTimeMillis(cursor.getLong(9)); 
                cursor.moveToNext();
                list.add(entry);
            }
        } catch (Exception e) {
            // A null cursor or a read failure ends up here; the caller gets the entries added
            // before it, not an exception.
            Log2.logErrorThrowable(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return list;
    }
    
    /**
     * 按照时间期限获取活动项
     */
    public List<ActivityStartAdEntry> queryActivities(long currentTime){
    	List<ActivityStartAdEntry> list = new ArrayList<ActivityStartAdEntry>();
    	Cursor cursor = null;
    	try {
    		// The always-true "1 = 1" lets each optional clause start with " and".
    		StringBuilder selection = new StringBuilder(
    				"1 = 1 ");
    		List<String> args = new ArrayList<String>();
    		// A currentTime of zero or less leaves the filter off and returns every row. Otherwise
    		// a row matches when its window contains the time, inclusive at both ends: with
    		// currentTime 1000, a row spanning 500 to 1000 matches and one starting at 1001 does
    		// not.
    		if(currentTime > 0){
    			selection.append(" and (begin_time_long<=?")
    				.append(" and end_time_long>=?)");
    			// Bound twice because the selection has one placeholder per bound.
    			args.add(String.valueOf(currentTime));
    			args.add(String.valueOf(currentTime));
    		}
    		
    		
    		cursor = query(
    				table.getContentUri(),
    				new String[] {
    				BaseColumns._ID,
    				"activity_id",
    				"belong_app_id",
    				"activity_image_url",
    				"activity_text",
    				"text_color",
    				"text_color_int",
    				"activity_link",
    				"begin_time_long",
    				"end_time_long"
    		},
    		selection.toString(),
    		args.toArray(new String[args.size()]),
    		"begin_time_long DESC, end_time_long ASC");
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			ActivityStartAdEntry entry = new ActivityStartAdEntry();
                entry.setActivityId(cursor.getInt(1));
                entry.setBelongAppId(cursor.getInt(2));
                entry.setActivityImageUrl(cursor.getString(3));
                entry.setActivityText(cursor.getString(4));
                entry.setTextColor(cursor.getString(5));
                entry.setTextColorValue(cursor.getInt(6));
                entry.setActivityLink(cursor.getString(7));
                entry.setBeginTimeMillis(cursor.getLong(8));
                entry.setEndTimeMillis(cursor.getLong(9)); 
    			cursor.moveToNext();
                list.add(entry);
    		}
    	}catch (Exception e) {
    		Log2.logErrorThrowable(e);
    	}finally{
    		if(cursor != null){
    			cursor.close();
    			cursor = null;
    		}
    	}
    	return list;
    }
    
    
    
    /**
     * 删除所有开始界面活动项
     * @return (int)操作行数
     */
    public int deleteAll() {
        // Null selection and arguments match every row.
        return delete(table.getContentUri(), null, null);
    }

	@Override
	public ContentTable getTable() {
		return createTable();
	}
}
