/*
 * Reads a friend row's fields from the wrapped FriendSection. Every getter assumes a user has been
 * set, and setCheckSum writes into that FriendSection itself.
 */
package com.nd.commplatform.request;

public class FriendItemModel {
    protected FriendSection user;

    public void setUser(FriendSection user) {
        this.user = user;
    }

    public String getUin() {
        return user.getUin();
    }

    /**
     * Null and empty values both fall through. An empty remark with nickname nick gives nick, and
     * both empty give an empty string.
     */
    public String getDisplayName() {
        String displayName = user.getRemark();
        if (null == displayName || 0 == displayName.length()) {
            displayName = user.getNickName();
        }
        if (null == displayName || 0 == displayName.length()) {
            displayName = ""; // default nickName
        }
        return displayName;
    }

    public String getEmotion() {
        return user.getEmotion();
    }

    public String getCheckSum() {
        return user.getCheckSum();
    }

    public void setCheckSum(String sum) {
        user.setCheckSum(sum);
    }
}
