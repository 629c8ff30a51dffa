/*
 * Checks rules that other tests rely on: number normalisation, the message encoding with its
 * length-parity marker, and message time formatting. It also checks that settings and the
 * start-action flag survive a save and load, and that a changed phone book reaches the server
 * after upStart.
 */
package com.obnenor.dialock;

import com.obnenor.dialock.host.Device;
import com.obnenor.dialock.host.Fakes;

import org.joda.time.DateTime;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the app rests on: numbers, the message form and its delivery marker, settings kept,
 * and the phone book sent again as its changes.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void numbersAreValidatedAndNormalised() {
        // A ten-digit number gets the +1 prefix and loses its punctuation.
        assertEquals("+12125550101", app.MakeValidNumberUprade("(212) 555-0101"));
        assertEquals("+442079460958", app.MakeValidNumberUprade("+44 20 7946 0958"));
        // Too short for the strict form returns the sentinel noneValid, while MakeValidNumber
        // returns the input unchanged.
        assertEquals("noneValid", app.MakeValidNumberUprade("12345"));
        assertEquals("12345", app.MakeValidNumber("12345"));
        assertEquals("+12125550101", app.MakeValidNumber("212-555-0101"));
    }

    @Test
    public void messageFormAndDeliveryMarker() {
        // Non-Latin letters and symbols must come back intact through encode and decode.
        String text = "Привет, 1 2 3 ≠";
        assertEquals(text, app.DecodeString(app.EncodeString(text)));
        // An even-length encoding gets one space added, which decodes as a trailing space; "abc"
        // already encodes to an odd length and is left alone.
        assertEquals("ab ", app.DecodeString(app.MakeNotParity(app.EncodeString("ab"))));
        assertEquals(app.EncodeString("abc"), app.MakeNotParity(app.EncodeString("abc")));
        assertTrue(app.isParity(4));
        assertFalse(app.isParity(5));
        DateTime t = new DateTime("2026-12-16T10:00:00Z");
        // The expected value is formatted in the JVM's default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(t.toDate()),
                app.getMessTimeFromTime("2026-12-16T10:00:00Z"));
    }

    @Test
    public void settingsAndStartedScreensAreKept() {
        app.selfInfo.phone = ME;
        app.fFlags.delHistAfterExit = true;
        app.fFlags.encryptCalls = true;
        app.fFlags.currentPage = 3;
        app.SaveSettings();
        // Values are cleared before loading so the asserts can only pass if they were read back.
        app.selfInfo.phone = "";
        app.fFlags.delHistAfterExit = app.fFlags.encryptCalls = false;
        app.fFlags.currentPage = 0;
        app.LoadSettings();
        assertEquals(ME, app.selfInfo.phone);
        assertTrue(app.fFlags.delHistAfterExit && app.fFlags.encryptCalls);
        assertEquals(3, app.fFlags.currentPage);

        app.incDieCounter();
        // With the counter raised, ActStart is saved as true, and it is false again once the
        // counter is lowered.
        app.SaveStartAction();
        assertTrue(app.getSharedPreferences("diaLock_StartAct", 0).getBoolean("ActStart", false));
        app.decDieCounter();
        app.SaveStartAction();
        assertFalse(app.getSharedPreferences("diaLock_StartAct", 0).getBoolean("ActStart", true));
    }

    @Test
    public void changedPhoneBookIsSentAsItsChanges() throws Exception {
        startWithPeer();
        Peer dave = new Peer("+12125550104", server.restPort());
        // The peer leaves the fake phone book and a new registered contact is added.
        app.getContentResolver().delete(Fakes.PHONES, "data1=?", new String[]{PEER});
        Fakes.addContact("Dave", "+12125550104");
        app.upStart();
        // The server's list must gain the new number and lose the removed one.
        waitFor("book updated", () -> app.findInListFromServer("+12125550104") && !app.findInListFromServer(PEER));
        app.LoadBookFile();
        // Two entries: the unregistered contact and the new one.
        assertEquals(2, app.myBookLoaded.size());
        dave.close();
        Device.idle(0);
    }
}
