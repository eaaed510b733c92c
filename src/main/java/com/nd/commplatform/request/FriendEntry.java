/*
 * Holds one friend relation as returned by the server (uin, remark name and the update time), with
 * the update time never handed out as null.
 */
package com.nd.commplatform.request;

/**
 * 从服务端获取的好友清单的实体
 */
public class FriendEntry {
    private String uin; // uin
    private String comment; // 备注名
    private String updateTime; // 用户相对该好友的更新时间(服务端返回的)

    public String getUin() {
        return uin;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUpdateTime() {
        // The field is null until a setter is called, so the getter also maps null to an empty
        // string.
        if (updateTime == null) return "";
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        // A null input is stored as an empty string.
        if (updateTime == null) updateTime = "";
        this.updateTime = updateTime;
    }
}
