/*
 * Pairs an id with an online flag, empty and false by default.
 */
package com.obnenor.dialock;

public class TcpOnlineItem {
    public String _id = "";
    public Boolean online = false;
    public TcpOnlineItem(){
        _id = "";
        online = false;
    }

}
