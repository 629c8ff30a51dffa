/*
 * Runs a three-page tutorial in a ViewPager and handles stepping back through it. onCreate sets
 * the layout, binds the pager and builds three action-bar tabs; a shared tab listener and the
 * TabPageAdapter tie the tabs to the pages. Back lowers the shared app.tutState and broadcasts a
 * state update while it is above zero. At zero, back asks whether to exit the app.
 */
package com.obnenor.dialock;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amplitude.api.Amplitude;

public class ActivityTutorial extends FragmentActivity {

	@InjectView(R.id.pagerTutorial) ViewPager pager;

    private MySuperApp app;
    TabPageAdapter pagerAdapter;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Requesting the action bar before setContentView lets getActionBar return a bar, which
        // initUI needs to build its tabs and fragments; the bar itself is then hidden.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
		setContentView(R.layout.activity_tutorial);
		ButterKnife.inject(this);
        app = (MySuperApp) getApplicationContext();
        initUI();

	}
    @Override
    protected void onPause() {
        super.onPause();
        if(app.AmplitudeFlag) {
            Amplitude.getInstance().endSession();
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        if(app.AmplitudeFlag) {
            Amplitude.getInstance().startSession();
        }

    }
    private void initUI() {
        ActionBar bar = getActionBar();
        // Without an action bar, neither the tabs nor the pager adapter are set up.
        if (bar != null) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            bar.setTitle(getString(R.string.title_activity_dialog));
            ActionBar.Tab oneTab = bar.newTab();
            ActionBar.Tab twoTab = bar.newTab();
            ActionBar.Tab loginTab = bar.newTab();

            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayShowHomeEnabled(true);

            // One listener instance holding the pager serves all three tabs.
            ActionBar.TabListener tabListener = new TabListener(pager);
            oneTab.setTabListener(tabListener); //set the tablistener
            twoTab.setTabListener(tabListener);
            loginTab.setTabListener(tabListener);

            bar.addTab(oneTab);
            bar.addTab(twoTab);
            bar.addTab(loginTab);

            initFragments();
        }
    }
    private void initFragments() {
        fragment_tut_one   fr1 = new fragment_tut_one();
        fragment_tut_two  fr2 = new fragment_tut_two();
        fragment_tut_three fr3 = new fragment_tut_three();




        // The order of the array sets the page order, fr1 to fr3 at index 0 to 2. The adapter is
        // also registered as the pager's page-change listener.
        pagerAdapter = new TabPageAdapter(getSupportFragmentManager(), new Fragment[] {fr1, fr2, fr3}, this);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pagerAdapter);

        pager.setOnClickListener(new  View.OnClickListener(){
            public void onClick(View v){
            }
        });
    }

    @Override
    public void onBackPressed() {
        // tutState holds the tutorial step. For example, at 2, back sets it to 1 and broadcasts
        // UpdateState for listeners to pick up. At 0, back opens an exit dialog instead.
        if (app.tutState > 0) {
            app.tutState--;
            Intent intent = new Intent("android.intent.action.myBroadcast_UpdateState");
            sendBroadcast(intent);
        }else
        {
            AlertDialog.Builder ad = new AlertDialog.Builder(ActivityTutorial.this);
            // Because the dialog is not cancelable, only Yes or No closes it.
            ad.setCancelable(false);
            ad.setTitle(getString(R.string.info_exit_conf));
            ad.setMessage(getString(R.string.info_realy_exit));
            ad.setPositiveButton(getString(R.string.info_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                    // Yes runs the app's exit procedure, broadcasts startActivityStart with
                    // "exit_move" and closes the tutorial.
                    app.ExitProcedure();
                    Intent intent = new Intent(
                            "android.intent.action.myBroadcast_startActivityStart").putExtra(
                            "startString", "exit_move");
                    sendBroadcast(intent);
                    finish();
                }
            });
            ad.setNegativeButton(getString(R.string.info_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            ad.show();
        }
    }

}
