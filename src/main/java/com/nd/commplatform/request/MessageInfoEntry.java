/*
 * Holds a message record: a count, summary text, an id and three display-control numbers, each
 * read from JSON with a 0 or empty default. toJsonString writes the same six keys that the JSON
 * constructor reads. An instance can therefore be stored as text and rebuilt by passing new
 * JSONObject(text) to the constructor.
 */
package com.nd.commplatform.request;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfoEntry {
    private int msgCount;
    private String msgSummary;
    private int msgId;
    // Show times
    private int showTimes;
    // Show interval
    private int showInterval;
    // Request cycle
    private int requestCycle;

    public MessageInfoEntry() {

    }

    /**
     * A null object leaves the numbers at 0 and msgSummary null.
     */
    public MessageInfoEntry(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // optInt also gives 0 when a value is present but cannot be read as a number.
        msgCount = jsonObject.optInt("MsgCount", 0);
        msgSummary = jsonObject.optString("MsgSummary", "");
        msgId = jsonObject.optInt("MsgId", 0);
        showTimes = jsonObject.optInt("ShowTimes", 0);
        showInterval = jsonObject.optInt("ShowInterval", 0);
        requestCycle = jsonObject.optInt("RequestCycle", 0);
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public String getMsgSummary() {
        return msgSummary;
    }

    public void setMsgSummary(String msgSummary) {
        this.msgSummary = msgSummary;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }
    
    /**
     * Show times
     */
    public int getShowTimes() {
        return showTimes;
    }

    public void setShowTimes(int showTimes) {
        this.showTimes = showTimes;
    }

    /**
     * Show interval
     */
    public int getShowInterval() {
        return showInterval;
    }

    public void setShowInterval(int showInterval) {
        this.showInterval = showInterval;
    }

    /**
     * Request cycle
     */
    public int getRequestCycle() {
        return requestCycle;
    }

    public void setRequestCycle(int requestCycle) {
        this.requestCycle = requestCycle;
    }

    /**
     * Builds a fresh object on each call. If a put throws, the error goes to
     * Log2.logErrorThrowable and the keys put before it are still returned, so the result can hold
     * fewer than six keys.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Key names must match those read in the JSON constructor, or a rebuilt entry falls
            // back to the defaults.
            jsonObject.put("MsgCount", msgCount);
            jsonObject.put("MsgSummary", msgSummary);
            jsonObject.put("MsgId", msgId);
            jsonObject.put("ShowTimes", showTimes);
            jsonObject.put("ShowInterval", showInterval);
            jsonObject.put("RequestCycle", requestCycle);
        } catch (JSONException e) {
            Log2.logErrorThrowable(e);
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return new StringBuilder().append("NdMessageInfoEntry")
                .append("[").append("msgCount=").append(msgCount).append(", ")
                .append("msgSummary=").append(msgSummary).append(", ")
                .append("msgId=").append(msgId).append(", ")
                .append("showTimes=").append(showTimes).append(", ")
                .append("showInterval=").append(showInterval).append(", ")
                .append("requestCycle=").append(requestCycle)
                .append("]").toString();
    }
}
