/*
 * Remembers which third-party platforms are used and in what order, in the app-private file
 * configFileName as {"array":[{"type","count"}]}. The constructor loads that list and ignores any
 * failure. sortPlatforms adds unseen types and returns the given platforms in stored order;
 * recordPlatformUse bumps a type's count and moves it to the front. Both rewrite the whole file
 * afterwards, and type matching ignores case.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.entry.NdThirdPartyPlatform;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdPlatformStore {
	public static final String configFileName = "3rd_platform_config.json";
	
	class PlatformUsage {
		public String platformType;
		public int    useCount;
		
		public PlatformUsage(String type, int cnt) {
			this.platformType = type;
			this.useCount = cnt;
		}
	}
	
	/**
	 * The position in this list sets the order that sortPlatforms returns; useCount is stored but
	 * plays no part in that order.
	 */
	private Vector<PlatformUsage>    platformUsages = new Vector<PlatformUsage>(5);
	
	public ThirdPlatformStore(Context context) {
		try {
			this.loadConfig(context);
		} catch (Exception e) {
			// Ignore all exception, will rebuild the order.
		}
	}
	
	/**
	 * Mutates the caller's list: each matched platform is removed from thirdPlatforms and placed
	 * in the returned list. When two input platforms share a type, only the first is matched; the
	 * other stays in thirdPlatforms and is left out of the result.
	 */
	public List<NdThirdPartyPlatform> sortPlatforms(Context context, List<NdThirdPartyPlatform> thirdPlatforms) {
		for (NdThirdPartyPlatform p: thirdPlatforms) {
			boolean inList = false;
			for (int j = 0, jlen = this.platformUsages.size(); j != jlen; ++ j) {
				if (this.platformUsages.elementAt(j).platformType.equalsIgnoreCase(p.getType())) {
					inList = true;
					break;
				}
			}
			
			if (! inList) {
				this.platformUsages.add(new PlatformUsage(p.getType(), 0));
			}
		}
		
		Vector<NdThirdPartyPlatform> foundOrder = new Vector<NdThirdPartyPlatform>(thirdPlatforms.size());
		
		outerLoop:
			for (int i = 0, len = this.platformUsages.size(); i != len; ++ i) {
				for (NdThirdPartyPlatform p: thirdPlatforms) {
					if (p.getType().equalsIgnoreCase(this.platformUsages.elementAt(i).platformType)) {
						foundOrder.add(p);
						// The removal from the list being iterated is followed at once by continue
						// outerLoop, which abandons that iterator before its next call, so no
						// ConcurrentModificationException is raised.
						thirdPlatforms.remove(p);
						continue outerLoop;
					}
				}
			}
		
		try {
			this.saveConfig(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return foundOrder;	
	}
	
	/**
	 * Moving the entry to the front keeps the list in most-recently-used order. An unknown type
	 * changes nothing, but the file is still rewritten.
	 */
	public void recordPlatformUse(Context context, String thirdPlatform) {
		int foundAt = -1;
		for (int i = 0, len = this.platformUsages.size(); i != len; ++ i) {
			if (thirdPlatform.equalsIgnoreCase(this.platformUsages.elementAt(i).platformType)) {
				this.platformUsages.elementAt(i).useCount ++;
				foundAt = i;
				break;
			}
		}
		
		if (foundAt >= 0) {
			PlatformUsage u = this.platformUsages.remove(foundAt);
			this.platformUsages.insertElementAt(u, 0);
		}
		
		try {
			this.saveConfig(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SneakyThrows
	private void loadConfig(Context context) {
    	File configFile = context.getFileStreamPath(ThirdPlatformStore.configFileName);
    	if (! configFile.exists()) return;
    	
    	final byte[] fileBuffer = new byte[(int) configFile.length()];
    	FileInputStream fio = null;
    	DataInputStream dio = null;
    	try {
    		fio = new FileInputStream(configFile);
    		dio = new DataInputStream(fio);
    		
    		dio.readFully(fileBuffer);
    		JSONObject top = new JSONObject(new String(fileBuffer));
    		JSONArray array = top.getJSONArray("array");
    		
    		for (int i = 0, len = array.length(); i < len; ++ i) {
    			JSONObject item = array.getJSONObject(i);
    			
    			String type = item.getString("type");
    			int useCnt = item.getInt("count");
    			
    			this.platformUsages.add(new PlatformUsage(type, useCnt));
    		}
    	} finally {
    		if (dio != null) dio.close();    		
    		if (fio != null) fio.close();
    	}
	}
	
	
	@SneakyThrows
	private void saveConfig(Context context) {
    	File configFile = context.getFileStreamPath(ThirdPlatformStore.configFileName);
		configFile.createNewFile();
		JSONObject top = new JSONObject();
		JSONArray array = new JSONArray();
		
		for (int i = 0, len = this.platformUsages.size(); i != len; ++ i) {
			PlatformUsage u = this.platformUsages.elementAt(i);
			
			JSONObject item = new JSONObject();
			item.put("type", u.platformType);
			item.put("count", u.useCount);
			
			array.put(item);
		}
		
		top.put("array", array);
	
		FileOutputStream fo = new FileOutputStream(configFile);
		fo.write(top.toString().getBytes());
		fo.close();
	}
	
}
