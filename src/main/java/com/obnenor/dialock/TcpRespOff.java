/*
 * Holds a single sender string, null until it is set.
 */
package com.obnenor.dialock;

public class TcpRespOff {
    public String from;
}
