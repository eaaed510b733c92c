/*
 * Holds one activity entry for a start page, built from a server JSON object or filled through
 * setters. The JSON constructor copies each field with a default of 0 or an empty string. It turns
 * the two time strings into epoch milliseconds through DateUtils2 and the hex color string into an
 * int. The getters and setters only read and write fields, so the derived millisecond and color
 * values are not recomputed when a setter changes a source string.
 */
package com.nd.commplatform.request;

import java.util.Date;

import org.json.JSONObject;

public class ActivityStartAdEntry {
    // Activity Id
    private int activityId;
    // The belong app of the activity
    private int belongAppId;
    // Activity image url
    private String activityImageUrl;
    // Activity description
    private String activityText;
    // Description color
    private String textColor;
    // Activity link
    private String activityLink;
    // Activity start display time
    private long beginTimeMillis;
    // Activity end display time
    private long endTimeMillis;

    /**
     * Color taken from textColor read as base 16; it stays 0 when that string is empty or not
     * valid hex.
     */
    private int textColorValue;

    public ActivityStartAdEntry() {

    }

    /**
     * A null object leaves every field at its Java default: 0 for numbers and null, not empty, for
     * strings.
     */
    public ActivityStartAdEntry(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        activityId = jsonObject.optInt("ActivityId", 0);
        belongAppId = jsonObject.optInt("BelongAppId", 0);
        activityImageUrl = jsonObject.optString("ActivityImageUrl", "");
        activityText = jsonObject.optString("ActivityText", "");
        textColor = jsonObject.optString("TextColor", "");
        activityLink = jsonObject.optString("ActivityLink", "");
        String beginTime = jsonObject.optString("BeginTime", "");
        String endTime = jsonObject.optString("EndTime", "");
        // Both times use the pattern yyyy-MM-dd HH:mm:ss. When parseDate gives null, the matching
        // millis field keeps 0, so callers see 0 for a missing or unreadable time.
        Date dTmp = DateUtils2.parseDate(beginTime, "yyyy-MM-dd HH:mm:ss");
        if (dTmp != null) {
            beginTimeMillis = dTmp.getTime();
        }
        dTmp = DateUtils2.parseDate(endTime, "yyyy-MM-dd HH:mm:ss");
        if (dTmp != null) {
            endTimeMillis = dTmp.getTime();
        }

        // Text color is given as a hex string
        try {
            // The text is parsed as a long and then cast, so an eight-digit value keeps its top
            // byte: "ff336699" gives 0xFF336699 = 4281558681, and the cast turns that into
            // -13408615. Six digits such as "336699" give 3368601. An empty string, or one with a
            // non-hex character such as a leading #, throws; the exception is caught and the value
            // stays 0.
            textColorValue = (int) Long.parseLong(textColor.toLowerCase(), 16);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Activity Id
     */
    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    /**
     * The belong app of the activity
     */
    public int getBelongAppId() {
        return belongAppId;
    }

    public void setBelongAppId(int belongAppId) {
        this.belongAppId = belongAppId;
    }

    /**
     * Activity image url
     */
    public String getActivityImageUrl() {
        return activityImageUrl;
    }

    public void setActivityImageUrl(String activityImageUrl) {
        this.activityImageUrl = activityImageUrl;
    }

    /**
     * Activity description
     */
    public String getActivityText() {
        return activityText;
    }

    public void setActivityText(String activityText) {
        this.activityText = activityText;
    }

    /**
     * Description color
     */
    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * Activity link
     */
    public String getActivityLink() {
        return activityLink;
    }

    public void setActivityLink(String activityLink) {
        this.activityLink = activityLink;
    }

    /**
     * Activity start display time
     */
    public long getBeginTimeMillis() {
        return beginTimeMillis;
    }

    public void setBeginTimeMillis(long beginTimeMillis) {
        this.beginTimeMillis = beginTimeMillis;
    }

    /**
     * Activity end display time
     */
    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    /**
     * Derived only in the JSON constructor; setTextColor does not change it.
     */
    public int getTextColorValue() {
        return textColorValue;
    }

    public void setTextColorValue(int textColorValue) {
        this.textColorValue = textColorValue;
    }

    /**
     * Lists the string fields and both millis values but not textColorValue.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("NdStartAdEntry")
                .append("[")
                .append("mActivityId=")
                .append(activityId)
                .append(", ")
                .append("mBelongAppId=")
                .append(belongAppId)
                .append(", ")
                .append("mActivityImageUrl=")
                .append(activityImageUrl)
                .append(", ")
                .append("mActivityText=")
                .append(activityText)
                .append(", ")
                .append("mTextColor=")
                .append(textColor)
                .append(", ")
                .append("mActivityLink=")
                .append(activityLink)
                .append(", ")
                .append("mBeginTimeLong=")
                .append(beginTimeMillis)
                .append(", ")
                .append("mEndTimeLong=")
                .append(endTimeMillis)
                .append("]")
                .toString();
    }
}
