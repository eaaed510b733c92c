package com.nd.commplatform.request;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Hooks a list adapter uses to create, bind and recycle rows, the header and the footer for items
 * of type T.
 */
public interface ListAdapterCallback<T> {
    void setViewType(int viewType);

    View createHeaderView(LayoutInflater inflater);

    View createFooterView(LayoutInflater inflater);

    void onViewRecycled(View itemView);

    void bindViewAt(View itemView, int position);

    View createItemView(LayoutInflater inflater);

    /**
     * A holder comes back from a reused row view and is returned through recycleHolder.
     */
    BaseHolder getHolder(View convertView);
    void recycleHolder(BaseHolder holder);
    void bindHolder(BaseHolder holder, T data);

    void updateHolder(T data, BaseHolder holder);

    // 根据状态绑定view
    void bindViewWithState(View itemView, int position, int state,
            boolean isScrolling);
}
