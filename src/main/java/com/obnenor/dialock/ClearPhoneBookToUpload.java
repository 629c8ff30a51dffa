/*
 * Holds an id and a list of name-and-phones contacts.
 */
package com.obnenor.dialock;

import java.util.ArrayList;

public class ClearPhoneBookToUpload {
    String id;
    ArrayList<ClearUser> phone_book = new ArrayList<ClearUser>();
}
