/*
 * Tests the start activity and the tutorial under Robolectric, using AppTestBase's startMain,
 * signIn, nextActivity and app. Without signIn the start activity hands over to the tutorial;
 * after signIn it stays and shows five tabs tied to its pager. The tutorial's back key first
 * lowers tutState and only then asks through an exit dialog. The Settings page (pager item 4)
 * writes fFlags, which must come back from LoadSettings. Its history option empties the calls
 * table from a button and when leaving with back.
 */
package com.obnenor.dialock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Switch;

import com.obnenor.dialock.host.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, tutorial, Settings tab and exit.
 */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartOpensTutorialAndAccountOpensFiveTabs() {
        // Nothing is signed in yet, so the next started activity must be the tutorial. The
        // controller is then taken down so that the later startMain builds a new activity.
        ActivityController<ActivityStart> first = startMain();
        assertEquals(ActivityTutorial.class.getName(), nextActivity().getComponent().getClassName());
        first.pause().stop().destroy();

        signIn(ME);
        ActivityStart main = startMain().get();
        // With an account set, no other activity is started, so the start activity itself stays.
        assertNull(nextActivity());
        assertEquals(5, main.getActionBar().getTabCount());
        // Selecting the fifth tab by index must also move the pager, which shows the tabs are
        // wired to the pages.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(4));
        assertEquals(4, main.pager.getCurrentItem());
    }

    @Test
    public void tutorialPagesBackAndExitDialog() {
        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class).setup().get();
        ViewPager pager = tutorial.pager;
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        Device.idle(0);
        assertTrue(((TabPageAdapter) pager.getAdapter()).getItem(2) instanceof fragment_tut_three);

        // With tutState 1, back only lowers it to 0 and opens no dialog, so the null check holds.
        app.tutState = 1;
        tutorial.onBackPressed();
        assertEquals(0, app.tutState);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // At tutState 0, back opens the exit dialog. Clicking its positive button finishes the
        // tutorial.
        tutorial.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tutorial.getString(R.string.info_realy_exit), shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void settingsTabControlsAndHistoryDeletedOnExit() {
        signIn(ME);
        ActivityStart main = startMain().get();
        main.pager.setCurrentItem(4);
        Device.idle(0);
        Switch hist = (Switch) main.findViewById(R.id.switchHist);
        Switch direct = (Switch) main.findViewById(R.id.switchNotUseServ);
        // One click each turns both options on, so the asserts below need both to start off.
        hist.performClick();
        direct.performClick();
        assertTrue(app.fFlags.delHistAfterExit);
        assertTrue(app.fFlags.notUseServer);
        // The flag is cleared in memory only. LoadSettings then reads it back as true, which shows
        // the click was saved.
        app.fFlags.delHistAfterExit = false;
        app.LoadSettings();
        assertTrue("kept in the settings", app.fFlags.delHistAfterExit);

        app.dbControl.addRec_calls(PEER, app.getCurrentDateTime(), "5", 1);
        // The delete button asks first. The table empties only after the positive button is
        // clicked.
        main.findViewById(R.id.btnDelHistNow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        assertEquals(0, app.dbControl.getAllData_calls().getCount());

        // With the option on, leaving by back finishes the activity and deletes the row added
        // here.
        app.dbControl.addRec_calls(PEER, app.getCurrentDateTime(), "5", 1);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(0, app.dbControl.getAllData_calls().getCount());

        // A second click turns the option off again, so the row added after it survives a new
        // start and back.
        hist.performClick();
        app.dbControl.addRec_calls(PEER, app.getCurrentDateTime(), "5", 1);
        startMain().get().onBackPressed();
        assertEquals("kept when not set", 1, app.dbControl.getAllData_calls().getCount());
    }

    @Test
    public void forgetAccountStartsOverAtTheTutorial() {
        signIn(ME);
        ActivityStart main = startMain().get();
        main.pager.setCurrentItem(4);
        Device.idle(0);
        // Forgetting the account clears the phone both in memory and in the stored settings. It
        // also finishes this activity and starts ActivityStart again with startFromPush off.
        main.findViewById(R.id.btnForgetAccount).performClick();
        assertEquals("", app.selfInfo.phone);
        assertTrue(main.isFinishing());
        Intent next = nextActivity();
        assertEquals(ActivityStart.class.getName(), next.getComponent().getClassName());
        app.LoadSettings();
        assertEquals("", app.selfInfo.phone);
        assertFalse(app.fFlags.startFromPush);
    }
}
