/*
 * Holds a user id, the phone numbers to delete and the contacts to add.
 */
package com.obnenor.dialock;

import java.util.ArrayList;

public class ClearUpdateData {
    String user_id;
    ArrayList<String> delete_phones  = new ArrayList<String>();
    ArrayList<ClearUser> add_array= new ArrayList<ClearUser>();
}
