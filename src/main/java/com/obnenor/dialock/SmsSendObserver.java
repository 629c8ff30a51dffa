/*
 * Waits on the main thread for a sent SMS to the stored address, then tells the listener the
 * outcome exactly once. start records the start time, watches the whole SMS store and schedules a
 * timeout. Each change re-reads the sent messages dated since the start and compares digit-only
 * addresses. finish reports true on the first match, or false if the timeout fires first, and
 * stops watching.
 */
package com.obnenor.dialock;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the SMS store for an SMS sent to the given address within the given time, and tells the
 * listener whether one was.
 */
public class SmsSendObserver extends ContentObserver {

    public interface SmsSendListener {
        void onSmsSendEvent(boolean send);
    }

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

    private final Context context;
    private final SmsSendListener listener;
    private final String address;
    private final long timeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private boolean done;

    /**
     * owner serves as both context and listener. Only digits of the address are kept, so "+1 (555)
     * 010" is stored as "1555010".
     */
    public <T extends Context & SmsSendListener> SmsSendObserver(T owner, String address, long timeout) {
        super(new Handler(Looper.getMainLooper()));
        this.context = owner;
        this.listener = owner;
        this.address = address.replaceAll("[^0-9]", "");
        this.timeout = timeout;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        context.getContentResolver().registerContentObserver(SMS_URI, true, this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(false);
            }
        }, timeout);
    }

    @Override
    public void onChange(boolean selfChange) {
        // The date filter skips messages sent before start. Dates are epoch milliseconds, the same
        // clock as startTime.
        Cursor c = context.getContentResolver().query(SMS_SENT_URI, new String[]{"address", "date"},
                "date >= ?", new String[]{String.valueOf(startTime)}, "date DESC");
        if (c == null) return;
        while (c.moveToNext()) {
            if (c.getString(0) != null && c.getString(0).replaceAll("[^0-9]", "").equals(address)) {
                finish(true);
                break;
            }
        }
        c.close();
    }

    private void finish(boolean send) {
        // done turns later calls into no-ops, such as a timeout that fires after a match was
        // already reported true.
        if (done) return;
        done = true;
        context.getContentResolver().unregisterContentObserver(this);
        listener.onSmsSendEvent(send);
    }
}
