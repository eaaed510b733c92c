/*
 * Holds one rank entry of the exit page, an ad type and a page rank, read from JSON with 0 as each
 * default or set through setters.
 */
package com.nd.commplatform.request;

import org.json.JSONObject;

public class ExitRankEntry {
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;

    // Entry type
    private int adType;
    // Rank
    private int pageRank;

    public ExitRankEntry() {

    }

    /**
     * A null object leaves both values at 0, the same result as missing keys.
     */
    public ExitRankEntry(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        adType = jsonObject.optInt("AdType", 0);
        // A value that cannot be read as a number also gives 0.
        pageRank = jsonObject.optInt("PageRank", 0);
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
     * Rank
     */
    public int getPageRank() {
        return pageRank;
    }

    public void setPageRank(int pageRank) {
        this.pageRank = pageRank;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("NdExitRankEntry")
                .append("[").append("mAdType=").append(adType).append(", ")
                .append("mPageRank=").append(pageRank).append("]").toString();
    }
}
