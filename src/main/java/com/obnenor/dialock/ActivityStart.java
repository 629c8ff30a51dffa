/*
 * Hosts the main tabbed screen: five action-bar tabs drive a ViewPager of fragments, and broadcast
 * receivers let other components refresh it, report that verification finished, or request an SMS
 * invite. On creation it either launches the tutorial when no own phone number is stored, or
 * starts the app and registers with Google Cloud Messaging. The registration ID is cached in
 * preferences keyed to the app version code and posted to the backend. Each resume compares the
 * device contact count with the stored book; if they differ, it schedules a relaunch by alarm and
 * exits the process, and a flag in separate preferences makes the next resume skip the check once.
 * Receivers registered in onResume are unregistered in onPause, and the one registered in onCreate
 * is unregistered in onDestroy.
 */
package com.obnenor.dialock;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amplitude.api.Amplitude;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.util.InetAddressUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements SmsSendListener so the observer created in sendMessage can report back through
 * onSmsSendEvent.
 */
public class ActivityStart extends FragmentActivity implements SmsSendObserver.SmsSendListener {

    /**
     * Filled by ButterKnife.inject in onCreate, which must run before initUI hands pager to the
     * TabListener and the adapter.
     */
    @InjectView(R.id.pager)
    ViewPager pager;

    /**
     * Built in initFragments and also registered as the pager's page change listener.
     */
    TabPageAdapter pagerAdapter;

    /**
     * The application object, cast in onCreate; it holds the flags, settings and services this
     * activity reads and saves.
     */
    MySuperApp app;

    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    SharedPreferences prefs;
    /**
     * Written by checkPLayServ or by the background register task, and read by
     * sendRegistrationIdToBackend, so it must be set before that call.
     */
    String regid;
    /**
     * Set to the application context in checkPLayServ before registerInBackground reads it on the
     * worker thread.
     */
    Context context;
    AlertDialog ad;

    /**
     * Sender ID passed to gcm.register in the background task.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String TAG = "GCMDemo";

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Version code stored next to the registration ID; a mismatch on read makes getRegistrationId
     * report no registration, so an app update forces re-registration.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Handler postFinishTime = new Handler(Looper.getMainLooper());
    private int countRunn = 0;
    /**
     * While no call is running and the launch came from a push, shows a connecting toast and
     * reposts itself every 3 s; countRunn goes 0 to 7, so seven toasts appear at 0, 3, ... 18 s,
     * and the run at 21 s clears startFromPush and saves settings. If a call is running, it
     * neither reposts nor clears the flag.
     */
    private Runnable runnableFinishConnectTime = new Runnable() {
        public void run() {
            if (!app.running_call){
                if ((countRunn<7) & (app.fFlags.startFromPush)){
                    countRunn++;
                    Toast.makeText(getBaseContext(), getString(R.string.info_try_to_connect), Toast.LENGTH_SHORT).show();
                    postFinishTime.postDelayed(this, 1000*3);
                }else {
                    app.fFlags.startFromPush = false;
                    app.SaveSettings();
                }
            }
        }
    };

