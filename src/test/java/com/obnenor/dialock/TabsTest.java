/*
 * Tests the tab pages of the start activity: list rows read from the database and popup-menu
 * actions that change those rows. Rows are added through app.dbControl before startMain, then each
 * list is reached by paging and waited on with waitFor until its row count matches. Menus are
 * driven by hand: a long-click listener is called directly and an item is picked from the latest
 * popup, either here or through CallTest.menu. Another test counts broadcast intents to check that
 * leaving and revisiting tabs leaves a single repeating Contacts update.
 */
package com.obnenor.dialock;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obnenor.dialock.host.Device;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dialogs, History and Favorites list their rows from the database, and their menus change it.
 */
public class TabsTest extends AppTestBase {

    /**
     * Moves the pager to the page and finds the list on it. It then waits until the list holds
     * exactly rows entries, so the caller gets a list already filled from its loader.
     */
    private ListView tab(int page, int list, int rows) {
        main.pager.setCurrentItem(page);
        Device.idle(0);
        ListView view = (ListView) main.findViewById(list);
        waitFor(rows + " rows", () -> view.getCount() == rows);
        return view;
    }

    private static void longPress(ListView list, int row, int item) {
        // populateItems builds the row views, so getChildAt(row) is not null when it is handed to
        // the listener. The listener is called directly instead of simulating a touch.
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Device.idle(0);
    }

    @Test
    public void dialogsAndHistoryListAndDeleteRows() {
        signIn(ME);
        app.dbControl.addRec_messages(PEER, app.EncodeString("hi"), app.getCurrentDateTime(), 0, 0);
        // A second peer makes two conversations. The second call below is dated 7 days and 2 hours
        // back, so its date text must start with "7 d 2 h ".
        app.dbControl.addRec_messages("+12125550103", app.EncodeString("yo"), app.getCurrentDateTime(), 0, 1);
        app.dbControl.addRec_calls(PEER, app.getCurrentDateTime(), "65", 1);
        app.dbControl.addRec_calls(PEER, DateTime.now().minusDays(7).minusHours(2).toString("yyyy-MM-dd HH:mm:ss"), "0", 0);
        main = startMain().get();

        ListView dialogs = tab(1, R.id.listViewDialogs, 2);
        // The first action removes one conversation (2 to 1), and the other clears the rest (1 to
        // 0).
        longPress(dialogs, 0, R.id.action_item_fromConversations);
        waitFor("one conversation", () -> dialogs.getCount() == 1);
        longPress(dialogs, 0, R.id.action_item_fromConversationsAll);
        waitFor("no conversation", () -> dialogs.getCount() == 0);

        ListView history = tab(2, R.id.listViewHistory, 2);
        shadowOf(history).populateItems();
        assertTrue(((TextView) history.getChildAt(1).findViewById(R.id.textDate)).getText().toString().startsWith("7 d 2 h "));
        CallTest.menu(history, 0, R.id.action_item_fromHistory);
        waitFor("one call", () -> history.getCount() == 1);
        CallTest.menu(history, 0, R.id.action_item_fromHistoryAll);
        waitFor("no call", () -> history.getCount() == 0);
    }

    /**
     * Counts every "update_fav_from_contacts" broadcast sent so far. Callers take the difference
     * of two counts, so older broadcasts cancel out.
     */
    private int contactsTicks() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("update_fav_from_contacts".equals(i.getStringExtra("some_msg"))) n++;
        }
        return n;
    }

    @Test
    public void tabsLeftAndVisitedAgainKeepOneTimerEach() {
        signIn(ME);
        main = startMain().get();
        // Waits for the contacts cursor so that paging starts only after the phone book has been
        // read.
        waitFor("phone book read", () -> app.my_contacts_cursor != null);
        Fragment_Favorites favorites = (Fragment_Favorites) main.pagerAdapter.getItem(3);
        main.pager.setCurrentItem(3, false);
        Device.idle(0);
        main.pager.setCurrentItem(0, false);
        Device.idle(0);
        // Leaving page 3 must leave no message or callback pending on the Favorites handler.
        assertFalse("the Favorites timer ends with its page", favorites.handlerUpdater.hasMessagesOrCallbacks());
        int before = contactsTicks();
        Device.idle(20000);
        // Exactly two new broadcasts in 20 seconds of idle are expected. A second Contacts timer
        // started by the revisit would add more.
        assertEquals("one Contacts timer", 2, contactsTicks() - before);
    }

    @Test
    public void favoritesAddedFromContactsAndRemoved() throws Exception {
        startWithPeer();
        ListView contacts = (ListView) main.findViewById(R.id.listViewContacts);
        waitFor("Bob listed", () -> contacts.getCount() == 1);
        // Bob's row is put into favorites. The Favorites page must then list one row whose phone
        // text is PEER, and removing it empties the list.
        CallTest.menu(contacts, 0, R.id.action_item_toFavorites);
        ListView favorites = tab(3, R.id.listViewFavorites, 1);
        shadowOf(favorites).populateItems();
        assertEquals(PEER, ((android.widget.TextView) favorites.getChildAt(0).findViewById(R.id.textPhoneNumber)).getText().toString());
        CallTest.menu(favorites, 0, R.id.action_item_fromFavorites);
        waitFor("removed", () -> favorites.getCount() == 0);
    }
}
