/*
 * Parses the exit page configuration from a server JSON object into a list of ExitAdEntry items, a
 * last-modified string and a list of ExitRankEntry items. Each array element goes to its entry's
 * JSON constructor in array order. Both lists are built once in the constructor, and the getters
 * return those same list objects.
 */
package com.nd.commplatform.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExitConfigPage {
    // Exit page ad list
    private List<ExitAdEntry> adList;
    // Exit ad last modification time
    private String lastModified;
    // Rank entries of the exit page
    private List<ExitRankEntry> rank;

    /**
     * With a null object, both lists and lastModified stay null. Otherwise each list is created
     * even when its JSON array is missing or empty, so getAdList and getRank then return an empty
     * list.
     */
    public ExitConfigPage(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        adList = new ArrayList<ExitAdEntry>();
        JSONArray jsonArray = jsonObject.optJSONArray("ADList");
        if (jsonArray != null && jsonArray.length() != 0) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // A non-object element becomes an entry with default fields, so the list size
                // always equals the array length.
                ExitAdEntry eaeTemp = new ExitAdEntry(jsonArray.optJSONObject(i));
                adList.add(eaeTemp);
            }
        }
        lastModified = jsonObject.optString("LastModified", "");
        rank = new ArrayList<ExitRankEntry>();
        JSONArray rankTemp = jsonObject.optJSONArray("Rank");
        if (rankTemp != null && rankTemp.length() != 0) {
            int length = rankTemp.length();
            for (int i = 0; i < length; i++) {
                // Rank entries keep their array order; nothing here sorts them by pageRank.
                ExitRankEntry eaeTemp = new ExitRankEntry(rankTemp.optJSONObject(i));
                rank.add(eaeTemp);
            }
        }
    }

    /**
     * Exit page ad list
     */
    public List<ExitAdEntry> getAdList() {
        return adList;
    }

    public void setAdList(List<ExitAdEntry> adList) {
        this.adList = adList;
    }

    /**
     * Exit ad last modification time
     */
    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Rank entries of the exit page
     */
    public List<ExitRankEntry> getRank() {
        return rank;
    }

    public void setRank(List<ExitRankEntry> rank) {
        this.rank = rank;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("NdExitConfigPage")
                .append("[").append("mADList=").append(adList).append(", ")
                .append("mLastModified=").append(lastModified).append(", ")
                .append("mRank=").append(rank).append("]").toString();
    }
}
