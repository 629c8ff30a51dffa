/*
 * One contact phone held as plain strings, each starting empty.
 */
package com.obnenor.dialock;

public class PhoneMy {
    public String phones = "";
    public String uri_str = "";
    public String name = "";
}
