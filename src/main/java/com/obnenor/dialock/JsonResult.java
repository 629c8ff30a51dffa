/*
 * Reply to the SMS send and verify requests, carrying only a success flag.
 */
package com.obnenor.dialock;

public class JsonResult {

    public boolean status;

}
