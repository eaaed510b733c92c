/*
 * Stores and reads ad page rank rows through the base content provider, turning each ExitRankEntry
 * into a ContentValues row and back. Every method addresses the table by its content URI, so
 * inserts, queries and deletes all go to the database the base class opened and notify observers
 * of that URI.
 */
package com.nd.commplatform.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AdPageProvider extends BaseContentProvider<PageRankTable> {
	
	/**
	 * Built in the field initializer, after the base constructor has already opened the database;
	 * it supplies the content URI every method uses.
	 */
	private PageRankTable adPageTable = createTable();
	
	public AdPageProvider(Context context){
		super(context);
	}

	public PageRankTable createTable() {
		return new PageRankTable();
	}
	
	public Uri insertAdPage(ExitRankEntry adPageInfo) {		
		ContentValues values = new ContentValues();		
		values.put("ad_type", adPageInfo.getAdType());
		values.put("page_rank", adPageInfo.getPageRank());
		Uri uri = this.insert(adPageTable.getContentUri(), values);
		return uri;
	}

	public List<ExitRankEntry> queryAdPages(String notAdType) {
		List<ExitRankEntry> adPageList = new ArrayList<ExitRankEntry>();
		Cursor cursor = null;
		try {
			// "1 = 1" is a valid base clause, so each optional filter can be appended with "and";
			// an empty or null notAdType leaves it alone and every row matches.
			StringBuilder whereNotUsed = new StringBuilder("1 = 1 ");
			List<String> argsNotUsed = new ArrayList<String>();
			if (!TextUtils.isEmpty(notAdType)) {
				whereNotUsed.append(" and ad_type!=?");
				argsNotUsed.add(notAdType);
			}		
			cursor = this.query(adPageTable.getContentUri(),				
					new String[]{
					"_id", 	
					"ad_type",
					"page_rank",
			}, 
			whereNotUsed.toString(), argsNotUsed.toArray(new String[argsNotUsed.size()]), "_id DESC");
			// Cursor indexes follow the projection order, so index 0 (_id) is skipped; rows arrive
			// highest _id first, and if anything throws, the rows read so far are still returned.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {					
				ExitRankEntry adPageInfo = new ExitRankEntry();				
				adPageInfo.setAdType(cursor.getInt(1));
				adPageInfo.setPageRank(cursor.getInt(2));
				adPageList.add(adPageInfo);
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
		return adPageList;
	}
	
	public int deleteAll() {
		return this.delete(adPageTable.getContentUri(), 
				null,
				null);
	}

	@Override
	public PageRankTable getTable() {
		return createTable();
	}

}
