/*
 * An immutable record of a name, a phone number and a photo thumbnail URI. findMostFrContacts
 * fills it with the number already normalised for the invite dialog.
 */
package com.obnenor.dialock;

/**
 * One frequent contact offered in the invite dialog.
 */
public class FreqContact {
    private final String name;
    private final String phone;
    private final String uri;

    public FreqContact(String name, String phone, String uri) {
        this.name = name;
        this.phone = phone;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getUri() {
        return uri;
    }
}
