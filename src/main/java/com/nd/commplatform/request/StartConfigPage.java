/*
 * Parses the start page configuration from a server JSON object into two lists, StartAdEntry items
 * from ADList and ActivityStartAdEntry items from ActivityADList, plus a separate last-modified
 * string for each list. Each element goes through its entry's JSON constructor in array order.
 * Both lists are created once in the constructor and returned as the same objects by the getters.
 */
package com.nd.commplatform.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartConfigPage {
    // Start Page ad list
    private List<StartAdEntry> adList;

    // Start Page activity ad list
    private List<ActivityStartAdEntry> activityAdList;

    // Start ad last modified time
    private String adLastModified;

    // Start activity ad last modified time
    private String activityAdLastModified;

    /**
     * With a null object, both lists and both last-modified strings stay null. Otherwise each list
     * exists even when its array is missing or empty.
     */
    public StartConfigPage(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        adList = new ArrayList<StartAdEntry>();
        JSONArray jsonArray = jsonObject.optJSONArray("ADList");
        if (jsonArray != null && jsonArray.length() != 0) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // A non-object element becomes an entry with default fields, so each list's size
                // equals its array's length.
                StartAdEntry saeTemp = new StartAdEntry(jsonArray.optJSONObject(i));
                adList.add(saeTemp);
            }
        }
        activityAdList = new ArrayList<ActivityStartAdEntry>();
        JSONArray activityJsonArray = jsonObject.optJSONArray("ActivityADList");
        if (activityJsonArray != null && activityJsonArray.length() != 0) {
            int length = activityJsonArray.length();
            for (int i = 0; i < length; i++) {
                // Each activity entry parses its own times and text color inside its constructor.
                ActivityStartAdEntry aaeTemp = new ActivityStartAdEntry(activityJsonArray
                        .optJSONObject(i));
                activityAdList.add(aaeTemp);
            }
        }
        // Each list has its own last-modified value, read separately with an empty default.
        adLastModified = jsonObject.optString("AdLastModified", "");
        activityAdLastModified = jsonObject.optString("ActivityAdLastModified", "");
    }

    /**
     * Start Page ad list
     */
    public List<StartAdEntry> getAdList() {
        return adList;
    }

    public void setAdList(List<StartAdEntry> adList) {
        this.adList = adList;
    }

    /**
     * Start Page activity ad list
     */
    public List<ActivityStartAdEntry> getActivityAdList() {
        return activityAdList;
    }

    public void setActivityAdList(List<ActivityStartAdEntry> activityAdList) {
        this.activityAdList = activityAdList;
    }

    /**
     * Start ad last modified time
     */
    public String getAdLastModified() {
        return adLastModified;
    }

    public void setAdLastModified(String adLastModified) {
        this.adLastModified = adLastModified;
    }

    public String getActivityAdLastModified() {
        return activityAdLastModified;
    }

    public void setActivityAdLastModified(String activityAdLastModified) {
        this.activityAdLastModified = activityAdLastModified;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("NdStartConfigPage")
                .append("[")
                .append("mADList=")
                .append(adList)
                .append(", ")
                .append("mActivityADList")
                .append(activityAdList)
                .append(", ")
                .append("mAdLastModified=")
                .append(adLastModified)
                .append(", ")
                .append("mActivityAdLastModified")
                .append(activityAdLastModified)
                .append("]")
                .toString();
    }
}
