/*
 * Wraps an optional third-platform user for invite data and exposes its icon URL, id and nickname.
 * Each of those getters checks isUserMissing first and returns null while no user is set,
 * including after setUser(null), so callers get null instead of a NullPointerException.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.ThirdPlatformUserInfo;

public class BaseInviteInfo {
    protected ThirdPlatformUserInfo user;

    public void setUser(ThirdPlatformUserInfo value) {
        this.user = value;
    }

    public ThirdPlatformUserInfo getUser() {
        return this.user;
    }

    public String getIconUrl() {
        if (isUserMissing()) {
            return null;
        } else {
            return this.user.getIconUrl();
        }
    }

    public String getId() {
        if (isUserMissing()) {
            return null;
        } else {
            return this.user.getId();
        }
    }

    public String getNickName() {
        if (isUserMissing()) {
            return null;
        } else {
            return this.user.getNickName();
        }
    }

    /**
     * This is the single guard shared by all three field getters, and subclasses can reuse it.
     */
    protected boolean isUserMissing() {
        return null == this.user;
    }
}
