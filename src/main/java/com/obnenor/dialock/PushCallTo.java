/*
 * Request body for the send-push call, naming the recipient, the sender and the push type.
 */
package com.obnenor.dialock;

public class PushCallTo {
    String to;
    String from;
    String type;

    public PushCallTo(String to_str, String from_str, String type_srt) {
        to = to_str;
        from = from_str;
        type = type_srt;
    }

    @Override
    public String toString() {
        // The push type is left out of this text.
        return "push elem to:" + to + " from: " + from;
    }



}
