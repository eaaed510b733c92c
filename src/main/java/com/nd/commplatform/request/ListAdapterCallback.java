/*
 * Callbacks that a paged list adapter relies on. loadPage requests a page by index, and the create
 * and show methods build the empty, footer and item views. Holders are created, reset and bound
 * for each row, and clicks and footer state are passed back.
 */
package com.nd.commplatform.request;

import android.view.LayoutInflater;
import android.view.View;

public interface ListAdapterCallback<T> {
    void loadPage(int pageIndex);

    View createEmptyView(LayoutInflater inflater);

    View createFooterView(LayoutInflater inflater);

    void showEmptyView(View emptyView);

    void setBlankText(View emptyView, int error);

    View createItemView(LayoutInflater inflater);

    /**
     * A holder comes back from a reused row view and is returned through resetItem.
     */
    BaseHolder createItemHolder(View convertView);
    void resetItem(BaseHolder holder);
    void bindItem(BaseHolder holder, T data);

    void onItemClick(T data, BaseHolder holder);

    // 根据状态绑定view
    void updateFooter(View footerView, int loadedCount, int totalCount,
            boolean loading);
}
