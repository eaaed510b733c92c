/*
 * Caches three kinds of feedback data as UTF-8 JSON text files and rebuilds result objects from
 * them. Every save and load checks the external storage state at the moment of the call. When
 * storage is mounted, the file goes under the external storage root in ndcommplatform/feedback;
 * otherwise it goes to app-private internal files, so data written in one state is not found in
 * the other. Loads read raw bytes, then a parse method builds a FeedbackMenuList, AppListResult or
 * GroupInfo, and read or write failures show up only as a null or partly filled result.
 * updateLatestReplyTime reads the cached menu JSON, patches one field and saves the whole text
 * back.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Environment;

import com.nd.commplatform.entry.FeedbackMenuList;
import com.nd.commplatform.entry.MenuItemInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackCache
{
    /**
     * Internal names are bare file names for Context.openFileOutput, while the *_PATH values are
     * relative to the external storage root; the menu and FAQ methods append the uin, and service
     * info appends the appId only on external storage.
     */
    private static final String MENU_FILE_NAME = "nd_feedback_menu";
    private static final String MENU_PATH = "ndcommplatform/feedback/nd_feedback_menu";
    private static final String FAQ_FILE_NAME = "nd_feedback_faq";
    private static final String FAQ_PATH = "ndcommplatform/feedback/nd_feedback_faq";
    private static final String SERVICE_FILE_NAME = "nd_feedback_serviceinfo.txt";
    private static final String SERVICE_PATH = "ndcommplatform/feedback/nd_feedback_serviceinfo";

    // 反馈菜单缓存写入
    public static void saveMenuList(Context context, String md5, String uin)
    {
        // The md5 argument is the text stored; e.g. uin "42" gives the internal file
        // nd_feedback_menu_42.txt or <external
        // root>/ndcommplatform/feedback/nd_feedback_menu_42.txt.
        String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			writeToInternal(context, md5, MENU_FILE_NAME + "_" + uin + ".txt");
		} else {
			FeedbackCache.writeToSdcard(md5, MENU_PATH + "_" + uin + ".txt");
		}
    }

    // 反馈菜单缓存读取
	public static FeedbackMenuList loadMenuList(Context context, String uin) {
		// Uses the same location rule as saveMenuList, checked again now; returns null when no
		// file exists or it is empty, and a FeedbackMenuList with nothing set when the text is not
		// the expected JSON.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return FeedbackCache.decodeMenuList(readFromInternal(context, MENU_FILE_NAME + "_" + uin
					+ ".txt"));
		} else {
			return FeedbackCache.decodeMenuList(readFromSdcard(MENU_PATH + "_" + uin + ".txt"));
		}
    }
	
	/**
	 * 更新反馈菜单最新时间
	 */
	public static void updateLatestReplyTime(Context context, String uin, String time) {
		// Null, empty or whitespace-only times are ignored and nothing is written.
		if (time != null && !time.trim().equals("".trim())) {
			String state = Environment.getExternalStorageState();
			JSONObject jsonObject = null;
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				jsonObject = putLatestReplyTime(time, FeedbackCache.readFromInternal(context, MENU_FILE_NAME
						+ "_" + uin + ".txt"));
			} else {
				jsonObject = putLatestReplyTime(time, FeedbackCache.readFromSdcard(MENU_PATH + "_" + uin
						+ ".txt"));
			}
			// Null means no cached menu exists or it failed to parse, so no file is created from
			// the time alone; otherwise the whole patched JSON replaces the menu file through
			// saveMenuList.
			if (jsonObject != null) {
				saveMenuList(context, jsonObject.toString(), uin);
			}
		}
	}
	
    // 反馈常见问题
    public static void saveFaqList(Context context, String md5, String uin)
    {
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))
        {
            // Unlike the menu file there is no underscore before the uin: uin "42" gives
            // nd_feedback_faq42.txt.
            writeToInternal(context, md5, FAQ_FILE_NAME + uin + ".txt");
        }
        else
        {
            FeedbackCache.writeToSdcard(md5, FAQ_PATH + uin + ".txt");
        }
    }
    
    public static AppListResult loadFaqList(Context context, String uin)
    {
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))
        {
            // Returns null when the FAQ file is missing or empty.
            return FeedbackCache.parseFaqList(readFromInternal(context, FAQ_FILE_NAME + uin + ".txt"));
        }
        else
        {
            return FeedbackCache.parseFaqList(readFromSdcard(FAQ_PATH + uin + ".txt"));
        }
    }
    
    public static void saveServiceInfo(Context context, String md5, int appId)
    {
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))
        {
            // The internal name is fixed, so appId does not separate internal service-info files;
            // on external storage appId 7 gives nd_feedback_serviceinfo_7.txt.
            writeToInternal(context, md5, SERVICE_FILE_NAME);
        }
        else
        {
            FeedbackCache.writeToSdcard(md5, SERVICE_PATH + "_" + appId + ".txt");
        }
    }
    
    public static GroupInfo loadServiceInfo(Context context, int appId)
    {
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))
        {
            // Reads the same fixed internal name that saveServiceInfo writes, whatever the appId.
            return FeedbackCache.parseServiceInfo(readFromInternal(context, SERVICE_FILE_NAME));
        }
        else
        {
            return FeedbackCache.parseServiceInfo(readFromSdcard(SERVICE_PATH +"_"+ appId + ".txt"));
        }
    }
    
    private static void writeToSdcard(String md5, String uin)
	{
		// An empty root path falls back to /sdcard; the second argument is a path relative to that
		// root, joined with a slash.
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		if(rootPath == null || rootPath.equals("")){
			rootPath = "/sdcard";
		}
    	DeviceUtils.writeFile(rootPath + "/" + uin, md5);
    }
    
    private static void writeToInternal(Context context, String md5, String uin)
    {
        FileOutputStream outputStream = null;
    
        try
        {
            // MODE_PRIVATE replaces any existing file, so each save overwrites the previous cache;
            // any exception is dropped and the caller gets no signal that nothing was written.
            outputStream = context.openFileOutput(uin, Context.MODE_PRIVATE);
            
            // Encoded as UTF-8 to match the decoding used by every parse method.
            byte[] bytes = md5.getBytes("utf-8");
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        }
        catch (FileNotFoundException e)
        {
        }
        catch (UnsupportedEncodingException e)
        {
        }
        catch (IOException e)
        {
        }
    }
    
    private static byte[] readFromSdcard(String uin)
	{
    	// Builds the same absolute path as writeToSdcard so a load finds what a save wrote while
    	// storage stayed mounted.
    	String rootPath = Environment.getExternalStorageDirectory().getPath();
		if(rootPath == null || rootPath.equals("")){
			rootPath = "/sdcard";
		}
    	return DeviceUtils.readFile(rootPath + "/" + uin);
    }
    
    private static byte[] readFromInternal(Context context, String uin)
    {
        FileInputStream inputStream = null;
        byte[] dataBuffer = null;
        
        try
        {
            // A missing file throws FileNotFoundException and leaves the result null.
            inputStream = context.openFileInput(uin);
            int readLen = -1;
            byte[] byteBuffer = new byte[1024];
            // 逐块读取并拼接到结果中
            while ((readLen = inputStream.read(byteBuffer)) != -1)
            {
            	// Grows the result by copying into a new array per chunk; e.g. if read returns
            	// 1024, 1024 and 452 bytes, the result goes from 1024 to 2048 to 2500 bytes.
            	if(dataBuffer == null) {
            		dataBuffer = new byte[readLen];
            		System.arraycopy(byteBuffer, 0, dataBuffer, 0, readLen);
            	}else{
            		byte[] tempBuffer = new byte[dataBuffer.length + readLen];
            		System.arraycopy(dataBuffer, 0, tempBuffer, 0, dataBuffer.length);
            		System.arraycopy(byteBuffer, 0, tempBuffer, dataBuffer.length, readLen);
            		dataBuffer = tempBuffer;
            	}
            }
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        
        // Null when the file is missing or empty; after an IOException mid-read it holds only the
        // bytes read before the error.
        return dataBuffer;
    }

    private static FeedbackMenuList decodeMenuList(byte[] dataBuffer)
    {
        // Empty or missing data yields null, so callers can tell no cache from one that failed to
        // parse.
        if(dataBuffer == null || dataBuffer.length == 0)
            return null;
        
        try
        {
            return parseMenuList(new String(dataBuffer, "utf-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Null input gives null; any other input gives a non-null FeedbackMenuList, created before
     * parsing, so malformed text yields an object with nothing set.
     */
    public static FeedbackMenuList parseMenuList(String data)
    {
        FeedbackMenuList rst = null;
        try
        {
            if(data != null)
            {
                rst = new FeedbackMenuList();
            
                JSONObject jObject = new JSONObject(data);
                // getJSONArray throws when MenuList is absent, which jumps to the outer catch and
                // also skips UpdateTime and LatestReplyTime.
                JSONArray jsonMenuList = jObject.getJSONArray("MenuList");
                if(jsonMenuList != null && jsonMenuList.length() > 0)
                {
                    int itemLength = jsonMenuList.length();
                    List<MenuItemInfo> listTemp = new ArrayList<MenuItemInfo>();
                    for (int i = 0; i < itemLength; i++)
                    {
                        try
                        {
                            // An element that is not an object is skipped and the rest are kept;
                            // missing fields become an empty string or 0 through optString and
                            // optInt.
                            JSONObject jsonobj = jsonMenuList.getJSONObject(i);
                            MenuItemInfo menuItemInfo = new MenuItemInfo();
                            menuItemInfo.setMenuName(jsonobj.optString("MenuName"));
                            menuItemInfo.setMenuValue(jsonobj.optString("MenuValue"));
                            menuItemInfo.setMenuType(jsonobj.optInt("MenuType"));
                            listTemp.add(menuItemInfo);
                        }
                        catch (JSONException e)
                        {
                            continue;
                        }
                    }
                    // An empty array leaves the menu list unset rather than setting an empty list.
                    rst.setMenuList(listTemp);
                }
                rst.setUpdateTime(jObject.optString("UpdateTime"));
                rst.setLatestReplyTime(jObject.optString("LatestReplyTime"));
            }
        }
        catch (JSONException e)
        {
        }
        
        return rst;
    }
    
    private static JSONObject putLatestReplyTime(String time, byte[] dataBuffer){
    	JSONObject jObject = null;
        // Returns null for no data, bad encoding or unparseable JSON; otherwise the parsed object
        // with LatestReplyTime added or replaced and every other field kept.
        if(dataBuffer == null || dataBuffer.length == 0)
            return jObject;
        
    	try
        {
            String data = null;
            if(dataBuffer != null && dataBuffer.length > 0)
            {
                data = new String(dataBuffer, "utf-8");
                jObject = new JSONObject(data);
            	jObject.putOpt("LatestReplyTime", time);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
        catch (JSONException e)
        {
            return null;
        }
        return jObject;
    }
    
    private static AppListResult parseFaqList(byte[] dataBuffer) 
    {
        // Maps each FAQList entry onto AppSummary: Title to app name, Content to app id and
        // CreateTime to version, with the top-level UpdateTime as the cursor.
        AppListResult rst = null;
        if(dataBuffer == null || dataBuffer.length == 0)
            return rst;
        
        try
        {
            String data = null;
            if(dataBuffer != null && dataBuffer.length > 0)
            {
                rst = new AppListResult();
                data = new String(dataBuffer, "utf-8");            
                JSONObject jObject = new JSONObject(data);
                // A missing FAQList throws into the outer catch, returning the AppListResult with
                // no apps and no cursor.
                JSONArray jsonMenuList = jObject.getJSONArray("FAQList");
                if(jsonMenuList != null && jsonMenuList.length() > 0)
                {
                    int itemLength = jsonMenuList.length();
                    List<AppSummary> listTemp = new ArrayList<AppSummary>();
                    for (int i = 0; i < itemLength; i++)
                    {
                        try
                        {
                            // A non-object entry is skipped and the loop continues with the next
                            // one.
                            JSONObject jsonobj = jsonMenuList.getJSONObject(i);
                            AppSummary menuItemInfo = new AppSummary();
                            menuItemInfo.setAppName(DeviceUtils.getString(jsonobj, "Title"));
                            menuItemInfo.setAppId(DeviceUtils.getString(jsonobj, "Content"));
                            menuItemInfo.setVersion(DeviceUtils.getString(jsonobj, "CreateTime"));
                            listTemp.add(menuItemInfo);
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                    rst.setApps(listTemp);
                }
                rst.setCursor(DeviceUtils.getString(jObject, "UpdateTime"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
        }
        catch (JSONException e)
        {

        }
        return rst;

    }
    
    /**
     * JSON数据转GroupInfo
     */
    private static GroupInfo parseServiceInfo(byte[] dataBuffer) 
    {
        // FeedbackTypeList entries become PendingMessage objects (FeedbackTypeId to sender,
        // FeedbackTypeName to receiver, FeedbackBelong to priority); ServiceInfoList entries
        // become ContactEntry objects (Note to location, Phone to owner, Type to level,
        // OtherContacts to remark); UpdateTime becomes the title.
        GroupInfo rst = null;
        if(dataBuffer == null || dataBuffer.length == 0)
            return rst;
        
        try
        {
            String data = null;
            if(dataBuffer != null && dataBuffer.length > 0)
            {
                rst = new GroupInfo();
                data = new String(dataBuffer, "utf-8");            
                // If the whole text fails to parse, the already created GroupInfo is returned
                // empty.
                JSONObject jObject = new JSONObject(data);
                // The null check lets a null result from DeviceUtils.getJSONArray skip this list
                // while the service list and title are still filled.
                JSONArray jsonTypeList = DeviceUtils.getJSONArray(jObject, "FeedbackTypeList");
                if(jsonTypeList != null && jsonTypeList.length() > 0)
                {
                    int itemLength = jsonTypeList.length();
                    List<PendingMessage> listTemp = new ArrayList<PendingMessage>();
                    for (int i = 0; i < itemLength; i++)
                    {
                        try
                        {
                            JSONObject jsonobj = jsonTypeList.getJSONObject(i);
                            PendingMessage typeInfo = new PendingMessage();
                            typeInfo.setSender(DeviceUtils.getString(jsonobj, "FeedbackTypeId"));
                            typeInfo.setReceiver(DeviceUtils.getString(jsonobj, "FeedbackTypeName"));
                            typeInfo.setPriority(jsonobj.optInt("FeedbackBelong"));
                            listTemp.add(typeInfo);
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                    rst.setGroups(listTemp);
                }
                
                JSONArray serviceInfoJson = DeviceUtils.getJSONArray(jObject, "ServiceInfoList");
                if(serviceInfoJson != null && serviceInfoJson.length() > 0)
                {
                    int itemLength = serviceInfoJson.length();
                    List<ContactEntry> listTemp = new ArrayList<ContactEntry>();
                    for(int i = 0; i < itemLength; i++){
                    	try
                        {
                            JSONObject jsonobj = serviceInfoJson.getJSONObject(i);
                            ContactEntry serviceInfo = new ContactEntry();
                            serviceInfo.setLocation(jsonobj.optString("Note"));
                            serviceInfo.setOwner(jsonobj.optString("Phone"));
                            serviceInfo.setLevel(jsonobj.optInt("Type"));
                            serviceInfo.setRemark(jsonobj.optString("OtherContacts"));
                            listTemp.add(serviceInfo);
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                    rst.setEntries(listTemp);
                }
                rst.setTitle(DeviceUtils.getString(jObject, "UpdateTime"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
        }
        catch (JSONException e)
        {

        }
        return rst;

    }

}
