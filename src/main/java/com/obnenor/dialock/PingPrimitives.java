/*
 * A plain string record of a ping with its type, uuid, data, message id, ip and port. Each field
 * starts empty.
 */
package com.obnenor.dialock;

class PingPrimitives {
    public String type = "";
    public String uuid = "";
    public String data = "";
    public String msgID = "";
    public String ip = "";
    public String port = "";

    @Override
    public String toString() {
        // The output starts with a newline and puts one field per line. "type=" and "ip=" have no
        // space before the equals sign, while the other labels do.
        String S = "";
        S = S + "\n";
        S = S + "type=" + type + "\n";
        S = S + "uuid =" + uuid + "\n";
        S = S + "data =" + data + "\n";
        S = S + "msgID =" + msgID + "\n";
        S = S + "ip=" + ip + "\n";
        S = S + "port =" + port + "\n";
        return S;
    }

    public PingPrimitives() {
    }
}
