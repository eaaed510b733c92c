/*
 * Fills a message record row. setContent writes the date text, and the two show methods each
 * display one text slot and hide the other: the left one uses typeView and the right one uses
 * detailView.
 */
package com.nd.commplatform.request;

import android.view.View;

import com.nd.commplatform.widget.NdMessageRecordListItem;

public class TinyMessageItemHolder extends BaseHolder {

    private NdMessageRecordListItem itemView;

    public TinyMessageItemHolder(NdMessageRecordListItem itemView) {
        this.itemView = itemView;
    }

    public void setContent(String content) {
        itemView.setDate(content);
    }

    public void showLeftMessage(String content) {
        itemView.typeView.setVisibility(View.VISIBLE);
        itemView.detailView.setVisibility(View.GONE);
        itemView.setType(content);
    }

    public void showRightMessage(String content) {
        itemView.typeView.setVisibility(View.GONE);
        itemView.detailView.setVisibility(View.VISIBLE);
        itemView.setDetail(content);
    }

}
