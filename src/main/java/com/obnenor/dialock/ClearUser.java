/*
 * Holds one contact's name and its list of phone numbers.
 */
package com.obnenor.dialock;

import java.util.ArrayList;

public class ClearUser {
    String name;
    ArrayList<String> phones;
}
