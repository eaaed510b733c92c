/*
 * Extends the user profile with the remark name of the friend relation, which defaults to an empty
 * string; clone copies each profile field listed below, plus the remark, into a new instance.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdUserInfo;

public class FriendSection extends NdUserInfo implements Cloneable {

    // 好友关系的备注名称
    private String remark = "";

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    protected Object clone() {
        // The copy is built through setters rather than super.clone(), so it is always a plain
        // FriendSection with just these fields set.
        FriendSection f = new FriendSection();
        f.setBornDay(getBornDay());
        f.setBornMonth(getBornMonth());
        f.setBornYear(getBornYear());
        f.setCheckSum(getCheckSum());
        f.setCity(getCity());
        f.setEmotion(getEmotion());
        f.setNickName(getNickName());
        f.setPoint(getPoint());
        f.setProvince(getProvince());
        f.setRemark(getRemark());
        f.setSex(getSex());
        f.setTrueName(getTrueName());
        f.setUin(getUin());

        return f;
    }

}
