/*
 * An addresser whose entries are CheckableAddresserItem objects, used for the odd type codes. The
 * first item drives the action button; the description icon is filled only when there is exactly
 * one item.
 */
package com.nd.commplatform.request;

import java.util.List;

public class CheckableAddresser extends BaseAddresser {

    protected List<CheckableAddresserItem> items;

    public List<CheckableAddresserItem> getItems() {
        return items;
    }

    public void setItems(List<CheckableAddresserItem> items) {
        this.items = items;
    }

}
