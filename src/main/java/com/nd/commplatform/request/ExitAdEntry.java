/*
 * Holds one ad entry for an exit page, parsed from a server JSON object. The JSON constructor
 * copies each scalar field with a 0 or empty-string default and derives bgColorValue from the hex
 * string in BGColor. LabelList arrives as a string holding a JSON array; getLabels turns it into
 * LabelEntry objects on its first successful call and keeps the result. The enabled flag is not
 * read from JSON and stays false until setEnabled is called.
 */
package com.nd.commplatform.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitAdEntry {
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

    private int itemRank;
    private String targetAppIdentifier;
    private String adSummary;

    private int projectType;
    private String mainTitle;
    private String subTitle;
    /**
     * Raw JSON array text; getLabels parses it into the labels list.
     */
    private String labelList;

    private String bgColor;

    /**
     * Not set by the JSON constructor; false until setEnabled is called.
     */
    private boolean enabled;

    /**
     * Cache filled by getLabels; null until a parse succeeds or setLabels is called.
     */
    private ArrayList<LabelEntry> labels;

    /**
     * Parsed from bgColor in the constructor only; it is 0 when bgColor is empty or not hex, and
     * setBgColor does not update it.
     */
    private int bgColorValue;

    public ExitAdEntry() {

    }

    /**
     * A null object leaves numbers at 0 and strings at null, so labelList is null as well.
     */
    public ExitAdEntry(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        adId = jsonObject.optInt("AdId", 0);
        belongAppId = jsonObject.optInt("BelongAppId", 0);
        adType = jsonObject.optInt("AdType", 0);
        imageUrl = jsonObject.optString("ImageUrl", "");
        // optInt also gives 0 when a value cannot be read as a number, so 0 may mean either
        // missing or unreadable.
        gameCenterTargetType = jsonObject.optInt("GameCenterTargetType", 0);
        gameCenterTargetAction = jsonObject.optString("GameCenterTargetAction", "");
        normalTargetType = jsonObject.optInt("NormalTargetType", 0);
        normalTarget = jsonObject.optString("NormalTarget", "");
        itemRank = jsonObject.optInt("ItemRank", 0);
        targetAppIdentifier = jsonObject.optString("TargetAppIdentifier", "");
        adSummary = jsonObject.optString("AdSummary", "");

        projectType = jsonObject.optInt("ProjectType", 0);
        mainTitle = jsonObject.optString("MainTitle", "");
        subTitle = jsonObject.optString("SubTitle", "");
        labelList = jsonObject.optString("LabelList", "");
        bgColor = jsonObject.optString("BGColor", "");

        // Background color is given as a hex string
        try {
            // Parsed as a long, then cast to int: "ff336699" is 4281558681 as a long and -13408615
            // after the cast, while "336699" gives 3368601. Text that is not hex throws; the
            // exception is caught and the value stays 0.
            bgColorValue = (int) Long.parseLong(bgColor.toLowerCase(), 16);
        } catch (Exception e) {
            // ignore
        }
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

    public int getProjectType() {
        return projectType;
    }

    public void setProjectType(int projectType) {
        this.projectType = projectType;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getLabelList() {
        return labelList;
    }

    public void setLabelList(String labelList) {
        this.labelList = labelList;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Returns the cached list if there is one; otherwise it parses labelList. An array of two
     * objects gives a list of two LabelEntry items, and an empty array gives an empty list that is
     * then cached. If labelList is not valid JSON array text, such as the empty-string default,
     * the JSONException is swallowed, labels stays null and null is returned, so the parse is
     * tried again on the next call.
     */
    public ArrayList<LabelEntry> getLabels() {

        // Parsed lazily from the label list JSON
        if (null == this.labels) {
            try {
                JSONArray labelJsons = new JSONArray(labelList);
                labels = new ArrayList<LabelEntry>();
                if (null != labelJsons && 0 != labelJsons.length()) {
                    int length = labelJsons.length();
                    for (int i = 0; i < length; i++) {
                        // optJSONObject gives null for an element that is not an object, and
                        // LabelEntry then keeps its defaults, so such an element still adds an
                        // entry.
                        LabelEntry labelEntry = new LabelEntry(labelJsons.optJSONObject(i));
                        labels.add(labelEntry);
                    }
                }
            } catch (JSONException e) {
            }
        }

        return labels;

    }

    /**
     * Replaces the cache; passing null makes the next getLabels parse labelList again.
     */
    public void setLabels(ArrayList<LabelEntry> labels) {
        this.labels = labels;
    }

    public int getBgColorValue() {
        return bgColorValue;
    }

    public void setBgColorValue(int bgColorValue) {
        this.bgColorValue = bgColorValue;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Omits adId, enabled, labels and bgColorValue.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("NdExitAdEntry").append("[")
                .append("mBelongAppId=").append(belongAppId).append(", ")
                .append("mAdType=").append(adType).append(", ")
                .append("mImageUrl=").append(imageUrl).append(", ")
                .append("mGameCenterTargetType=").append(gameCenterTargetType).append(", ")
                .append("mGameCenterTargetAction=").append(gameCenterTargetAction).append(", ")
                .append("mNormalTargetType=").append(normalTargetType).append(", ")
                .append("mNormalTarget=").append(normalTarget).append(", ")
                .append("mItemRank=").append(itemRank).append(", ")
                .append("mTargetAppIdentifier=").append(targetAppIdentifier).append(", ")
                .append("mAdSummary=").append(adSummary).append(", ")
                .append("mProjectType=").append(projectType).append(", ")
                .append("mMainTitle=").append(mainTitle).append(", ")
                .append("mSubTitle=").append(subTitle).append(", ")
                .append("mLabelList=").append(labelList).append(", ")
                .append("mBGColor=").append(bgColor)
                .append("]").toString();
    }
}
