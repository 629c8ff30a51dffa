/*
 * Carries a target address and port plus the own address and port, all as strings and empty by
 * default; toString prints both pairs.
 */
package com.obnenor.dialock;

public class UdpClientProxy {  //для отправки информации о пирах при имени >
    public String target_address = "";
    public String target_port    = "";
    public  String address      = "";
    public String port         = "";

    @Override
    public String toString() {
        return "ClientProxy: target_addres=" +
                target_address + ":" + target_port+ " self address = " + address + ":" + port;

    }
}