    /**
     * Lives from onResume to onPause, while mReceiverStart lives from onCreate to onDestroy.
     */
    private BroadcastReceiver mReceiver;
    private BroadcastReceiver mReceiverStart;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // History is deleted after the default back handling, which finishes the activity.
        if (app.fFlags.delHistAfterExit) {
            app.DelAllHistAfterExit();
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS; otherwise it shows the resolution
     * dialog for a recoverable error or finishes the activity, and returns false in both cases.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A missing stored version reads as Integer.MIN_VALUE, which differs from the current code
        // unless that code is itself MIN_VALUE, so the stored ID is then discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Preferences file named after the class's simple name, separate from the diaLock_rest
        // file used by LoadDiff and SaveDiff.
        return getSharedPreferences(ActivityStart.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {

        // The raw AsyncTask runs the network registration off the main thread; the returned
        // message is never shown, since no onPostExecute is overridden.
        new AsyncTask() {
            @Override
            protected String doInBackground(Object[] objects) {
                String msg = "";
                try {
                    if (gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(context);
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // regid is assigned first because sendRegistrationIdToBackend reads the field;
                    // the ID is then cached, so the next checkPLayServ skips registration and only
                    // resends it.
                    sendRegistrationIdToBackend();

                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);


    }

    /**
     * Pairs the stored own phone number with regid; the Retrofit callback only logs the outcome,
     * so a failed upload is not retried here.
     */
    private void sendRegistrationIdToBackend() {
        Log.i(TAG, "regid=" + regid);
        DeviceTokenToServer tokenToServer = new DeviceTokenToServer(app.selfInfo.phone, regid);
        Log.i(TAG, "tokenToServer=" + tokenToServer);

        app.service.setDeviceToken(tokenToServer, new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                Log.i(TAG, "success:" + jsonElement);
                Log.i(TAG, "response:" + response);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "failure:" + error);
            }
        });
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which the shown callers allow because they run it on the
        // background task's thread.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Must follow setContentView so the pager view exists when the injector looks it up.
        ButterKnife.inject(this);
        app = (MySuperApp) getApplicationContext();

        //----------- started from push
        Intent intent = getIntent();
        // The extra is only logged; whether the launch counts as a push start is decided by
        // app.fFlags.startFromPush.
        String push = intent.getStringExtra("startFrom");
        Log.d("pushFrom", "push = " + push);
        Log.d("pushFrom", "startFromPush = " + app.fFlags.startFromPush);
        if (app.fFlags.startFromPush) {
            countRunn = 0;
            // Runs the retry runnable at once; it then reschedules itself every 3 s.
            postFinishTime.postDelayed(runnableFinishConnectTime, 0);
        }

        //---------- end GCM

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };

        // Handles two startString values: verifyComplete finishes onboarding by tagging Amplitude
        // with the phone, registering for GCM, starting the app and opening the invite dialog,
        // while exit_move closes this activity.
        mReceiverStart = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String startString = intent.getStringExtra("startString");
                if (startString.equals("verifyComplete")) {
                    Amplitude.getInstance().setUserId(app.selfInfo.phone);
                    checkPLayServ();
                    app.upStart();
                    dialogInviteUsers();
                }
                if (startString.equals("exit_move")) {
                    finish();
                }
            }
        };
        // Registered for the whole lifetime, so it also receives while another activity, such as
        // the tutorial, covers this one.
        registerReceiver(mReceiverStart, new IntentFilter("android.intent.action.myBroadcast_startActivityStart"));

        Log.d("TAG_sms", "---------------------->>>>>>>>");
        // An empty stored phone means verification has not happened yet: the tutorial runs and GCM
        // setup waits for the verifyComplete broadcast; otherwise setup runs now.
        if (app.selfInfo.phone.equals("")) {
            Log.d("TAG_sms", "---start tutorial------>>>>>>>>");
            StartActTutorial();
            Log.d("TAG_sms", "---after tutorial--start another---->>>>>>>>");
        } else {
            Log.d("TAG_sms", "---start another------>>>>>>>>");
            Amplitude.getInstance().setUserId(app.selfInfo.phone);
            app.upStart();
            checkPLayServ();
        }
        Log.d("TAG_sms", "---go after if----->>>>>>>>");

        app.state = 0;

