/*
 * Stores ad entries in the pause_ad table and reads them back, using the inherited insert, update,
 * query and delete calls on one content URI. Two flag columns, installed and image_downloaded,
 * start at 0 on insert. They are then set by target app identifier or by image URL, and queryAds
 * can filter on either flag and on ad type. getAds and queryAds share one projection whose order
 * fixes the cursor indexes, and both turn the image_downloaded column into the entry's enabled
 * flag. Read failures are logged and do not reach the caller.
 */
package com.nd.commplatform.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PauseAdDao extends BaseContentProvider {
    /**
     * Only its content URI is used by the methods below.
     */
    private PauseAdTable table = createTable();
    
    public PauseAdDao(Context context) {
        super(context);
    }
    
    public PauseAdTable createTable() {
        return new PauseAdTable();
    }
    
    /**
     * 增加暂停广告条目
     * @param entry 广告实体
     * @return Uri
     */
    public Uri insertAd(PauseAdEntry entry) {
        ContentValues values = new ContentValues();
        values.put(PauseAdTable.COLUMN_AD_ID, entry.getAdId());
        values.put(PauseAdTable.COLUMN_BELONG_APP_ID,
                entry.getBelongAppId());
        values.put(PauseAdTable.COLUMN_AD_TYPE, entry.getAdType());
        values.put(PauseAdTable.COLUMN_IMAGE_URL, entry.getImageUrl());
        values.put(PauseAdTable.COLUMN_GAME_CENTER_TARGET_TYPE,
                entry.getGameCenterTargetType());
        values.put(PauseAdTable.COLUMN_GAME_CENTER_TARGET_ACTION,
                entry.getGameCenterTargetAction());
        values.put(PauseAdTable.COLUMN_NORMAL_TARGET_TYPE,
                entry.getNormalTargetType());
        values.put(PauseAdTable.COLUMN_NORMAL_TARGET,
                entry.getNormalTarget());
        values.put(PauseAdTable.COLUMN_ITEM_RANK,
                entry.getItemRank());
        // Both flags are written as 0 here, not taken from the entry; setInstalled and
        // setImageDownloaded change them later.
        values.put(PauseAdTable.COLUMN_INSTALLED, 0);
        values.put(PauseAdTable.COLUMN_TARGET_APP_IDENTIFIER,
                entry.getTargetAppIdentifier());
        values.put(PauseAdTable.COLUMN_AD_SUMMARY, entry.getAdSummary());
        values.put(PauseAdTable.COLUMN_IMAGE_DOWNLOADED, 0);
        return insert(table.getContentUri(), values);
    }
    
    /**
     * 设置某广告应用是否已安装
     */
    public int setInstalled(String targetAppIdentifier, boolean value){
    	// A null or empty identifier returns 0 without any update.
    	if(TextUtils.isEmpty(targetAppIdentifier)){
    		return 0;
    	}
    	ContentValues values = new ContentValues();
    	// Booleans are stored as 1 or 0, so queryAds callers filter on installed with "1" or "0".
    	int b = 0;
    	if(value){
    		b = 1;
    	}
    	values.put(PauseAdTable.COLUMN_INSTALLED, b);
    	// Every row sharing the identifier is updated; the result is the row count the inherited
    	// update reports.
    	return update(table.getContentUri(),values,PauseAdTable.COLUMN_TARGET_APP_IDENTIFIER  + "=?",new String[]{targetAppIdentifier});
    }
    
    
    /**
     *  清除所有的已安装标志
     */
    public int clearInstalled(){
    	ContentValues values = new ContentValues();
    	values.put(PauseAdTable.COLUMN_INSTALLED, 0);
    	// Null selection resets the installed flag on every row.
    	return update(table.getContentUri(),values,null,null);
    }
    
    /**
     * 设置某个图片资源是否已下载
     */
    public int setImageDownloaded(String targetImageUrl, boolean flag){
    	// As in setInstalled, an empty URL updates nothing and returns 0.
    	if(TextUtils.isEmpty(targetImageUrl)){
    		return 0;
    	}
    	ContentValues values = new ContentValues();
    	int b = 0;
    	if(flag){
    		b = 1;
    	}
    	values.put(PauseAdTable.COLUMN_IMAGE_DOWNLOADED, b);
    	// All rows using the same image URL are marked together, so one download can enable
    	// several ads.
    	return update(table.getContentUri(),values,PauseAdTable.COLUMN_IMAGE_URL + "=?",new String[]{targetImageUrl});
    }
    
    /**
     * 获取所有的暂停广告条目
     * @return 广告实体列表
     */
    public List<PauseAdEntry> getAds() {
        List<PauseAdEntry> list = new ArrayList<PauseAdEntry>();
        Cursor cursor = null;
        try {
            // installed is not in this projection, so it is not read back; rows come in
            // DEFAULT_ORDER, newest _id first.
            cursor = query(
                    table.getContentUri(),
                    new String[] {
                    BaseColumns._ID,
                            PauseAdTable.COLUMN_AD_ID,
                            PauseAdTable.COLUMN_BELONG_APP_ID,
                            PauseAdTable.COLUMN_AD_TYPE,
                            PauseAdTable.COLUMN_IMAGE_URL,
                            PauseAdTable.COLUMN_GAME_CENTER_TARGET_TYPE,
                            PauseAdTable.COLUMN_GAME_CENTER_TARGET_ACTION,
                            PauseAdTable.COLUMN_NORMAL_TARGET_TYPE,
                            PauseAdTable.COLUMN_NORMAL_TARGET,
                            PauseAdTable.COLUMN_ITEM_RANK,
                            PauseAdTable.COLUMN_TARGET_APP_IDENTIFIER,
                            PauseAdTable.COLUMN_AD_SUMMARY,
                            PauseAdTable.COLUMN_IMAGE_DOWNLOADED
                    },
                    null,
                    null,
                    PauseAdTable.DEFAULT_ORDER);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PauseAdEntry entry = new PauseAdEntry();
                // Index 1 is ad_id through 12, image_downloaded; inserting a column in the
                // projection shifts every later index.
                entry.setAdId(cursor.getInt(1));
                entry.setBelongAppId(cursor.getInt(2));
                entry.setAdType(cursor.getInt(3));
                entry.setImageUrl(cursor.getString(4));
                entry.setGameCenterTargetType(cursor.getInt(5));
                entry.setGameCenterTargetAction(cursor.getString(6));
                entry.setNormalTargetType(cursor.getInt(7));
                entry.setNormalTarget(cursor.getString(8));
                entry.setItemRank(cursor.getInt(9));
                entry.setTargetAppIdentifier(cursor.getString(10));
                entry.setAdSummary(cursor.getString(11));
                // getString on the INTEGER column yields "1" for a set flag, so enabled is true
                // only when the image is marked downloaded; 0 or NULL give false.
                entry.setEnabled("1".equals(cursor.getString(12)));
                cursor.moveToNext();
                list.add(entry);
            }
        } catch (Exception e) {
            // Logged; the caller gets the entries read before the failure.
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
     * 按照类型获取暂停广告条目
     */
    public List<PauseAdEntry> queryAds(int type, String installed, String downloaded){
    	// The list is created just before the query, so null comes back only if an exception
    	// happens before that point; otherwise a list, possibly empty, is returned.
    	List<PauseAdEntry> list = null;
    	Cursor cursor = null;
    	try{
    		String orderBy = PauseAdTable.DEFAULT_ORDER;
    		StringBuilder selection = new StringBuilder("1 = 1 ");
    		List<String> args = new ArrayList<String>();
    		// Each filter is optional: type must be positive, and installed and downloaded must be
    		// non-empty. queryAds(3, "0", "1") builds "1 = 1  and ad_type=? and installed=? and
    		// image_downloaded=?" with args "3", "0", "1", while queryAds(0, null, null) returns
    		// all rows.
    		if(type > 0){
    			selection.append(" and " + PauseAdTable.COLUMN_AD_TYPE + "=?");
    			// The type is bound as a string; placeholders are filled in the order args are
    			// added.
    			args.add("" + type);
    		}
    		if(!TextUtils.isEmpty(installed)){
    			selection.append(" and " + PauseAdTable.COLUMN_INSTALLED + "=?");
    			args.add(installed);
    		}
    		if(!TextUtils.isEmpty(downloaded)){
    			selection.append(" and " + PauseAdTable.COLUMN_IMAGE_DOWNLOADED + "=?");
    			args.add(downloaded);
    		}
    		
    		// From here on, a failure still returns a list, empty or partial.
    		list = new ArrayList<PauseAdEntry>();
            cursor = query(
                    table.getContentUri(),
                    new String[] {
                    BaseColumns._ID,
                            PauseAdTable.COLUMN_AD_ID,
                            PauseAdTable.COLUMN_BELONG_APP_ID,
                            PauseAdTable.COLUMN_AD_TYPE,
                            PauseAdTable.COLUMN_IMAGE_URL,
                            PauseAdTable.COLUMN_GAME_CENTER_TARGET_TYPE,
                            PauseAdTable.COLUMN_GAME_CENTER_TARGET_ACTION,
                            PauseAdTable.COLUMN_NORMAL_TARGET_TYPE,
                            PauseAdTable.COLUMN_NORMAL_TARGET,
                            PauseAdTable.COLUMN_ITEM_RANK,
                            PauseAdTable.COLUMN_TARGET_APP_IDENTIFIER,
                            PauseAdTable.COLUMN_AD_SUMMARY,
                            PauseAdTable.COLUMN_IMAGE_DOWNLOADED
                    },
                    selection.toString(),
                    args.toArray(new String[args.size()]),
                    orderBy);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PauseAdEntry entry = new PauseAdEntry();
                entry.setAdId(cursor.getInt(1));
                entry.setBelongAppId(cursor.getInt(2));
                entry.setAdType(cursor.getInt(3));
                entry.setImageUrl(cursor.getString(4));
                entry.setGameCenterTargetType(cursor.getInt(5));
                entry.setGameCenterTargetAction(cursor.getString(6));
                entry.setNormalTargetType(cursor.getInt(7));
                entry.setNormalTarget(cursor.getString(8));
                entry.setItemRank(cursor.getInt(9));
                entry.setTargetAppIdentifier(cursor.getString(10));
                entry.setAdSummary(cursor.getString(11));
                entry.setEnabled("1".equals(cursor.getString(12)));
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
     * 删除所有暂停广告条目
     * @return (int)操作行数
     */
    public int deleteAll() {
        // Null selection removes every row.
        return delete(table.getContentUri(), null, null);
    }

	@Override
	public ContentTable getTable() {
		return createTable();
	}
}
