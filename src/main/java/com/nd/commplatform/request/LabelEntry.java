/*
 * Holds one label from an exit ad's label list: a name and two hex color strings, whose int values
 * are derived once in the JSON constructor.
 */
package com.nd.commplatform.request;

import org.json.JSONObject;

public class LabelEntry {

    private String name;
    private String bgColor;
    private String fontColor;
    /**
     * Both int colors have no setters and change only in the JSON constructor, so setBgColor and
     * setFontColor leave them as they were.
     */
    private int bgColorValue;
    private int fontColorValue;

    public LabelEntry() {
    }

    /**
     * A null object leaves the strings null and both color values 0.
     */
    public LabelEntry(JSONObject labelJson) {
        if (labelJson == null) {
            return;
        }

        this.name = labelJson.optString("Name", "");
        this.bgColor = labelJson.optString("BGColor", "");
        this.fontColor = labelJson.optString("FontColor", "");

        // Colors are given as hex strings
        try {
            // "ff336699" gives -13408615 after the long-to-int cast; empty or non-hex text throws
            // and leaves 0.
            bgColorValue = (int) Long.parseLong(bgColor.toLowerCase(), 16);
        } catch (Exception e) {
            // ignore
        }
        // Parsed in its own try, so an unreadable background color does not stop the font color
        // from being read; each failing value stays 0.
        try {
            fontColorValue = (int) Long.parseLong(fontColor.toLowerCase(), 16);
        } catch (Exception e) {
            // ignore
        }

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public int getBgColorValue() {
        return bgColorValue;
    }

    public int getFontColorValue() {
        return fontColorValue;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("NdLabelEntry").append(" [").append("mName=").append(name)
                .append(", ").append("mBGColor=").append(bgColor).append(", ").append("mFontColor=").append(fontColor)
                .append("]").toString();
    }
}
