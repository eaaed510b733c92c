/*
 * Holds the id, name and number of one checkable entry, plus an enabled flag. As with
 * AddresserItem, the name field is used to store an icon checksum.
 */
package com.nd.commplatform.request;

public class CheckableAddresserItem {

    protected String id;

    protected String name;

    protected String number;

    /**
     * Defaults to true. When false, the action button still shows the item's label but is disabled
     * with no click listener.
     */
    protected boolean enabled = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
