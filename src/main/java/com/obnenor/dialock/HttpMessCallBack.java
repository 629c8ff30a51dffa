/*
 * Reply to the offline-messages request: a success flag and the messages to store.
 */
package com.obnenor.dialock;

public class HttpMessCallBack {

    public boolean status;
    public HttpMessGet[] offline_messages;

}
