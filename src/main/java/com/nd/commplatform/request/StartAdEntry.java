/*
 * Holds one start page ad configuration: an id, the BelongAppId value, two image URLs and a
 * display window in epoch milliseconds. The JSON constructor reads the strings with empty defaults
 * and converts BeginTime and EndTime through DateUtils2.parseDate. The setters write the fields
 * directly, with no parsing.
 */
package com.nd.commplatform.request;

import java.util.Date;

import org.json.JSONObject;

public class StartAdEntry {
    // Configuration Id
    private int configId;
    // The belong app of the configuration
    private int belongAppId;
    // Primary image url
    private String primaryImageUrl;
    // Background image url
    private String backgroundImageUrl;
    // Show start time
    private long beginTimeMillis;
    // Show end time
    private long endTimeMillis;

    public StartAdEntry() {

    }

    /**
     * A null object leaves numbers at 0 and strings at null.
     */
    public StartAdEntry(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        configId = jsonObject.optInt("ConfigId", 0);
        belongAppId = jsonObject.optInt("BelongAppId", 0);
        primaryImageUrl = jsonObject.optString("PrimaryImageUrl", "");
        backgroundImageUrl = jsonObject.optString("BackgroundImageUrl", "");
        String beginTime = jsonObject.optString("BeginTime", "");
        String endTime = jsonObject.optString("EndTime", "");
        // Pattern yyyy-MM-dd HH:mm:ss. When parseDate gives null, the millis field keeps 0, so 0
        // stands for a missing or unreadable time.
        Date dTmp = DateUtils2.parseDate(beginTime, "yyyy-MM-dd HH:mm:ss");
        if (dTmp != null) {
            beginTimeMillis = dTmp.getTime();
        }
        dTmp = DateUtils2.parseDate(endTime, "yyyy-MM-dd HH:mm:ss");
        if (dTmp != null) {
            endTimeMillis = dTmp.getTime();
        }
    }

    /**
     * Configuration Id
     */
    public int getConfigId() {
        return configId;
    }

    public void setConfigId(int configId) {
        this.configId = configId;
    }

    /**
     * The belong app of the configuration
     */
    public int getBelongAppId() {
        return belongAppId;
    }

    public void setBelongAppId(int belongAppId) {
        this.belongAppId = belongAppId;
    }

    /**
     * Primary image url
     */
    public String getPrimaryImageUrl() {
        return primaryImageUrl;
    }

    public void setPrimaryImageUrl(String primaryImageUrl) {
        this.primaryImageUrl = primaryImageUrl;
    }

    /**
     * Background image url
     */
    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    /**
     * Show start time
     */
    public long getBeginTimeMillis() {
        return beginTimeMillis;
    }

    /**
     * Writes beginTimeMillis even though the parameter is named startTimeMillis.
     */
    public void setBeginTimeMillis(long startTimeMillis) {
        this.beginTimeMillis = startTimeMillis;
    }

    /**
     * Show end time
     */
    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("NdStartAdEntry")
                .append("[")
                .append("mConfigId=")
                .append(configId)
                .append(", ")
                .append("mBelongAppId=")
                .append(belongAppId)
                .append(", ")
                .append("mPrimaryImageUrl=")
                .append(primaryImageUrl)
                .append(", ")
                .append("mBackgroundImageUrl=")
                .append(backgroundImageUrl)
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
