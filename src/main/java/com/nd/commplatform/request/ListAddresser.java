/*
 * An addresser whose entries are AddresserItem objects, used for TYPE_ONE and the list screen. The
 * button uses the first entry; the description icon needs exactly one entry.
 */
package com.nd.commplatform.request;

import java.util.List;

public class ListAddresser extends BaseAddresser {

    protected List<AddresserItem> addressers;

    public List<AddresserItem> getAddressers() {
        return addressers;
    }

    public void setAddressers(List<AddresserItem> addressers) {
        this.addressers = addressers;
    }

}
