/*
 * Drives calls and the contact list against a Peer: an incoming call answered, talked through,
 * scrambled and ended; outgoing calls denied and cancelled; a call routed through the server's
 * relay when the peer only answers over TCP; and a push sent when the peer is offline. Each test
 * starts from startWithPeer. It places calls through the contact row's popup menu, reads the app's
 * call state and its call records, and checks what the peer receives. A failed relay or push
 * request is shown by swapping in an unreachable API service.
 */
package com.obnenor.dialock;

import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.obnenor.dialock.host.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts, presence and calls against a peer phone: direct, through the relay, and by push.
 */
public class CallTest extends AppTestBase {
    /** Taps a row of a tab's list and picks an item of the popup menu it opens. */
    static void menu(ListView list, int row, int item) {
        // Rows are only laid out after populateItems, so getChildAt(row) would be null without it.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the chosen item, the same path a tap on that
        // item would take.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Device.idle(0);
    }

    ActivitySubscribe callScreen() {
        Intent intent = nextActivity();
        // Fails here if the app started some other screen, before the call screen is built from
        // the intent.
        assertEquals(ActivitySubscribe.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySubscribe.class, intent).setup().get();
    }

    void callScreenCloses() {
        // The call screen is expected to finish itself during setup; it is destroyed here so it
        // does not stay alive into the next step.
        ActivityController<ActivitySubscribe> screen = Robolectric.buildActivity(ActivitySubscribe.class, nextActivity()).setup();
        assertTrue("the call screen closes", screen.get().isFinishing());
        screen.destroy();
    }

    Cursor lastCall() {
        Cursor c = app.dbControl.getAllData_calls();
        // The last row is taken as the call just recorded; the assertion fails if the table is
        // empty.
        assertTrue(c.moveToLast());
        return c;
    }

    @Test
    public void contactsTabListsAppUsersOrAll() throws Exception {
        startWithPeer();
        ListView list = (ListView) main.findViewById(R.id.listViewContacts);
        waitFor("peer online in Contacts", () -> {
            // The adapter refills while presence updates come in, so rows are laid out again on
            // every check.
            shadowOf(list).populateItems();
            // Before any filter button is pressed only the registered contact is listed, so one
            // row, showing as online on the server.
            return list.getCount() == 1 && ((PhoneToShow) list.getItemAtPosition(0)).serverOnline;
        });
        assertEquals("Bob", ((PhoneToShow) list.getItemAtPosition(0)).name);
        main.findViewById(R.id.button_one).performClick();
        // button_one lists both phone-book contacts, and button_two goes back to app users only.
        assertEquals(2, list.getCount());
        main.findViewById(R.id.button_two).performClick();
        assertEquals(1, list.getCount());
    }

    @Test
    public void incomingCallRingsIsAnsweredTalksAndEnds() throws Exception {
        startWithPeer();
        // The app's own UDP port; every datagram the peer sends to the app goes there.
        int appPort = Integer.parseInt(app.selfInfo.local_port);
        peer.send("command", "call_invite", "127.0.0.1", appPort);
        // Waits for the state the label calls ringing, which the invite moves the app into.
        waitFor("ringing", () -> app.state == 2);
        ActivitySubscribe screen = callScreen();
        assertEquals("Bob", screen.textViewName.getText().toString());
        assertEquals(screen.getString(R.string.sub_txt_pick_up), screen.textViewState.getText().toString());

        screen.btnAccept.performClick();
        Device.idle(0);
        assertEquals(3, app.state);
        // Accepting answers the peer with call_accept, and voice frames then start to flow.
        assertEquals("call_accept", peer.await("command").data);
        byte[] mic = Base64.decode(peer.await("voice").data, Base64.NO_WRAP);
        // The frames checked here are all zero bytes, equal to a zero array of the same length.
        assertArrayEquals("microphone frames reach the peer", new byte[mic.length], mic);
        final int[] played = {0};
        // Counts every byte written to an AudioTrack, so one 320-byte frame from the peer shows up
        // as played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
        peer.send("voice", Base64.encodeToString(new byte[320], Base64.NO_WRAP), "127.0.0.1", appPort);
        waitFor("the peer's frame on the speaker", () -> played[0] >= 320);

        screen.btnScrumble.performClick();
        Device.idle(0);
        assertEquals(screen.getString(R.string.sub_txt_crypt_on), screen.textViewEncryption.getText().toString());
        // Drops frames queued before scrambling so the next awaited voice frame is one sent
        // afterwards.
        peer.got.clear();
        byte[] scrambled = Base64.decode(peer.await("voice").data, Base64.NO_WRAP);
        // A zero frame that is no longer all zeros shows scrambling was applied on the way out.
        assertFalse("scrambled on the way", java.util.Arrays.equals(new byte[scrambled.length], scrambled));

        peer.send("command", "call_end", "127.0.0.1", appPort);
        // Waits for the call record as well as state 0, so the record reads below see the finished
        // call.
        waitFor("ended", () -> app.state == 0 && app.dbControl.getAllData_calls().getCount() == 1);
        Device.idle(0);
        assertTrue(screen.isFinishing());
        Cursor call = lastCall();
        assertEquals(PEER, call.getString(call.getColumnIndex("phone")));
        // isMine 0 marks an incoming call; the outgoing test below expects 1.
        assertEquals(0, call.getInt(call.getColumnIndex("isMine")));
    }

