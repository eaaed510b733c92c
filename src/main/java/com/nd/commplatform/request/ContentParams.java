/*
 * Carries a main code, sub and extra codes that are -1 when not given, and a map of extra values
 * keyed by string.
 */
package com.nd.commplatform.request;

import java.util.HashMap;

public class ContentParams {
    protected int mainCode;
    protected int subCode;
    protected int extraCode;
    protected HashMap<String, Object> extras;

    public ContentParams(int mainCode) {
        this(mainCode, -1, -1);
    }

    public ContentParams(int mainCode, int subCode, int extraCode) {
        this.mainCode = mainCode;
        this.subCode = subCode;
        this.extraCode = extraCode;
        extras = new HashMap<String, Object>();
    }

    public int getMainCode() {
        return mainCode;
    }

    public int getSubCode() {
        return subCode;
    }

    public int getExtraCode() {
        return extraCode;
    }

    /**
     * Removing the key first means put finds no earlier mapping, so this returns null.
     */
    public Object putExtra(String key, Object value) {
        extras.remove(key);
        return extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public Object removeExtra(String key) {
        return extras.remove(key);
    }

    public void clearExtras() {
        extras.clear();
    }

    /**
     * After this call, every extras method throws NullPointerException.
     */
    public void releaseExtras() {
        extras = null;
    }
}
