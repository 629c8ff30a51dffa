/*
 * Reply to user registration, giving the new user's id, which stays null until set.
 */
package com.obnenor.dialock;

public class JsonElementPostUsers {
    public String id = null;
    public boolean phone_book_empty = false;

    public JsonElementPostUsers() {
    }


}
