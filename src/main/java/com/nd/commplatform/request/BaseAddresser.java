/*
 * Data for an addresser screen: a type code, an AddresserItem shown as the header user, and a
 * title and subtitle for the description. ActivityAddresserPlusContent branches only on TYPE_ONE
 * and the five odd codes. Every other type gets no presenter and a hidden button.
 */
package com.nd.commplatform.request;

public class BaseAddresser {

    public static final int MASK_RGB = 0xFFFFFF;

    public static final int TYPE_LIST_SINGLE = 0x02;

    public static final int TYPE_LIST_MULTI = 0x03;

    public static final int TYPE_CODE_10002 = 10002;

    public static final int TYPE_CODE_10004 = 10004;

    public static final int TYPE_CODE_10006 = 10006;

    public static final int TYPE_CODE_10008 = 10008;

    public static final int TYPE_CODE_10010 = 10010;

    /**
     * Types of addresser.
     */
    public static final int TYPE_ONE = 0x01;

    public static final int TYPE_CODE_10003 = 10003;

    public static final int TYPE_CODE_10007 = 10007;

    public static final int TYPE_CODE_10001 = 10001;

    public static final int TYPE_CODE_10005 = 10005;

    public static final int TYPE_CODE_10009 = 10009;

    /**
     * Type of addresser.
     */
    protected int type;

    /**
     * Passed to ActivityUserViewHolder by every content screen, which calls getId on it, so it
     * must be set before a screen opens.
     */
    protected AddresserItem addresser;

    protected String title;

    protected String subtitle;

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public AddresserItem getAddresser() {
        return this.addresser;
    }

    public void setAddresser(AddresserItem addresser) {
        this.addresser = addresser;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

}
