/*
 * Keeps purchase orders in the omissive_order table. insertOrder stores each NdBuyInfo as its
 * serial, a JSON string of its fields and the save time. getOrders parses that JSON back into
 * BuyRecord objects, newest first, and deleteOrder removes rows by serial. toJson and fromJson
 * must use the same keys for a stored order to read back intact.
 */
package com.nd.commplatform.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.nd.commplatform.entry.NdBuyInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OmissiveOrderDao extends BaseContentProvider {
	private OmissiveOrderTable table = createTable();
	public OmissiveOrderDao(Context context){
		super(context);
	}

	public OmissiveOrderTable createTable(){
		return new OmissiveOrderTable();
	}
	
	/**
	 * 插入一条订单
	 * @param entry
	 */
	public Uri insertOrder(NdBuyInfo entry) {
		ContentValues values = new ContentValues();
		values.put(OmissiveOrderTable.COLUMN_SERIAL, entry.getSerial()); 
		values.put(OmissiveOrderTable.COLUMN_JSON_STR, toJson(entry)); 
		// Wall-clock milliseconds at insert time, read back as the record's time.
		values.put(OmissiveOrderTable.COLUMN_SAVE_TIME, System.currentTimeMillis()); 
		return insert(table.getContentUri(), values);
	}

	/**
	 * 查询订单
	 */
	public List<BuyRecord> getOrders(){
		List<BuyRecord> list = new ArrayList<BuyRecord>();
		Cursor cursor = null;
		try{
			cursor = query(table.getContentUri(),
					new String[]{BaseColumns._ID,
						OmissiveOrderTable.COLUMN_SERIAL,
						OmissiveOrderTable.COLUMN_JSON_STR,
						OmissiveOrderTable.COLUMN_SAVE_TIME},
					null, null, "_id DESC");
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				// Index 2 is json_str; a row whose JSON does not parse still yields a record
				// holding whatever fromJson could set.
				NdBuyInfo info = fromJson(cursor.getString(2));
				BuyRecord rcd = new BuyRecord();
				rcd.setKey(cursor.getString(1));
				rcd.setBuyInfo(info);
				rcd.setTime(cursor.getLong(3));
				cursor.moveToNext();
				list.add(rcd);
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
	 * 删除一条订单
	 * @param serial
	 */
	public int deleteOrder(String serial) {
		// Every row with this serial is removed, so repeated inserts of one order are all cleared
		// at once.
		return delete(table.getContentUri(),
				OmissiveOrderTable.COLUMN_SERIAL + "=?",
				new String[]{ serial });
	}
	
	private String toJson(NdBuyInfo buyInfo){
		JSONObject obj = new JSONObject();
		// If a put throws, the keys added before it stay and the rest are left out of the string.
		try{
			obj.put("serial", buyInfo.getSerial());
			obj.put("productId", buyInfo.getProductId());
			obj.put("productName", buyInfo.getProductName());
			obj.put("productPrice", buyInfo.getProductPrice());
			obj.put("productOrginalPrice", buyInfo.getProductOrginalPrice());
			obj.put("count", buyInfo.getCount());
			obj.put("payDescription", buyInfo.getPayDescription());
		}catch (JSONException e) {
			//do nothing
		}
		
		return obj.toString();
	}
	
	private NdBuyInfo fromJson(String json){
		NdBuyInfo buyInfo = new NdBuyInfo();
		try {
            JSONObject obj = new JSONObject(json);

            // Missing keys fall back to empty strings and zeros: JSON holding only "serial" gives
            // that serial, count 0 and price 0.
            buyInfo.setSerial(obj.optString("serial", ""));
            buyInfo.setProductId(obj.optString("productId", ""));
            buyInfo.setProductName(obj.optString("productName", ""));
            buyInfo.setProductPrice(obj.optDouble("productPrice", 0));
            buyInfo.setProductOrginalPrice(obj.optDouble("productOrginalPrice", 0));
            buyInfo.setCount(obj.optInt("count", 0));
            buyInfo.setPayDescription(obj.optString("payDescription", ""));
        } catch (JSONException e) {
        	//do nothing
        }
        return buyInfo;
	}

	@Override
	public ContentTable getTable() {
		return createTable();
	}
}
