/*
 * Stores rank entries, each an ad type with a page rank, in the pause_rank table. insertRank
 * writes one pair, queryRanks reads pairs newest first with an optional ad-type exclusion, and
 * deleteAll clears the table.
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

public class PauseRankDao extends BaseContentProvider {
    private PauseRankTable table = createTable();

    public PauseRankDao(Context context) {
        super(context);
    }

    public PauseRankTable createTable() {
        return new PauseRankTable();
    }

    /**
     * 插入一条位置条目
     * @param entry
     */
    public Uri insertRank(PauseRankEntry entry) {
        ContentValues values = new ContentValues();
        // Only the two pair fields are written; _id is assigned by the table.
        values.put(PauseRankTable.COLUMN_AD_TYPE, entry.getAdType());
        values.put(PauseRankTable.COLUMN_PAGE_RANK, entry.getPageRank());
        return insert(table.getContentUri(), values);
    }

    /**
     * 查询条目，可排除某个广告类型
     */
    public List<PauseRankEntry> queryRanks(String downloaded) {
        List<PauseRankEntry> list = new ArrayList<PauseRankEntry>();
        Cursor cursor = null;
        try {
        	StringBuilder selection = new StringBuilder(
        			"1 = 1 ");
        	List<String> args = new ArrayList<String>();
        	// When downloaded is non-empty, rows whose ad_type equals it are left out: "2" keeps
        	// types 1 and 3 and drops 2. A NULL ad_type also fails the != test and is dropped.
        	// When downloaded is null or empty, every row is returned.
        	if(!TextUtils.isEmpty(downloaded)){
        		selection.append(" and " + PauseRankTable.COLUMN_AD_TYPE + "!=?");
        		args.add(downloaded);
        	}
        	
            cursor = query(
                    table.getContentUri(),
                    new String[] {
                    BaseColumns._ID,
                            PauseRankTable.COLUMN_AD_TYPE,
                            PauseRankTable.COLUMN_PAGE_RANK
                    },
                    selection.toString(),
                    args.toArray(new String[args.size()]),
                    PauseRankTable.ORDER_BY_ID_DESC);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PauseRankEntry entry = new PauseRankEntry();
                // Index 0 is _ID, so ad_type and page_rank sit at 1 and 2.
                entry.setAdType(cursor.getInt(1));
                entry.setPageRank(cursor.getInt(2));
                cursor.moveToNext();
                list.add(entry);
            }
        } catch (Exception e) {
            // Failures are logged and the partial list is returned.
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
     * 删除所有条目
     */
    public int deleteAll() {
        // Null selection deletes every row.
        return delete(table.getContentUri(), null, null);
    }

    @Override
    public ContentTable getTable() {
        return createTable();
    }
}
