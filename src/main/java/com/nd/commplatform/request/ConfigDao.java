/*
 * Persists ad configuration entries through BaseContentProvider calls on the content URI of a
 * StartAdTable. insertConfig writes a StartAdEntry's six fields as named columns. getConfigs and
 * queryConfigs read them back from a projection that puts _ID first, so the data columns sit at
 * cursor indexes 1 to 6. Both readers order rows by begin_time_long descending, then end_time_long
 * ascending. Both log failures and return the partial list instead of throwing.
 */
package com.nd.commplatform.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class ConfigDao extends BaseContentProvider {
    /**
     * Only its content URI is used here; getTable returns a separate instance made by createTable.
     */
    private StartAdTable table = createTable();
    
    public ConfigDao(Context context) {
        super(context);
    }
    
    public StartAdTable createTable() {
        return new StartAdTable();
    }
    
    /**
     * 增加开始广告配置条目
     * @param entry 配置项实体
     * @return Uri
     */
    public Uri insertConfig(StartAdEntry entry) {
        ContentValues values = new ContentValues();
        // Keys are literal strings that must agree with the StartAdTable schema and with the
        // projection in both read methods.
        values.put("config_id", entry.getConfigId());
        values.put("belong_app_id",entry.getBelongAppId());
        values.put("primary_image_url", entry.getPrimaryImageUrl());
        values.put("background_image_url", entry.getBackgroundImageUrl());
        values.put("begin_time_long", entry.getBeginTimeMillis());
        values.put("end_time_long", entry.getEndTimeMillis());
        return insert(table.getContentUri(), values);
    }
    
    /**
     * 获取所有的开始界面广告配置条目
     * @return 配置项实体列表
     */
    public List<StartAdEntry> getConfigs() {
        List<StartAdEntry> list = new ArrayList<StartAdEntry>();
        Cursor cursor = null;
        try {
            cursor = query(
                    table.getContentUri(),
                    new String[] {
                            BaseColumns._ID,
                            "config_id",
                            "belong_app_id",
                            "primary_image_url",
                            "background_image_url",
                            "begin_time_long",
                            "end_time_long"
                    },
                    null,
                    null,
                    "begin_time_long DESC, end_time_long ASC");
            // An empty result puts the cursor past the end at once, giving an empty list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StartAdEntry entry = new StartAdEntry();
                // Index 1 is config_id and 6 is end_time_long, following the projection;
                // reordering one requires reordering the other.
                entry.setConfigId(cursor.getInt(1));
                entry.setBelongAppId(cursor.getInt(2));
                entry.setPrimaryImageUrl(cursor.getString(3));
                entry.setBackgroundImageUrl(cursor.getString(4));
                entry.setBeginTimeMillis(cursor.getLong(5));
                entry.setEndTimeMillis(cursor.getLong(6));
                // Advancing before add does no harm because the entry is already filled from the
                // current row.
                cursor.moveToNext();
                list.add(entry);
            }
        } catch (Exception e) {
            // A null cursor or a read error lands here, and the list keeps the entries added so
            // far.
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
     * 按照时间期限获取开始界面广告配置项
     */
    public List<StartAdEntry> queryConfigs(long currentTime){
    	List<StartAdEntry> list = new ArrayList<StartAdEntry>();
    	Cursor cursor = null;
    	try {
    		StringBuilder selection = new StringBuilder(
    				"1 = 1 ");
    		List<String> args = new ArrayList<String>();
    		// Without a positive currentTime the selection stays "1 = 1 " and every row is
    		// returned. With one, only rows whose begin is at or before that time and whose end is
    		// at or after it are returned: currentTime 2000 keeps a row running 1500 to 2500 and
    		// drops one ending at 1999.
    		if(currentTime > 0){
    			selection.append(" and (begin_time_long<=?")
    				.append(" and end_time_long>=?)");
    			args.add(String.valueOf(currentTime));
    			args.add(String.valueOf(currentTime));
    		}
    		
    		
    		cursor = query(
                    table.getContentUri(),
                    new String[] {
                            BaseColumns._ID,
                            "config_id",
                            "belong_app_id",
                            "primary_image_url",
                            "background_image_url",
                            "begin_time_long",
                            "end_time_long"
                    },
                    selection.toString(),
                    args.toArray(new String[args.size()]),
                    "begin_time_long DESC, end_time_long ASC");
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			StartAdEntry entry = new StartAdEntry();
    			entry.setConfigId(cursor.getInt(1));
                entry.setBelongAppId(cursor.getInt(2));
                entry.setPrimaryImageUrl(cursor.getString(3));
                entry.setBackgroundImageUrl(cursor.getString(4));
                entry.setBeginTimeMillis(cursor.getLong(5));
                entry.setEndTimeMillis(cursor.getLong(6));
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
     * 删除所有开始界面广告配置项
     * @return (int)操作行数
     */
    public int deleteAll() {
        // Passing no selection deletes every row in the table.
        return delete(table.getContentUri(), null, null);
    }

	@Override
	public ContentTable getTable() {
		return createTable();
	}
}
