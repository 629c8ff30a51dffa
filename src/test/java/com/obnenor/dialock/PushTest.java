package com.obnenor.dialock;

import android.database.Cursor;

import com.obnenor.dialock.host.Device;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pushes delivered through GcmBroadcastReceiver become notifications and records.
 */
public class PushTest extends AppTestBase {

    @Test
    public void callPushesNotifyAndMissedCallIsInHistory() {
        signIn(ME);
        assertEquals(List.of("GcmIntentService"), Device.push("NEW_CALL_PUSH", PEER, PEER, DateTime.now().toString()));
        List<String> shown = Device.events();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains(PEER));
        assertTrue(app.fFlags.startFromPush);

        Device.push("NEW_CALL_PUSH", PEER, PEER, DateTime.now().minusMinutes(2).toString());
        assertTrue("a stale call is not shown", Device.events().isEmpty());
        assertFalse(app.fFlags.startFromPush);

        Device.push("MISSED_CALL_PUSH", PEER, PEER, DateTime.now().toString());
        assertEquals(1, Device.events().size());
        Cursor c = app.dbControl.getAllData_calls();
        assertTrue(c.moveToFirst());
        assertEquals(PEER, c.getString(c.getColumnIndex("phone")));
        assertEquals(0, c.getInt(c.getColumnIndex("isMine")));
        assertEquals(2, app.fFlags.currentPage);

        Device.push("NEW_USER", PEER, PEER, DateTime.now().toString());
        assertTrue(Device.events().get(0).contains(PEER));
    }
}
