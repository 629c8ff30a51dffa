/*
 * Turns each connectivity broadcast into an app broadcast with the action "application" and a
 * boolean extra "internet_status" telling whether the active network is connected.
 */
package com.obnenor.dialock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetBroadcastReceiver extends BroadcastReceiver {

    final String LOG_TAG = "TAG_inet";

    public InternetBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(LOG_TAG, "onReceive " + intent.getAction());

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network this is null, which counts as disconnected, as does an active
        // network that is not yet connected.
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            Log.d(LOG_TAG, "some internet is ready");
            context.sendBroadcast(new Intent("application").putExtra("internet_status", true));
        } else {
            Log.d(LOG_TAG, "some internet disconnect");
            context.sendBroadcast(new Intent("application").putExtra("internet_status", false));
        }
    }

}
