/*
 * Holds an id together with a ClearPhoneBookToUpload phone book.
 */
package com.obnenor.dialock;

public class Book_id {
    String id;
    ClearPhoneBookToUpload phone_book;

}
