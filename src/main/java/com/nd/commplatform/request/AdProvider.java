/*
 * Keeps the exit ad rows in the shared database: ads are inserted from ExitAdEntry objects, then
 * their installed and image-downloaded flags are updated by target app or image URL, and filtered
 * queries rebuild entries from the rows. Every call goes through the base content provider with
 * this table's content URI, so each write notifies observers of that URI. The two flags start at 0
 * on insert, and queries read image_downloaded back as the entry's enabled state.
 */
package com.nd.commplatform.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AdProvider extends BaseContentProvider<ExitAdTable> {
	
	/**
	 * Created after the base constructor runs; it supplies the content URI for every insert,
	 * update, query and delete below.
	 */
	private ExitAdTable adTable = createTable();
	
	public AdProvider(Context context){
		super(context);
	}

	public ExitAdTable createTable() {
		return new ExitAdTable();
	}
	
	public Uri insertAd(ExitAdEntry adInfo) {		
		ContentValues values = new ContentValues();		
		values.put("ad_id", adInfo.getAdId());
		values.put("belong_app_id", adInfo.getBelongAppId());
		values.put("ad_type", adInfo.getAdType());
		values.put("image_url", adInfo.getImageUrl());
		values.put("game_center_target_type", adInfo.getGameCenterTargetType());
		values.put("game_center_target_action", adInfo.getGameCenterTargetAction());
		values.put("normal_target_type", adInfo.getNormalTargetType());
		values.put("normal_target", adInfo.getNormalTarget());
		values.put("item_rank", adInfo.getItemRank());
		//安装标识默认为:未安装
		values.put("installed", 0);
		values.put("target_app_identifier", adInfo.getTargetAppIdentifier());
		values.put("ad_summary", adInfo.getAdSummary());
		values.put("project_type", adInfo.getProjectType());
		values.put("main_title", adInfo.getMainTitle());
		values.put("sub_title", adInfo.getSubTitle());
		values.put("label_list", adInfo.getLabelList());
		values.put("bg_color", adInfo.getBgColor());
		values.put("bg_color_int", adInfo.getBgColorValue());
		//初始为未下载
		values.put("image_downloaded", 0);
		Uri uri = this.insert(adTable.getContentUri(), values);
		return uri;
	}
	
	/**
	 * Sets the installed flag on every row whose target_app_identifier equals targetApp and
	 * returns how many rows changed; a null or empty targetApp touches nothing and returns 0.
	 */
	public int updateInstalled(String targetApp, boolean isInstalled) {
		if(TextUtils.isEmpty(targetApp)) {
			return 0;
		}
		else {
			ContentValues values = new ContentValues();		
			values.put("installed", isInstalled ? 1 : 0);
			return this.update(adTable.getContentUri(), values, 
					"target_app_identifier=?",
					new String[]{targetApp});
		}
	}
	
	/**
	 * Clears the installed flag on every row, since a null selection matches the whole table.
	 */
	public int resetInstalled() {
		ContentValues values = new ContentValues();		
		values.put("installed", 0);
		return this.update(adTable.getContentUri(), values, null, null);
	}
	
	/**
	 * Marks every row that shares this image URL, so several ads using one image are all updated
	 * together; an empty URL returns 0 without a query.
	 */
	public int updateImageDownloaded(String imageUrl, boolean isDownloaded) {
		if(TextUtils.isEmpty(imageUrl)) {
			return 0;
		}
		else {
			ContentValues values = new ContentValues();		
			values.put("image_downloaded", isDownloaded ? 1 : 0);
			return this.update(adTable.getContentUri(), values, 
					"image_url=?",
					new String[]{imageUrl});
		}
	}
	
	public List<ExitAdEntry> queryAll() {
		List<ExitAdEntry> adList = new ArrayList<ExitAdEntry>();		
		Cursor cursor = null;
		try {
			cursor = this.query(adTable.getContentUri(),				
					new String[]{
					"_id", 	
					"ad_id",
					"belong_app_id",
					"ad_type",
					"image_url",
					"game_center_target_type",
					"game_center_target_action",
					"normal_target_type",
					"normal_target",
					"item_rank",
					"target_app_identifier",
					"ad_summary",
					"project_type",
					"main_title",
					"sub_title",
					"label_list",
					"bg_color",
					"bg_color_int",
					"image_downloaded",
			}, 
			null, null, "_id DESC");
			// The projection has 19 columns and the getters read indexes 1 to 18 in the same
			// order, so adding or moving a column means shifting every index that follows it.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				ExitAdEntry adInfo = new ExitAdEntry();
				adInfo.setAdId(cursor.getInt(1));
				adInfo.setBelongAppId(cursor.getInt(2));
				adInfo.setAdType(cursor.getInt(3));
				adInfo.setImageUrl(cursor.getString(4));
				adInfo.setGameCenterTargetType(cursor.getInt(5));
				adInfo.setGameCenterTargetAction(cursor.getString(6));
				adInfo.setNormalTargetType(cursor.getInt(7));
				adInfo.setNormalTarget(cursor.getString(8));
				adInfo.setItemRank(cursor.getInt(9));
				adInfo.setTargetAppIdentifier(cursor.getString(10));
				adInfo.setAdSummary(cursor.getString(11));
				adInfo.setProjectType(cursor.getInt(12));
				adInfo.setMainTitle(cursor.getString(13));
				adInfo.setSubTitle(cursor.getString(14));
				adInfo.setLabelList(cursor.getString(15));
				adInfo.setBgColor(cursor.getString(16));
				adInfo.setBgColorValue(cursor.getInt(17));				
				// The image_downloaded value is read as a string, and only "1" counts as enabled;
				// 0 or null gives false.
				adInfo.setEnabled("1".equals(cursor.getString(18)));				
				adList.add(adInfo);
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
		return adList;
	}
	
	/**
	 * adType 0 or below means any type, and an empty installed or imageDownloaded string skips
	 * that filter. For example, adType 2, installed "0" and imageDownloaded "1" give the clause "1
	 * = 1  and ad_type=? and installed=? and (project_type!='1' or image_downloaded=?)" with
	 * arguments ["2", "0", "1"].
	 */
	public List<ExitAdEntry> queryAds(int adType, String installed, String imageDownloaded) {
		List<ExitAdEntry> adList = null;		
		Cursor cursor = null;
		try {
			String order = "_id DESC";
			StringBuilder whereNotUsed = new StringBuilder("1 = 1 ");
			List<String> argsNotUsed = new ArrayList<String>();
			if (adType > 0) {
				whereNotUsed.append(" and ad_type=?");
				argsNotUsed.add(adType + "");
			}
			if (!TextUtils.isEmpty(installed)) {
				whereNotUsed.append(" and installed=?");
				argsNotUsed.add(installed);
			}
			if (!TextUtils.isEmpty(imageDownloaded)) {
				// For type 2 the image filter applies only to project type 1 rows; rows of any
				// other project type pass whatever their image state.
				if(adType == 2) {
					//类型为2时, project_type不为1的广告不要求图片已下载
					whereNotUsed.append(" and (project_type!='1' or image_downloaded=?)");
				}
				else {
					whereNotUsed.append(" and (image_downloaded=?)");
				}
				// One argument is added in both branches because each clause holds exactly one
				// placeholder, which keeps the arguments in step with the "?" marks.
				argsNotUsed.add(imageDownloaded);
			}
					
			adList = new ArrayList<ExitAdEntry>();			
			cursor = this.query(adTable.getContentUri(),				
					new String[]{
					"_id", 	
					"ad_id",
					"belong_app_id",
					"ad_type",
					"image_url",
					"game_center_target_type",
					"game_center_target_action",
					"normal_target_type",
					"normal_target",
					"item_rank",
					"target_app_identifier",
					"ad_summary",
					"project_type",
					"main_title",
					"sub_title",
					"label_list",
					"bg_color",
					"bg_color_int",
					"image_downloaded",
			}, 
			whereNotUsed.toString(), argsNotUsed.toArray(new String[argsNotUsed.size()]), order);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {					
				ExitAdEntry adInfo = new ExitAdEntry();					
				adInfo.setAdId(cursor.getInt(1));
				adInfo.setBelongAppId(cursor.getInt(2));
				adInfo.setAdType(cursor.getInt(3));
				adInfo.setImageUrl(cursor.getString(4));
				adInfo.setGameCenterTargetType(cursor.getInt(5));
				adInfo.setGameCenterTargetAction(cursor.getString(6));
				adInfo.setNormalTargetType(cursor.getInt(7));
				adInfo.setNormalTarget(cursor.getString(8));
				adInfo.setItemRank(cursor.getInt(9));
				adInfo.setTargetAppIdentifier(cursor.getString(10));
				adInfo.setAdSummary(cursor.getString(11));
				adInfo.setProjectType(cursor.getInt(12));
				adInfo.setMainTitle(cursor.getString(13));
				adInfo.setSubTitle(cursor.getString(14));
				adInfo.setLabelList(cursor.getString(15));
				adInfo.setBgColor(cursor.getString(16));
				adInfo.setBgColorValue(cursor.getInt(17));
				adInfo.setEnabled("1".equals(cursor.getString(18)));					
				adList.add(adInfo);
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
		return adList;
	}
	
	/**
	 * Null selection and arguments remove every ad row and return the count removed.
	 */
	public int deleteAll() {
		return this.delete(adTable.getContentUri(), 
				null,
				null);
	}
	
	@Override
	public ExitAdTable getTable() {
		return createTable();
	}

}
