package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.entry.NdUploadRankInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scores kept on the device until the server has them: one entry per leaderboard with the last,
 * highest and lowest score, in a file per app and player.
 */
public class LeaderboardCache {

	private final List<NdUploadRankInfo> entries = new ArrayList<NdUploadRankInfo>();
	private final int appId;
	private final String uin;

	/**
	 * The scores cached for the current app and player.
	 */
	public LeaderboardCache(Context context) {
		// appId and uin are taken once, so a later login still reads and writes the file of this
		// player.
		this.appId = SessionState.appId;
		this.uin = SessionState.uin;
		load(context);
	}

	/**
	 * The cached scores of the current app and player with this score (and its display text)
	 * added, and stored at once.
	 */
	public LeaderboardCache(Context context, int value, String leaderboardId, String displayText) {
		this.appId = SessionState.appId;
		this.uin = SessionState.uin;
		load(context);
		NdUploadRankInfo entry = null;
		for (NdUploadRankInfo info : entries) {
			// If ids repeat in the file, the last match is updated.
			if (info.getLeaderBoardId().equals(leaderboardId)) {
				entry = info;
			}
		}
		// A new board starts high and low at this score, so the min and max below keep them.
		if (entry == null) {
			entry = new NdUploadRankInfo();
			entry.setLeaderBoardId(leaderboardId);
			entry.setHighScore(value);
			entry.setLowScore(value);
			entries.add(entry);
		}
		entry.setCurrentScore(value);
		entry.setDisplayText(displayText);
		// Example: high 50, low 10, new score 70 gives current 70, high 70, low 10.
		entry.setHighScore(Math.max(entry.getHighScore(), value));
		entry.setLowScore(Math.min(entry.getLowScore(), value));
		save(context);
	}

	private String getFileName() {
		// There is one file per app and player, in the app's private files directory.
		return "nd_leaderboard_cache_" + appId + "_" + uin;
	}

	private void load(Context context) {
		byte[] data = DeviceUtils.readFile(context.getFileStreamPath(getFileName()).getPath());
		// A missing file leaves the cache empty.
		if (data == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(new String(data, "utf-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				NdUploadRankInfo info = new NdUploadRankInfo();
				info.setLeaderBoardId(json.getString("LeaderBoardId"));
				info.setCurrentScore(json.getInt("CurrentScore"));
				info.setHighScore(json.getInt("HighScore"));
				info.setLowScore(json.getInt("LowScore"));
				info.setDisplayText(json.optString("DisplayText", null));
				entries.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cached scores (NdUploadRankInfo).
	 */
	@SuppressWarnings("rawtypes")
	public List getEntries() {
		// This is the live list, so changes to it reach the next save.
		return entries;
	}

	/**
	 * The cached scores (NdUploadRankInfo) to upload.
	 */
	@SuppressWarnings("rawtypes")
	public List toRankInfoList() {
		// A copy, so the list to upload is not changed by later edits.
		return new ArrayList<NdUploadRankInfo>(entries);
	}

	/**
	 * This clears memory only. The file keeps the scores until save runs.
	 */
	public void clear() {
		entries.clear();
	}

	public void save(Context context) {
		JSONArray array = new JSONArray();
		try {
			for (NdUploadRankInfo info : entries) {
				JSONObject json = new JSONObject();
				json.put("LeaderBoardId", info.getLeaderBoardId());
				json.put("CurrentScore", info.getCurrentScore());
				json.put("HighScore", info.getHighScore());
				json.put("LowScore", info.getLowScore());
				// A null text leaves the key out, and load reads it back as null through
				// optString.
				json.put("DisplayText", info.getDisplayText());
				array.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The whole list overwrites the file each time.
		DeviceUtils.writeFile(context.getFileStreamPath(getFileName()).getPath(), array.toString());
	}

	public void saveToFile(Context context) {
		save(context);
	}
}
