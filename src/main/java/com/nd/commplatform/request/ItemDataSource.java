/*
 * Adds subtitle and avatar accessors to a DataItem. The final getters return null and false for an
 * empty item, so the subclass hooks only ever see a present item.
 */
package com.nd.commplatform.request;

public abstract class ItemDataSource<T> extends DataItem<T> {
    public abstract String readSubtitle();
    public abstract boolean isAvatarVisible();

    public final String getSubtitle() {
        if(isItemEmpty()){
            return null;
        }else{
            return readSubtitle();
        }
    }

    public final boolean shouldShowAvatar() {
        if(isItemEmpty()){
            return false;
        }else{
            return isAvatarVisible();
        }
    }
}
