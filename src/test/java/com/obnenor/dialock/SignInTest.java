/*
 * Walks sign-in through the tutorial's last page. An invalid number and a malformed code are
 * refused locally, and a wrong code is refused by the server. The right code, read from the
 * server, sets tutState to 2 and saves the phone. Other checks cover replies that land after the
 * sign-in page is left, the invite dialog and SMS offered for contacts who do not use the app, the
 * token reaching the server, and SmsSendObserver reacting only to a sent SMS to its own address,
 * or to its timeout.
 */
package com.obnenor.dialock;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obnenor.dialock.host.Device;
import com.obnenor.dialock.host.Fakes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in through the tutorial's last page, the token, and the invite dialog that follows.
 */
public class SignInTest extends AppTestBase {

    private void login(ActivityTutorial tutorial, String text) {
        ((EditText) tutorial.findViewById(R.id.editNumberLogin)).setText(text);
        tutorial.findViewById(R.id.btnLogin).performClick();
        Device.idle(0);
    }

    /** Types into the sign-in page and taps, then swipes to the first page before the reply lands. */
    private EditText leave(ActivityTutorial tutorial, String text) {
        EditText field = (EditText) tutorial.findViewById(R.id.editNumberLogin);
        field.setText(text);
        tutorial.findViewById(R.id.btnLogin).performClick();
        tutorial.pager.setCurrentItem(0);
        Device.idle(0);
        return field;
    }

    private void backToCodeStep(ActivityTutorial tutorial) {
        tutorial.pager.setCurrentItem(2);
        Device.idle(0);
        login(tutorial, "(212) 555-0101");
        // Sending the number again starts a new code step, so the next try is on a fresh code.
        waitFor("SMS step", () -> app.tutState == 1);
    }

    @Test
    public void repliesLandingAfterTheSignInPageIsLeft() throws Exception {
        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class).setup().get();
        tutorial.pager.setCurrentItem(2);
        Device.idle(0);
        leave(tutorial, "(212) 555-0101");
        waitFor("SMS step", () -> app.tutState == 1);

        backToCodeStep(tutorial);
        EditText wrong = leave(tutorial, "1");
        // A wrong code sent from the left page still clears the field.
        waitFor("wrong code refused", () -> wrong.getText().length() == 0);

        backToCodeStep(tutorial);
        app.service = unreachableServer();
        // The code is read from the server by the number without its plus; the unreachable service
        // means it is never sent, and the field is cleared.
        EditText unsent = leave(tutorial, server.smsCode("12125550101"));
        waitFor("code not sent", () -> unsent.getText().length() == 0);
        // Puts the real API service back for the last try.
        app.apiInit();

        backToCodeStep(tutorial);
        leave(tutorial, server.smsCode("12125550101"));
        waitFor("verified", () -> app.tutState == 2);
        app.selfInfo.phone = "";
        app.LoadSettings();
        assertEquals(ME, app.selfInfo.phone);
    }

    @Test
    public void signInKeepsAccountSendsTokenAndOffersInvites() throws Exception {
        Fakes.addContact("Carol", "(212) 555-0103");
        // Marks the phone book as already sent so starting the main screen does not restart the
        // app.
        app.getSharedPreferences("diaLock_rest", 0).edit().putBoolean("restartOnDiffer", true).commit();
        ActivityStart main = startMain().get();
        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class).setup().get();
        tutorial.pager.setCurrentItem(2);
        Device.idle(0);

        // Five digits fail number validation: a toast and tutState stays at 0.
        login(tutorial, "12345");
        assertEquals(tutorial.getString(R.string.number_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.tutState);

        login(tutorial, "(212) 555-0101");
        waitFor("SMS step", () -> app.tutState == 1);
        String code = server.smsCode("12125550101");
        // A code with a letter is refused on the phone, without asking the server.
        login(tutorial, "12a4");
        assertEquals(tutorial.getString(R.string.error_sms_code), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Picks a four-digit code sure to differ from the real one.
        login(tutorial, code.equals("1000") ? "1001" : "1000");
        waitFor("wrong code refused", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(1, app.tutState);

        login(tutorial, code);
        waitFor("verified", () -> app.tutState == 2);
        assertTrue(tutorial.isFinishing());
        app.selfInfo.phone = "";
        app.LoadSettings();
        assertEquals(ME, app.selfInfo.phone);

        waitFor("invite dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = (ListView) shadowOf(invite).getView();
        // Only the contact who is not registered is offered, so one row.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("+12125550103", ((FreqContact) rows.getAdapter().getItem(0)).getPhone());
        // The positive button opens an SMS to that contact, with the invite text first in its
        // body.
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        Intent sms = nextActivity();
        assertEquals("+12125550103", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").startsWith(main.getString(R.string.text_smsInvite)));

        int from = server.lines().size();
        // A push to the user's own number makes the server log a line carrying the token it holds.
        app.service.sendPush(new PushCallTo(ME, PEER, "NEW_USER"), new retrofit.Callback<com.google.gson.JsonElement>() {
            public void success(com.google.gson.JsonElement e, retrofit.client.Response r) {
            }

            public void failure(retrofit.RetrofitError e) {
            }
        });
        waitFor("push", () -> server.lines().size() > from);
        String push = server.awaitLine("PUSH to=" + ME, from, 5000);
        assertNotNull(push);
        // A token of none would mean the app never sent its token.
        assertFalse("the token reached the server: " + push, push.contains("token=none"));
    }

    /**
     * Records the last result it is given, so null means no event came.
     */
    static class Listener extends ContextWrapper implements SmsSendObserver.SmsSendListener {
        Boolean sent;

        Listener() {
            super(Device.app());
        }

        @Override
        public void onSmsSendEvent(boolean send) {
            sent = send;
        }
    }

    @Test
    public void sentInviteSmsIsNoticedOnlyForItsAddress() {
        Listener listener = new Listener();
        // Watches for an SMS sent to the given address for up to 30000 ms.
        new SmsSendObserver(listener, "+12125550103", 30000).start();
        Fakes.smsSent("+12125550199", "hi");
        Device.idle(0);
        // An SMS to another number is ignored.
        assertEquals(null, listener.sent);
        // The same number with spaces still counts as a match.
        Fakes.smsSent("+1 212 555 0103", "hi");
        Device.idle(0);
        assertEquals(Boolean.TRUE, listener.sent);

        Listener late = new Listener();
        new SmsSendObserver(late, "+12125550103", 30000).start();
        // Running past the 30000 ms limit reports false.
        Device.idle(31000);
        assertEquals(Boolean.FALSE, late.sent);
    }
}
