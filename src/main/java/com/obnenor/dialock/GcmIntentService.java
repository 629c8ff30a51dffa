/*
 * Turns push messages passed on by the app's wakeful receiver into notifications and side effects
 * in the app. Regular messages are sorted by their collapse_key. Each kind picks a notification
 * id, a title template and whether a ringtone plays, and may also update the application's saved
 * flags, store a missed call, or download and store offline messages. Instance fields carry these
 * choices from onHandleIntent into sendNotification, so they must be set before that call. A flag
 * in shared preferences saying whether the start activity is open decides between posting a
 * notification and a short vibration.
 */
package com.obnenor.dialock;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Period;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    /**
     * Decides both the id a notification is posted under and which branch of sendNotification
     * runs: 1 for messages, 2 for calls, 3 for new users. It keeps its last value between intents
     * handled by the same instance.
     */
    public int notificathionID = NOTIFICATION_ID;
    public static final int NOTIFICATION_ID_call = 2;
    public static final int NOTIFICATION_ID_newUser = 3;
    private static final String TAG = "gcmIntent";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private SharedPreferences sPref2;
    private String message_show = "";
    /**
     * Set to false when an incoming-call push is one minute old or older, which stops call
     * notifications from being posted. Only a new-call push changes it, so other pushes use the
     * value left by the last call push.
     */
    private boolean showCall = true;
    /**
     * Nothing here assigns this field, so the "startFrom" extra sent to ActivityStart carries
     * false.
     */
    private boolean startFrom = false;
    /**
     * True only for a new-call push, which makes the notification use the default ringtone instead
     * of the notification sound.
     */
    private boolean flagRingtone = false;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    MySuperApp app;

    @Override
    protected void onHandleIntent(Intent intent) {
        // The application object holds the flags, the database access, the settings and the API
        // client used by every branch below.
        app = (MySuperApp) getApplicationContext();
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types that
             * aren't recognized are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send-error and deleted notices are built from a dump of the extras. They are
                // routed by whatever notification id and showCall value the previous message left,
                // which is NOTIFICATION_ID and true on a new instance.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                Log.i(TAG, "Received: " + extras.toString());

                Log.i("push", "time_key = " + extras.getString("time_key"));
                Log.i("push", "from_key = " + extras.getString("from_key"));
                Log.i("push", "collapse_key = " + extras.getString("collapse_key"));

                // Each operand of & is evaluated because & does not short-circuit. A message
                // without collapse_key or args_key gets no notification and has no side effects.
                if ((extras != null) & (extras.getString("collapse_key") != null) & (extras.getString("args_key") != null)) {
                    if (extras.getString("collapse_key").equals("NEW_CALL_PUSH")) {
                        notificathionID = NOTIFICATION_ID_call;
                        flagRingtone = true;
                        message_show = getString(R.string.incoming_call_from_title);

                        // проверяем возраст пуш нотификации
                        DateTime date = new DateTime(extras.getString("time_key"));
                        // time_key is parsed as an ISO date-time string. The Period is only
                        // logged.
                        Period period = new Period(date, DateTime.now());

                        Log.i("push", "period = " + period + "\n period.minutes" + period.getMinutes());

                        // minutesBetween counts whole minutes only. For example, a push stamped
                        // 10:00:30 and handled at 10:01:45 gives 1, so the call is treated as
                        // stale and not shown. The same push handled at 10:01:20 gives 0, so it is
                        // shown.
                        if (Minutes.minutesBetween(date, DateTime.now()).getMinutes() >= 1) {
                            showCall = false;
                            app.fFlags.startFromPush = false;
                            app.SaveSettings();
                        } else {
                            showCall = true;
                            // Saved at once so the flag and the page survive in settings after
                            // this service finishes.
                            app.fFlags.startFromPush = true;
                            app.fFlags.currentPage = 2;
                            app.SaveSettings();
                        }
                    } else {
                        // Reset for every kind of push other than a new call, so a call ringtone
                        // never carries over to later notifications.
                        flagRingtone = false;
                        if (extras.getString("collapse_key").equals("MISSED_CALL_PUSH")) {
                            notificathionID = NOTIFICATION_ID_call;
                            message_show = getString(R.string.missed_call_from_title);

                            // записываем в базу пропущенный звонок
                            app.dbControl.addRec_calls(extras.getString("from_key"), app.getCurrentDateTime(), "0", 0);

                            app.fFlags.startFromPush = false;
                            app.fFlags.currentPage = 2;
                            app.SaveSettings();

                        }

                        // These checks are plain ifs, but the keys differ, so at most one matches.
                        // An unrecognised key still reaches the notification below, using the
                        // title and id left by the previous message.
                        if (extras.getString("collapse_key").equals("NEW_MESSAGE_PUSH")) {
                            notificathionID = NOTIFICATION_ID;
                            message_show = getString(R.string.new_messsage_from_title);

                            app.fFlags.currentPage = 1;
                            app.SaveSettings();

                            // The download is asynchronous, so the notification below is posted
                            // before the offline messages are stored.
                            GetMessHttp();

                        }
                        if (extras.getString("collapse_key").equals("NEW_USER")) {
                            notificathionID = NOTIFICATION_ID_newUser;
                            message_show = getString(R.string.new_user_add_to_dialock);
                        }
                    }
                    // args_key is put in place of "%@" in the chosen title before it is posted.
                    sendNotification(showString(message_show, extras.getString("args_key")));

                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * The placeholder and the argument are both taken literally. For example, "%@ calls" with "555"
     * gives " 555  calls".
     */
    private String showString(String stringWithPlaceHolder, String arg) {
        return stringWithPlaceHolder.replace("%@", " " + arg + " ");
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        Log.i("push", "msg = " + msg);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        Intent thisIntent = new Intent(this, ActivityStart.class);
        thisIntent.putExtra("startFrom", startFrom);
        thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is the same for every notification, so they all share one PendingIntent
        // identity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                thisIntent, PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri;

        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Incoming calls ring with the default ringtone. Every other push uses the default
        // notification sound.
        if (flagRingtone){
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }else{
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo_push)
                        .setAutoCancel(true)
                        .setContentTitle("DiaLocK")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setSound(soundUri)
                        .setContentText(msg);


        mBuilder.setContentIntent(contentIntent);

        // The app counts as closed when the "ActStart" preference is false or was never written.
        if (!StartedAction()) {
            // A fresh call is posted here and again in the switch below. Both use the same id, so
            // the second replaces the first and one notification shows.
            if (showCall & (notificathionID == NOTIFICATION_ID_call)) {
                // пока приложение закрыто
                mNotificationManager.notify(notificathionID, mBuilder.build());
            }
            // An id outside the three cases posts nothing.
            switch (notificathionID) {
                case NOTIFICATION_ID:
                    mNotificationManager.notify(notificathionID, mBuilder.build());
                    break;

                case NOTIFICATION_ID_call:
                    if (showCall) {
                        mNotificationManager.notify(notificathionID, mBuilder.build());
                    }
                    break;

                case NOTIFICATION_ID_newUser:
                    mNotificationManager.notify(notificathionID, mBuilder.build());
                    break;
            }
        } else {
            // когда приложение открыто
            vibration(30);
            // With the app open, every push vibrates for 30 ms, and only new-user pushes also get
            // a notification.
            if (notificathionID == NOTIFICATION_ID_newUser)
                mNotificationManager.notify(notificathionID, mBuilder.build());
        }
    }

    private void vibration(long time_ms) {
        Vibrator v =
                (Vibrator) this.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(time_ms);
    }

    /**
     * Reads the open-activity flag fresh on each call, so changes made by the activity are seen at
     * once.
     */
    private boolean StartedAction() {
        sPref2 = this.getBaseContext().getSharedPreferences("diaLock_StartAct", MODE_PRIVATE);
        return sPref2.getBoolean("ActStart", false);
    }

    /**
     * commit writes synchronously and blocks until the value is stored in "diaLock_sett".
     */
    private void SaveStartFromPush(boolean startFromPush) {
        SharedPreferences sPref = this.getBaseContext().getSharedPreferences("diaLock_sett", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("startFromPush", startFromPush);
        ed.commit();
    }

    /**
     * Settings are loaded and the API is set up first, so that the service and the user's own
     * phone number exist before the request is made.
     */
    private void GetMessHttp() {
        app.LoadSettings();
        app.apiInit();
        app.service.getOfflineMessagesUsers(app.selfInfo.phone, new Callback<HttpMessCallBack>() {
            @Override
            public void success(HttpMessCallBack httpMessCallBack, Response response) {
                // Nothing is stored or broadcast when the server reports failure.
                if (httpMessCallBack.status) {
                    for (int i = 0; i < httpMessCallBack.offline_messages.length; i++) {
                        Log.i("push", "date = " + httpMessCallBack.offline_messages[i].getTime());
                        Log.i("push", "getFrom = " + httpMessCallBack.offline_messages[i].getFrom());
                        Log.i("push", "getMessage = " + httpMessCallBack.offline_messages[i].getMessage());
                        Log.i("push", "getTo = " + httpMessCallBack.offline_messages[i].getTo());

                        // Each message text goes through MakeNotParity and its time through
                        // getMessTimeFromTime before it is stored with two zero flags.
                        app.dbControl.addRec_messages(httpMessCallBack.offline_messages[i].getFrom(),
                                app.MakeNotParity(httpMessCallBack.offline_messages[i].getMessage()),
                                app.getMessTimeFromTime(httpMessCallBack.offline_messages[i].getTime()),
                                0,
                                0);
                    }
                    // A broadcast is sent once after all messages are stored, so listeners can
                    // reload them.
                    app.sendBroadcast(new Intent("android.intent.action.myBroadcast_RecMessage").putExtra("some_msg", "offline messages"));
                }
            }

            // Failures are ignored: nothing is stored, broadcast or retried.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

}
