/*
 * Covers chat with a Peer and message storage. Messages are stored encoded, and the parity of the
 * stored length records the route: even for direct, odd for through the server. lastStored decodes
 * the newest row so both the text and that marker can be checked. Three things are tested: one
 * chat carried first directly and then through the server's TCP line protocol; a chat screen that
 * is left and closed and must not mark a later message read; and a message to an offline user that
 * the server pushes about and that the app then fetches.
 */
package com.obnenor.dialock;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obnenor.dialock.host.Device;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat with the peer, direct and through the server, and offline messages fetched after a push.
 */
public class ChatTest extends AppTestBase {

    /**
     * Messages are stored encoded, so the newest row is decoded before its text or length is
     * compared.
     */
    private String lastStored() {
        Cursor c = app.dbControl.getAllData_messages();
        assertTrue(c.moveToLast());
        return app.DecodeString(c.getString(c.getColumnIndex("messageText")));
    }

    private void send(ActivityDialog chat, String text) {
        chat.editTextMessage.setText(text);
        // The send handler is called as a button callback, with a null view.
        chat.SendMessProc(null);
        Device.idle(0);
    }

    @Test
    public void chatDirectAndThroughServerWithBubblesAndDialogs() throws Exception {
        startWithPeer();
        ActivityDialog chat = Robolectric.buildActivity(ActivityDialog.class,
                new Intent(app, ActivityDialog.class).putExtra("message_chatPhone", PEER)).setup().get();
        assertEquals("Bob", chat.textViewUserName.getText().toString());
        int appPort = Integer.parseInt(app.selfInfo.local_port);

        send(chat, "hello");
        assertEquals("hello", app.DecodeString(peer.await("text").data));
        // A direct send stores the text at an even length.
        assertTrue("direct: even length", app.isParity(lastStored().length()));
        peer.send("text", app.EncodeString("hi back"), "127.0.0.1", appPort);
        ListView bubbles = chat.listView;
        // One bubble for the sent message and one for the peer's reply.
        waitFor("two bubbles", () -> bubbles.getCount() == 2);
        shadowOf(bubbles).populateItems();
        TextView mine = (TextView) bubbles.getChildAt(0).findViewById(R.id.comment);
        // The user's own message is drawn on the right-hand blue bubble.
        assertEquals(R.drawable.right_blue_fill, shadowOf(mine.getBackground()).getCreatedFromResId());
        assertEquals("hi back", ((TextView) bubbles.getChildAt(1).findViewById(R.id.comment)).getText().toString().trim());

        Cursor conversation = app.dbControl.getAllData_conversations();
        // Both messages belong to one conversation row, keyed by the peer's number.
        assertEquals(1, conversation.getCount());
        conversation.moveToFirst();
        assertEquals(PEER, conversation.getString(conversation.getColumnIndex("phoneNumber")));

        // No ping replies plus a TCP login makes the app route the next message through the
        // server.
        peer.answerPings = false;
        peer.login(server.tcpPort());
        waitFor("status 2", () -> app.findInListOnlineVoid(PEER).statusOnline == 2);
        send(chat, "via server");
        // The server forwards the message to the peer as a JSON line whose command is message.
        String line = peer.awaitLine("\"command\":\"message\"");
        assertEquals("via server", app.DecodeString(new Gson().fromJson(line, TcpTextMessRec.class).message));
        // Through the server the stored length is odd; as with MakeNotParity in RulesTest, a
        // trailing space can be added to get there.
        assertFalse("through the server: odd length", app.isParity(lastStored().length()));
        peer.tcpWrite("{\"from\":\"" + PEER + "\",\"to\":\"" + ME + "\",\"command\":\"message\",\"message\":\"" + app.EncodeString("ok") + "\"}");
        // Four rows: hello, hi back, via server and ok.
        waitFor("server message", () -> app.dbControl.getAllData_messages().getCount() == 4);
        // The trailing space is the odd-length marker of a message that came through the server.
        assertEquals("ok ", lastStored());
    }

    @Test
    public void chatLeftAndOpenedAgainMarksNothingOnceClosed() {
        signIn(ME);
        ActivityController<ActivityDialog> chat = Robolectric.buildActivity(ActivityDialog.class,
                new Intent(app, ActivityDialog.class).putExtra("message_chatPhone", PEER)).setup();
        // The screen is left and reopened, then closed for good below.
        chat.pause().stop().start().resume();
        chat.pause().stop().destroy();
        Device.idle(0);
        // A message stored and announced after the screen is closed must stay unread, since no
        // open chat is left to mark it.
        app.dbControl.addRec_messages(PEER, app.EncodeString("later"), app.getCurrentDateTime(), 0, 0);
        app.sendBroadcast(new Intent("android.intent.action.myBroadcast_RecMessageActivity"));
        Device.idle(0);
        Cursor c = app.dbControl.getAllData_messages();
        assertTrue(c.moveToLast());
        assertEquals("unread", 0, c.getInt(c.getColumnIndex("isRead")));
    }

    @Test
    public void offlineMessageArrivesAfterTheNewMessagePush() throws Exception {
        signIn(ME);
        // The peer is built here because startWithPeer is not used; the main screen is never
        // started.
        peer = new Peer(PEER, server.restPort());
        peer.login(server.tcpPort());
        int from = server.lines().size();
        // The user is not connected to the server, so the server keeps the message and pushes
        // about it.
        peer.tcpWrite("{\"from\":\"" + PEER + "\",\"to\":\"" + ME + "\",\"command\":\"message\",\"message\":\"" + app.EncodeString("are you there?") + "\"}");
        String push = server.awaitLine("PUSH to=" + ME, from, 5000);
        assertTrue(push, push.contains("collapse_key=NEW_MESSAGE_PUSH"));

        // Delivers the push to the app as the device would; the app then fetches the stored
        // message.
        Device.push("NEW_MESSAGE_PUSH", PEER, PEER, DateTime.now().toString());
        waitFor("fetched", () -> app.dbControl.getAllData_messages().getCount() == 1);
        assertEquals("are you there? ", lastStored());
        // The notification names the sender.
        assertTrue(Device.events().toString().contains(PEER));
    }
}
