/*
 * Parses the pause page configuration from a server JSON object into a list of PauseAdEntry items,
 * a last-modified string and a list of PauseRankEntry items. Each array element is handed to its
 * entry's JSON constructor in array order. The lists are built once in the constructor, and the
 * getters and setters pass the same list objects in and out.
 */
package com.nd.commplatform.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PauseConfigPage {
    // Pause page ad list
    private List<PauseAdEntry> adList;
    // Pause ad last modification time
    private String lastModified;
    // Rank entries of the pause page
    private List<PauseRankEntry> rank;

    /**
     * With a null object, both lists and lastModified stay null. Otherwise each list is created
     * even when its JSON array is missing or empty, so callers then get an empty list, not null.
     */
    public PauseConfigPage(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        adList = new ArrayList<PauseAdEntry>();
        JSONArray jsonArray = jsonObject.optJSONArray("ADList");
        if (jsonArray != null && jsonArray.length() != 0) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // A non-object element becomes a PauseAdEntry with default fields, so the list
                // size always equals the array length.
                PauseAdEntry eaeTemp = new PauseAdEntry(jsonArray.optJSONObject(i));
                adList.add(eaeTemp);
            }
        }
        lastModified = jsonObject.optString("LastModified", "");
        rank = new ArrayList<PauseRankEntry>();
        JSONArray rankTemp = jsonObject.optJSONArray("Rank");
        if (rankTemp != null && rankTemp.length() != 0) {
            int length = rankTemp.length();
            for (int i = 0; i < length; i++) {
                // Rank entries keep their array order; nothing here sorts them by pageRank.
                PauseRankEntry eaeTemp = new PauseRankEntry(rankTemp.optJSONObject(i));
                rank.add(eaeTemp);
            }
        }
    }
    
    /**
     * Pause page ad list
     */
    public List<PauseAdEntry> getAdList() {
        return adList;
    }

    public void setAdList(List<PauseAdEntry> adList) {
        this.adList = adList;
    }

    /**
     * Pause ad last modification time
     */
    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Rank entries of the pause page
     */
    public List<PauseRankEntry> getRank() {
        return rank;
    }

    public void setRank(List<PauseRankEntry> rank) {
        this.rank = rank;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("NdPauseConfigPage")
                .append("[")
                .append("mADList=")
                .append(adList)
                .append(", ")
                .append("mLastModified=")
                .append(lastModified)
                .append(", ")
                .append("mRank=")
                .append(rank)
                .append("]")
                .toString();
    }
}