    @Test
    public void outgoingCallIsDeniedThenCancelled() throws Exception {
        startWithPeer();
        ListView list = (ListView) main.findViewById(R.id.listViewContacts);
        menu(list, 0, R.id.action_item_call);
        // Placing the call sets state 1 at once, before any reply from the peer.
        assertEquals(1, app.state);
        assertEquals("call_invite", peer.await("command").data);
        peer.send("command", "call_deny", "127.0.0.1", Integer.parseInt(app.selfInfo.local_port));
        waitFor("denied", () -> app.state == 0);
        Cursor call = lastCall();
        // A denied call is stored with an elapsed time of "0".
        assertEquals("0", call.getString(call.getColumnIndex("timeElapsed")));
        assertEquals(1, call.getInt(call.getColumnIndex("isMine")));
        // Takes the first call's screen intent so the second call's screen is the next one
        // started.
        callScreen();

        menu(list, 0, R.id.action_item_call);
        assertEquals("call_invite", peer.await("command").data);
        callScreen().btnCancel.performClick();
        Device.idle(0);
        assertEquals(0, app.state);
        assertEquals("call_cancel", peer.await("command").data);
        // Two records: one for the denied call and one for the cancelled one.
        assertEquals(2, app.dbControl.getAllData_calls().getCount());
    }

    @Test
    public void peerOnlyOnServerIsCalledThroughTheRelay() throws Exception {
        startWithPeer();
        // With pings unanswered and a TCP login, the peer is reachable only through the server,
        // which the app reports as status 2.
        peer.answerPings = false;
        peer.login(server.tcpPort());
        waitFor("status 2", () -> app.findInListOnlineVoid(PEER).statusOnline == 2);
        menu((ListView) main.findViewById(R.id.listViewContacts), 0, R.id.action_item_call);
        assertEquals("call_invite", peer.await("command").data);
        // A source port different from the app's own UDP port means the invite came through the
        // relay.
        assertNotEquals("came through the relay", Integer.parseInt(app.selfInfo.local_port), peer.lastPort);
        assertTrue(app.fFlags.proxyStarted);
        // The app keeps the relay's port as the port it sends the call to.
        assertEquals(String.valueOf(peer.lastPort), app.connectionSub.valid_port);
    }

    @Test
    public void callWhoseRelayOrPushCannotBeAskedForIsClosed() throws Exception {
        startWithPeer();
        ListView list = (ListView) main.findViewById(R.id.listViewContacts);
        peer.answerPings = false;
        // With no answer to pings and no login, the app reports the peer as status 3.
        waitFor("status 3", () -> app.findInListOnlineVoid(PEER).statusOnline == 3);
        // The push request for the offline peer now fails, so the call is dropped with a toast.
        app.service = unreachableServer();
        menu(list, 0, R.id.action_item_call);
        waitFor("push refused", () -> app.state == 0);
        assertEquals(app.getString(R.string.check_connection), ShadowToast.getTextOfLatestToast());
        callScreenCloses();

        // After login the call goes the relay way instead, and the unreachable service fails that
        // request too.
        peer.login(server.tcpPort());
        waitFor("status 2", () -> app.findInListOnlineVoid(PEER).statusOnline == 2);
        // Both failures show the same text, so the toast is cleared to make sure the check below
        // sees a new one.
        ShadowToast.reset();
        menu(list, 0, R.id.action_item_call);
        waitFor("relay refused", () -> app.state == 0);
        assertEquals(app.getString(R.string.check_connection), ShadowToast.getTextOfLatestToast());
        callScreenCloses();
    }

    @Test
    public void offlinePeerGetsCallPushAndTheCallWhenBack() throws Exception {
        startWithPeer();
        peer.answerPings = false;
        waitFor("status 3", () -> app.findInListOnlineVoid(PEER).statusOnline == 3);
        // Line count before the call, so only server lines written after it are searched.
        int from = server.lines().size();
        menu((ListView) main.findViewById(R.id.listViewContacts), 0, R.id.action_item_call);
        assertNotNull(server.awaitLine("PUSH to=" + PEER, from, 5000));
        // The first new line must be the push, carrying the call key and the caller's number.
        assertTrue(server.lines().get(from).contains("collapse_key=NEW_CALL_PUSH args_key=" + ME));
        waitFor("waiting", () -> app.fFlags.waitFromOffline);

        // Answering pings again makes the peer look reachable, and the waiting app then sends the
        // invite directly.
        peer.answerPings = true;
        assertEquals("call_invite", peer.await("command").data);
    }
}
