/*
 * Holds one addresser's id, name and number. The name field also carries an avatar checksum:
 * ActivityUserViewHolder writes the loaded icon's checksum into it, and the description presenters
 * read it back as getCheckSum.
 */
package com.nd.commplatform.request;

public class AddresserItem {

    protected String id;

    protected String name;

    protected String number;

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

}
