/*
 * Holds an array of senders, null until it is assigned.
 */
package com.obnenor.dialock;

public class TcpResp {
    public String[] from = null;
}
