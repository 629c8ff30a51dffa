/*
 * Pairs a phone number with a device token, and toString gives "<< phone:token: >>", for example
 * "<< 1:t: >>".
 */
package com.obnenor.dialock;

public class DeviceTokenToServer {
    String phone;
    String token;

    public DeviceTokenToServer( String selfPhone,  String selfToken) {
        phone=selfPhone;
        token = selfToken;
    }

    @Override
    public String toString() {
        return "<< "+phone+":"+token+": >>";
    }
}
