package com.obnenor.dialock;

/**
 * One offline message as /api/offlineMessages returns it; time is ISO-8601.
 */
public class HttpMessGet {
    private String from;
    private String to;
    private String message;
    private String time;

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }
}
