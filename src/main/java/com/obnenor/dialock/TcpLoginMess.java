/*
 * Plain holder of a sender and a command, both empty by default.
 */
package com.obnenor.dialock;

public class TcpLoginMess {
    public String from = "";
    public String command = "";
}