        initUI();
    }

    /**
     * Either starts a fresh registration or resends the cached ID, so the backend receives the
     * token on every call that finds Play Services available.
     */
    private void checkPLayServ() {
        //-------------- REGISTER DEVICE GCM
        context = getApplicationContext();

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void update() {


    }


    /**
     * Tabs are added in the same order as the fragment array in initFragments, and all five share
     * one TabListener bound to the pager.
     */
    private void initUI() {
        ActionBar bar = getActionBar();
        // Without an action bar, neither tabs nor fragments are set up and the pager gets no
        // adapter.
        if (bar != null) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // All the tabs
            final ActionBar.Tab tabContacts = bar.newTab().setCustomView(R.layout.tab_contacts);
            final ActionBar.Tab tabDialogs = bar.newTab().setCustomView(R.layout.tab_dialogs);
            final ActionBar.Tab tabHistory = bar.newTab().setCustomView(R.layout.tab_history);
            final ActionBar.Tab tabFavorites = bar.newTab().setCustomView(R.layout.tab_favorites);
            final ActionBar.Tab tabSettings = bar.newTab().setCustomView(R.layout.tab_settings);

            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowHomeEnabled(false);

            TabListener tabListener = new TabListener(pager);
            tabContacts.setTabListener(tabListener);
            tabDialogs.setTabListener(tabListener);
            tabHistory.setTabListener(tabListener);
            tabFavorites.setTabListener(tabListener);
            tabSettings.setTabListener(tabListener);

            bar.addTab(tabContacts);
            bar.addTab(tabDialogs);
            bar.addTab(tabHistory);
            bar.addTab(tabFavorites);
            bar.addTab(tabSettings);

            initFragments();
        }
    }

    private void initFragments() {
        Fragment fContacts = new Fragment_Contacts();
        Fragment fDialogs = new Fragment_Dialogs();
        Fragment fHistory = new Fragment_History();
        Fragment fFavorites = new Fragment_Favorites();
        Fragment fSettings = new Fragment_Settings();

        pagerAdapter = new TabPageAdapter(getSupportFragmentManager(),
                new Fragment[]{fContacts, fDialogs, fHistory, fFavorites, fSettings}, this);

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pagerAdapter);
        Log.d("item", "current item = " + pager.getCurrentItem());

        // A nonzero saved page is opened once and then reset to 0 and saved, so later launches
        // start on the first tab.
        if (app.fFlags.currentPage != 0) {
            pager.setCurrentItem(app.fFlags.currentPage, true);
            app.fFlags.currentPage = 0;
            app.SaveSettings();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (app.AmplitudeFlag == true)
            Amplitude.getInstance().startSession();

        // When startFlag is set it is only cleared, so the start that follows a restart does not
        // restart again; otherwise a set screenOffFlag makes this start call startRestart.
        if (!app.startFlag) {
            if (app.screenOffFlag) {
                startRestart();
            }
        } else {
            app.startFlag = false;
        }

        // Paired with decDieCounter in onStop, and both are saved right away.
        app.incDieCounter();
        app.SaveStartAction();
    }

    /**
     * Static so the delayed runnable can build the relaunch intent; startRestart sets it just
     * before posting.
     */
    private static Context myContext;

    /**
     * Posts the relaunch for one second later, then runs the app's exit procedure and sets
     * startFlag, so the relaunched onStart clears the flag instead of restarting again.
     */
    private void startRestart() {
        myContext = this;
        mainThreadHandlerToStart.postDelayed(runnabletoStart, 1000);
        app.fFlags.stopFlag = true;
        app.ExitProcedure();
        app.screenOffFlag = false;
        app.startFlag = true;
    }

    private Handler mainThreadHandlerToStart = new Handler(Looper.getMainLooper());
    Runnable runnabletoStart = new Runnable() {
        @Override
        public void run() {

            Intent mStartActivity = new Intent(myContext, ActivityStart.class);
            int mPendingIntentId = 123456;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
            PendingIntent mPendingIntent = PendingIntent.getActivity(myContext, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Context context = myContext;
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 100 ms ahead, after System.exit has ended the process, so the system
            // launches ActivityStart in a new process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);

        }
    };

    /**
     * Started through the base context rather than the activity, which is why
     * FLAG_ACTIVITY_NEW_TASK is set.
     */
    private void StartActTutorial() {
        Intent intent = new Intent(this, ActivityTutorial.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("android.intent.action.myBroadcast_updateActivityStart");
        registerReceiver(mReceiver, intentFilter);
        // aStart_state is 0 when resumed, 1 when paused, 2 when stopped and -1 when destroyed.
        app.activityFlags.aStart_state = 0;

        Log.d("state", "on resuuumeee!");
        // The result is ignored; on failure the method itself has already shown the dialog or
        // finished the activity.
        checkPlayServices();

        registerReceiver(broadcastReceiverSms, new IntentFilter("send_sms_invite"));


        // The contact comparison runs on app.threadPoolExecutor, and startRestart is deferred to
        // onPostExecute so it runs on the main thread.
        new AsyncTask<Void, Void, Void>() {
            boolean restartNeeded = false;

            @Override
            protected Void doInBackground(Void... voids) {
                restartNeeded = false;
                Log.d("restart", "start doinBackground");
                LoadDiff();
                Log.d("restart", "restartOnDiffer = " + restartOnDiffer);
                // The persisted flag alternates: a mismatch saves true and restarts; the resume
                // after that restart finds true, saves false and skips the check. If the counts
                // still differ on the next resume, it restarts again, so a lasting mismatch
                // restarts on every second resume.
                if (!restartOnDiffer) {
                    Log.d("restart", "start fetch contacts");
                    MyBook myBookTmp = app.fetchContacts();

                    app.LoadBookFile();

                    // Only sizes are compared, so edits that keep the count are not detected; for
                    // example, 120 contacts on the device against 118 in the book file triggers a
                    // restart.
                    if (!(app.myBookLoaded.size() == myBookTmp.size())) {
                        Log.d("restart", "differ finded");
                        restartOnDiffer = true;
                        SaveDiff();
                        Log.d("restart", "start restart");
                        restartNeeded = true;
                    } else Log.d("restart", "differ not find");
                } else {
                    Log.d("restart", "make restartonDiffer false");
                    restartOnDiffer = false;
                    SaveDiff();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (restartNeeded) startRestart();
            }
        }.executeOnExecutor(app.threadPoolExecutor);
    }

    private SharedPreferences sPref;

    /**
     * Runs on the worker thread and shares the restartOnDiffer field with SaveDiff and the
     * onResume task.
     */
    private void LoadDiff() {
        sPref = getApplicationContext().getSharedPreferences("diaLock_rest", MODE_PRIVATE);
        restartOnDiffer = sPref.getBoolean("restartOnDiffer", false);
    }

    private void SaveDiff() {
        sPref = getApplicationContext().getSharedPreferences("diaLock_rest", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("restartOnDiffer", restartOnDiffer);
        ed.commit();
    }

    private boolean restartOnDiffer = false;

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("state", "on stoooooopppp!");
        app.activityFlags.aStart_state = 2;


        app.decDieCounter();
        app.SaveStartAction();


    }


    @Override
    protected void onPause() {
        super.onPause();
        // Must match the registerReceiver calls in onResume, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        Log.d("state", "on pauseeeeeeee!");
        if (app.AmplitudeFlag == true)
            Amplitude.getInstance().endSession();
        app.activityFlags.aStart_state = 1;
        unregisterReceiver(broadcastReceiverSms);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.activityFlags.aStart_state = -1;
        app.SaveStartAction();


        // Removes the receiver registered in onCreate.
        unregisterReceiver(mReceiverStart);

    }

    /**
     * Returns the first non-loopback address of the requested family, upper-cased, with any IPv6
     * zone suffix after % cut off; for example, fe80::1%wlan0 with useIPv4 false gives FE80::1. No
     * match, or any exception, yields an empty string.
     */
    public static String getIPAddress(boolean useIPv4) {
        String addr = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress address : addrs) {
                    if (!address.isLoopbackAddress()) {
                        addr = address.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(addr);
                        if (useIPv4) {
                            if (isIPv4)
                                return addr;
                        } else {
                            if (!isIPv4) {
                                int delim = addr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? addr : addr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // eat exceptions
        return "";
    }

    @Override
    public void onSmsSendEvent(boolean send) {
        // Only a confirmed send is logged to Amplitude; a false report is ignored.
        if (send == true) {
            app.LogAmplitude("INVITEUSER_SUCESSFUL", true, "messConf", false, "false");
        }
    }

    public void sendMessage(String address) {
        // The observer gets this activity as its listener and the number, so onSmsSendEvent can be
        // called once the invite is sent; it starts before the composer opens.
        SmsSendObserver observer = new SmsSendObserver(this, address, 30000);
        observer.start();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("smsto:" + address));  // This ensures only SMS apps respond
        intent.putExtra("address", address);
        intent.putExtra("sms_body", getString(R.string.text_smsInvite) + " " + "http://invite.example");
        intent.putExtra("exit_on_sent", true);
        startActivity(intent);
    }

    /**
     * Opens the same prefilled composer without an observer; the invite dialog passes several
     * numbers joined with "; ".
     */
    public void sendMessages(String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("smsto:" + address));  // This ensures only SMS apps respond
        intent.putExtra("address", address);
        intent.putExtra("sms_body", getString(R.string.text_smsInvite) + " " + "http://invite.example");
        intent.putExtra("exit_on_sent", true);
        intent.setType("vnd.android-dir/mms-sms");
        startActivity(intent);
    }

    /**
     * Registered in onResume for send_sms_invite; an intent without a phone extra is ignored.
     */
    BroadcastReceiver broadcastReceiverSms = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String phone = intent.getStringExtra("phone");

            if (phone != null) {
                sendMessage(phone);
            }
        }

    };

    /**
     * Shows a non-cancelable list of frequent contacts with check states; Next gathers the checked
     * phones in list order and opens one invite to all of them.
     */
    private void dialogInviteUsers() {
        app.findMostFrContacts();
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        final ListView inviteListView = new ListView(this);
        final BoxAdapterInvite boxAdapterInvite = new BoxAdapterInvite(this, app.freqContacts);
        inviteListView.setAdapter(boxAdapterInvite);
        adBuilder.setCancelable(false);
        adBuilder.setTitle(getString(R.string.invite_users_title));
        adBuilder.setIcon(R.drawable.ic_launcher);
        adBuilder.setView(inviteListView);

        adBuilder.setPositiveButton(getString(R.string.next_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
                Log.d("tag_dial", "after cancel");
                String addressAll = "";
                boolean addFlag = false;

                // mCheckStates is indexed like freqContacts; for example, checking entries 0 and 2
                // gives "phone0; phone2", since the separator is added only once addressAll holds
                // more than one character.
                for (int i = 0; i < app.freqContacts.size(); i++) {
                    if (boxAdapterInvite.mCheckStates.get(i)) {
                        if (addressAll.length() > 1) addressAll += "; ";
                        addressAll += app.freqContacts.get(i).getPhone();
                        addFlag = true;
                    }
                }
                // When nothing is checked, no SMS app is opened.
                if (addFlag == true) sendMessages(addressAll);
            }
        });
        AlertDialog ad = adBuilder.create();
        ad.show();


    }
}
