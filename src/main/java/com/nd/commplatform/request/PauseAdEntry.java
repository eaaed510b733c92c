/*
 * Holds one ad entry for a pause page, parsed from a server JSON object or filled through setters.
 * The JSON constructor copies eleven fields, each with 0 or an empty string when the key is
 * missing. Unlike ExitAdEntry it has no title, label or color fields, so nothing is derived after
 * the copy. The enabled flag is not part of the JSON and stays false until setEnabled is called.
 */
package com.nd.commplatform.request;

import org.json.JSONObject;

public class PauseAdEntry {
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;

    // Ad id
    private int adId;
    // The belong app of the ad
    private int belongAppId;
    // Entry type
    private int adType;
    // Entry image url
    private String imageUrl;
    // Target type of game center
    private int gameCenterTargetType;
    // Target location of game center
    private String gameCenterTargetAction;
    // Target type of normal
    private int normalTargetType;
    // Target location of normal
    private String normalTarget;

    /**
     * Read from ItemRank; 0 when absent.
     */
    private int itemRank;
    private String targetAppIdentifier;
    private String adSummary;

    /**
     * Not set by the JSON constructor; false until setEnabled is called.
     */
    private boolean enabled;

    public PauseAdEntry() {

    }

    /**
     * A null object leaves numbers at 0 and strings at null, not the empty strings a present
     * object with missing keys would give.
     */
    public PauseAdEntry(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // optInt also gives 0 when a value cannot be read as a number, so 0 may mean either
        // missing or unreadable.
        adId = jsonObject.optInt("AdId", 0);
        belongAppId = jsonObject.optInt("BelongAppId", 0);
        adType = jsonObject.optInt("AdType", 0);
        // optString gives the empty string for a missing key, so callers check for emptiness, not
        // only null, on an entry built from a JSON object.
        imageUrl = jsonObject.optString("ImageUrl", "");
        gameCenterTargetType = jsonObject.optInt("GameCenterTargetType", 0);
        gameCenterTargetAction = jsonObject.optString("GameCenterTargetAction", "");
        normalTargetType = jsonObject.optInt("NormalTargetType", 0);
        normalTarget = jsonObject.optString("NormalTarget", "");
        itemRank = jsonObject.optInt("ItemRank", 0);
        targetAppIdentifier = jsonObject.optString("TargetAppIdentifier", "");
        adSummary = jsonObject.optString("AdSummary", "");
    }

    /**
     * The ad id
     */
    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    /**
     * The belong app of the ad
     */
    public int getBelongAppId() {
        return belongAppId;
    }

    public void setBelongAppId(int belongAppId) {
        this.belongAppId = belongAppId;
    }

    /**
     * Entry type
     */
    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    /**
     * Entry image url
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Target type of game center
     */
    public int getGameCenterTargetType() {
        return gameCenterTargetType;
    }

    public void setGameCenterTargetType(int gameCenterTargetType) {
        this.gameCenterTargetType = gameCenterTargetType;
    }

    /**
     * Target location of game center
     */
    public String getGameCenterTargetAction() {
        return gameCenterTargetAction;
    }

    public void setGameCenterTargetAction(String gameCenterTargetAction) {
        this.gameCenterTargetAction = gameCenterTargetAction;
    }

    /**
     * Target type of normal
     */
    public int getNormalTargetType() {
        return normalTargetType;
    }

    public void setNormalTargetType(int normalTargetType) {
        this.normalTargetType = normalTargetType;
    }

    /**
     * Target location of normal
     */
    public String getNormalTarget() {
        return normalTarget;
    }

    public void setNormalTarget(String normalTarget) {
        this.normalTarget = normalTarget;
    }

    public int getItemRank() {
        return itemRank;
    }

    public void setItemRank(int itemRank) {
        this.itemRank = itemRank;
    }

    public String getTargetAppIdentifier() {
        return targetAppIdentifier;
    }

    public void setTargetAppIdentifier(String targetAppIdentifier) {
        this.targetAppIdentifier = targetAppIdentifier;
    }

    public String getAdSummary() {
        return adSummary;
    }

    public void setAdSummary(String adSummary) {
        this.adSummary = adSummary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Omits adId and enabled.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("NdPauseAdEntry")
                .append("[")
                .append("mBelongAppId=")
                .append(belongAppId)
                .append(", ")
                .append("mAdType=")
                .append(adType)
                .append(", ")
                .append("mImageUrl=")
                .append(imageUrl)
                .append(", ")
                .append("mGameCenterTargetType=")
                .append(gameCenterTargetType)
                .append(", ")
                .append("mGameCenterTargetAction=")
                .append(gameCenterTargetAction)
                .append(", ")
                .append("mNormalTargetType=")
                .append(normalTargetType)
                .append(", ")
                .append("mNormalTarget=")
                .append(normalTarget)
                .append(", ")
                .append("mItemRank=")
                .append(itemRank)
                .append(", ")
                .append("mTargetAppIdentifier=")
                .append(targetAppIdentifier)
                .append(", ")
                .append("mAdSummary=")
                .append(adSummary)
                .append("]")
                .toString();
    }
}
