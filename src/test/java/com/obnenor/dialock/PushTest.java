/*
 * Checks pushes fed to the app through Device.push or straight to GcmIntentService. A fresh call
 * push shows one notification and sets startFromPush, while one two minutes old shows nothing. The
 * same service instance handles a fresh call after a stale one. A missed-call push both notifies
 * and adds an incoming call record. A new-user push notifies with the sender's number.
 */
package com.obnenor.dialock;

import android.content.Intent;
import android.database.Cursor;

import com.obnenor.dialock.host.Device;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pushes delivered through GcmBroadcastReceiver become notifications and records.
 */
public class PushTest extends AppTestBase {

    private static Intent callPush(DateTime time) {
        // The receive intent with the collapse, args, from and time extras, so the service can be
        // fed directly.
        return new Intent(Device.GCM_RECEIVE).putExtra("collapse_key", "NEW_CALL_PUSH").putExtra("args_key", PEER)
                .putExtra("from_key", PEER).putExtra("time_key", time.toString());
    }

    @Test
    public void callPushesNotifyAndMissedCallIsInHistory() {
        signIn(ME);
        // The receiver hands the push to GcmIntentService and starts nothing else.
        assertEquals(List.of("GcmIntentService"), Device.push("NEW_CALL_PUSH", PEER, PEER, DateTime.now().toString()));
        List<String> shown = Device.events();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains(PEER));
        assertTrue(app.fFlags.startFromPush);

        // A call push two minutes old counts as stale: nothing is shown and startFromPush is
        // cleared.
        Device.push("NEW_CALL_PUSH", PEER, PEER, DateTime.now().minusMinutes(2).toString());
        assertTrue("a stale call is not shown", Device.events().isEmpty());
        assertFalse(app.fFlags.startFromPush);
        // One instance handles both intents, so a stale call must not block the fresh one after
        // it.
        GcmIntentService one = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        one.onHandleIntent(callPush(DateTime.now().minusMinutes(2)));
        one.onHandleIntent(callPush(DateTime.now()));
        assertEquals("a fresh call after a stale one on the same service", 1, Device.events().size());

        Device.push("MISSED_CALL_PUSH", PEER, PEER, DateTime.now().toString());
        assertEquals(1, Device.events().size());
        Cursor c = app.dbControl.getAllData_calls();
        assertTrue(c.moveToFirst());
        assertEquals(PEER, c.getString(c.getColumnIndex("phone")));
        assertEquals(0, c.getInt(c.getColumnIndex("isMine")));
        // The missed call also moves the app to page 2.
        assertEquals(2, app.fFlags.currentPage);

        Device.push("NEW_USER", PEER, PEER, DateTime.now().toString());
        assertTrue(Device.events().get(0).contains(PEER));
    }
}
