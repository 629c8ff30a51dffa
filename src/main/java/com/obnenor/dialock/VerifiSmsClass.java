package com.obnenor.dialock;

/**
 * The fragment sends phone with '+', spaces and dashes removed, and code only after it parses as
 * an int.
 */
public class VerifiSmsClass {  //for post to server
    public String phone;
    public String code;
}
