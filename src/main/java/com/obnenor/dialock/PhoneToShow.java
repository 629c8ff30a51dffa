/*
 * A contact row to display: its local phones and name, plus whether it was found on the server and
 * is online. The flags start false, and phones is null until it is assigned.
 */
package com.obnenor.dialock;

import java.util.ArrayList;

public class PhoneToShow {
    public String uri_str = "";
    public ArrayList<String> phones;
    public String name = "";
    public String phoneServer = "";
    public boolean onServer = false;
    public boolean serverOnline = false;
}
