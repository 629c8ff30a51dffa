/*
 * Shows the calls table as a list ordered by date descending, and turns a tap on a row into a
 * call, a message or a delete. A cursor loader with id 1 runs the query, and onLoadFinished hands
 * the cursor to the inner adapter, which turns phone numbers into contact names and photos, dates
 * into elapsed time and flags into direction icons. A tap opens a popup menu whose choice goes to
 * CallClick, which reads and writes shared call state on the application object and ends by
 * reloading the list. A broadcast receiver, registered in onViewCreated and removed in
 * onDestroyView, also reloads it.
 */
package com.obnenor.dialock;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amplitude.api.Amplitude;
import com.google.gson.JsonElement;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.deejdev.database.sqlitecursorloader.support.SQLiteCursorLoader;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment is its own loader callback, so loader results go straight into the adapter field.
 */
public class Fragment_History extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    @InjectView(R.id.listViewHistory) ListView listViewHistory;
    @InjectView(R.id.empty) TextView emptyElem;
    MySimpleCursorAdapter mCursorAdapter;
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Application object, set in onCreateView; the adapter and every click handler read and write
     * call state through it.
     */
    MySuperApp appfr;

    /**
     * Paired with TO_IDS by position: phone feeds both the face image and the name text, date the
     * date text, isMine the direction icon, timeElapsed the duration text. Each name must be a
     * column in the loader's projection.
     */
    private static final String[] FROM_COLUMNS = new String[]{"phone","phone", "date","isMine","timeElapsed"};
    private static final int[] TO_IDS = {R.id.img_face, R.id.textName, R.id.textDate,R.id.imgState,R.id.textTimeElapsed};

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_history,container,false);
        ButterKnife.inject(this, view);
        // The cast only works while the app's Application class is MySuperApp.
        appfr = (MySuperApp)this.getActivity().getApplicationContext();

        return view;
    }
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loader id 1 is also the id update() looks up, so both must change together. Results
        // arrive later through onLoadFinished.
        getLoaderManager().initLoader(1, null, this);

        // The adapter starts with no cursor; onLoadFinished swaps one in. Flag 0 registers no
        // content observer of its own, so fresh rows arrive only through the loader.
        mCursorAdapter = new MySimpleCursorAdapter(getActivity(), R.layout.item_list_history, null,FROM_COLUMNS, TO_IDS,0);
        listViewHistory.setAdapter(mCursorAdapter);
        Log.d("TAG_loader", "adapter");

        listViewHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                appfr.ClearNotify(GcmIntentService.NOTIFICATION_ID_call);
                // Moves the adapter's cursor to the tapped row. Column 1 is phone in the
                // projection order _id, phone, date, timeElapsed, isMine.
                mCursorAdapter.getCursor().moveToPosition(position);
                Log.d("TAGItem","clickPhone = "+mCursorAdapter.getCursor().getString(1));
                String clickPhone = appfr.MakeValidNumber(mCursorAdapter.getCursor().getString(1));
                // rowId is the row's "_id", because a cursor adapter reports that column as the
                // item id. The delete actions rely on it.
                popupMenuInvite(view,clickPhone,rowId);
            }
        });
        // The text view is shown instead of the list while the adapter has no rows, which includes
        // the time before the first load.
        listViewHistory.setEmptyView(emptyElem);

        // Senders must use this exact action string. The extra is only logged, and any matching
        // broadcast reloads the list. The receiver is removed again in onDestroyView.
        IntentFilter filter = new IntentFilter("android.intent.action.myBroadcast_UpdateHistory");
        mBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg_for_me = intent.getStringExtra("some_msg");
                Log.d("TAG_comm", "recive in fragment history"+ msg_for_me);
                update();
            }
        };
        //регистрируем (включаем) BroadcastReceiver
        getActivity().registerReceiver(mBroadcastReceiver , filter);
    }

    public void onResume() {
        super.onResume();
        Log.d("tag_su", "fragment resume");
    }

    public void onStart() {
        super.onStart();

    }

    /**
     * Marks loader 1's data as changed, which makes it run the query again; the new cursor comes
     * back through onLoadFinished. getLoader returns null for an id that was never created, so
     * this needs onViewCreated to have run.
     */
    private void update() {
        getLoaderManager().getLoader(1).onContentChanged();
    }
    /**
     * Shows the action menu for one history row. clickPhone has already gone through
     * MakeValidNumber, and rowId is the row id.
     */
    private void popupMenuInvite(View v,final String clickPhone,final long rowId) {
        final PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());

        // The shared actions menu is trimmed for history rows: only the online, history-delete and
        // online_direct groups stay visible.
        popup.getMenu().setGroupVisible(R.id.group_online, true );
        popup.getMenu().setGroupVisible(R.id.group_favoritesTo, false );
        popup.getMenu().setGroupVisible(R.id.group_favoritesFrom, false );
        popup.getMenu().setGroupVisible(R.id.group_delHist, true );
        popup.getMenu().setGroupVisible(R.id.group_delDialogs, false );
        popup.getMenu().setGroupVisible(R.id.group_inviteToDialog, false );
        popup.getMenu().setGroupVisible(R.id.group_online_direct, true );
        // The online group stays visible but is disabled while notUseServer is set.
        popup.getMenu().setGroupEnabled(R.id.group_online,!appfr.fFlags.notUseServer);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()  {
            public boolean onMenuItemClick(MenuItem item) {

                CallClick(item.getItemId(),clickPhone,rowId);
                return false;
            }
        });
        popup.show();
    }
    /**
     * Runs one popup menu action for a row. Every path reloads the list once: the write-direct
     * branch calls update() and returns, and all other branches reach the update() at the end. The
     * OK buttons of callServer and messServer re-enter this method with a different action id.
     */
    private void  CallClick(int id,final String clickPhone,final long rowId){
        switch (id){
            case R.id.action_item_call_direct:{
                // No break: the direct call sets directCallNow and then runs the ordinary call
                // branch below, where only status 2 reads the flag.
                appfr.fFlags.directCallNow=true;
            }
            case R.id.action_item_call:{
                Log.d("tagitem","clic action 1"+clickPhone);
                // The lookup result is stored on the application object, and the async callbacks
                // below read appfr.connectionSub when they run, so a later lookup changes what
                // they see.
                appfr.connectionSub = appfr.findInListOnlineVoid(clickPhone);
                if(appfr.connectionSub.indexFind != -1) { //совпадение с графом контактов
                    int status = appfr.connectionSub.statusOnline;
                    Log.d("tag_proxy", "statusOnline = " + status);
                    Log.d("push", "statusOnline = " + status);
                    JSONObject eventProperties=new JSONObject();
                    switch(status){
                        // Statuses 0 and 1 take the same steps: send call_invite straight to the
                        // stored address and port, log the event, reset the call timing fields and
                        // start the tone.
                        case 0: {
                            appfr.state = 1;
                            appfr.SubscribeActFromItem("++");

                            appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command",appfr.connectionSub.phone);
                            //logEvent------------
                            try {
                                eventProperties.put("self_phone",appfr.selfInfo.phone);
                                eventProperties.put("self_gl_ip",appfr.selfInfo.global_ip);
                                eventProperties.put("self_gl_port",appfr.selfInfo.global_port);
                                eventProperties.put("self_lc_ip",appfr.selfInfo.local_ip);
                                eventProperties.put("self_lc_port",appfr.selfInfo.local_port);
                                eventProperties.put("self_is_open",appfr.selfInfo.is_open);
                                eventProperties.put("him_phone",appfr.connectionSub.phone);
                                eventProperties.put("sent_to_ip",appfr.connectionSub.valid_ip);
                                eventProperties.put("sent_to_port",appfr.connectionSub.valid_port);
                                eventProperties.put("push_to_online",true);
                                // With status 0 or 1 this is always true; only the status 2 path
                                // can log false.
                                eventProperties.put("him_is_open",appfr.connectionSub.statusOnline!=2);
                            } catch (JSONException e) {
                            }
                            // A failed put is swallowed, so the event is still logged, possibly
                            // with fewer properties.
                            Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);
                            //---------------------
                            appfr.isMine =1;
                            appfr.periodCall = 0;
                            appfr.startTimeCall = 0;
                            appfr.stopTimeCall = 0;

                            Calendar cal = Calendar.getInstance();
                            Date currentLocalTime = cal.getTime();
                            // Same pattern that setViewText parses for the date column, written in
                            // the device's local time zone.
                            DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            appfr.dateCall = date.format(currentLocalTime);
                            appfr.PlaySound_start(true, R.raw.toot);

                            break;
                        }
                        case 1: {
                            appfr.state = 1;
                            appfr.SubscribeActFromItem("++");

                            appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command",appfr.connectionSub.phone);
                            //logEvent------------
                            try {
                                eventProperties.put("self_phone",appfr.selfInfo.phone);
                                eventProperties.put("self_gl_ip",appfr.selfInfo.global_ip);
                                eventProperties.put("self_gl_port",appfr.selfInfo.global_port);
                                eventProperties.put("self_lc_ip",appfr.selfInfo.local_ip);
                                eventProperties.put("self_lc_port",appfr.selfInfo.local_port);
                                eventProperties.put("self_is_open",appfr.selfInfo.is_open);
                                eventProperties.put("him_phone",appfr.connectionSub.phone);
                                eventProperties.put("sent_to_ip",appfr.connectionSub.valid_ip);
                                eventProperties.put("sent_to_port",appfr.connectionSub.valid_port);
                                eventProperties.put("push_to_online",true);
                                eventProperties.put("him_is_open",appfr.connectionSub.statusOnline!=2);
                            } catch (JSONException e) {
                            }
                            Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);
                            //---------------------
                            appfr.isMine = 1;
                            appfr.periodCall = 0;
                            appfr.startTimeCall = 0;
                            appfr.stopTimeCall = 0;

                            Calendar cal = Calendar.getInstance();
                            Date currentLocalTime = cal.getTime();
                            DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            appfr.dateCall = date.format(currentLocalTime);
                            appfr.PlaySound_start(true, R.raw.toot);

                            break;
                        }
                        case 2:{
                            Log.d("useServer", "appfr.fFlags.directCallNow = "+appfr.fFlags.directCallNow+"appfr.fFlags.notUseServer="+appfr.fFlags.notUseServer);
                            // Without the direct flag, status 2 asks the server for a relay before
                            // inviting; with it, the user is told that only a server call is
                            // possible.
                            if(!appfr.fFlags.directCallNow) {
                                Log.d("useServer", "expelProxy");

                                appfr.state = 1;
                                appfr.SubscribeActFromItem("++");
                                // The relay request carries the peer's stored address as target
                                // and this device's global address as source.
                                appfr.clientProxy.target_address = appfr.connectionSub.valid_ip;
                                appfr.clientProxy.target_port = appfr.connectionSub.valid_port;
                                appfr.clientProxy.address = appfr.selfInfo.global_ip;
                                appfr.clientProxy.port = appfr.selfInfo.global_port;
                                Log.d("tag_proxy",appfr.clientProxy.toString());
                                // Asynchronous: the code after this call does not wait for it. On
                                // success the peer address becomes relay_ip with the port the
                                // server returned and the invite goes there; on failure
                                // callNotPlaced gets the error.
                                appfr.service.summonProxy(appfr.clientProxy, new Callback<JsonElemSummonResponse>() {
                                    @Override
                                    public void success(JsonElemSummonResponse jsonElemSummonResponse, Response response) {
                                        appfr.fFlags.proxyStarted= true;
                                        Log.d("tag_proxy","Client proxi up sucses valid_adr=" + MySuperApp.setting("relay_ip") + ":" + jsonElemSummonResponse.port);
                                        appfr.connectionSub.valid_ip = MySuperApp.setting("relay_ip");
                                        appfr.connectionSub.valid_port = jsonElemSummonResponse.port;
                                        appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command",appfr.connectionSub.phone);
                                        Log.d("tag_proxy"," send mess");
                                        //logEvent--------------------------------------
                                        JSONObject eventProperties=new JSONObject();
                                        try {
                                            eventProperties.put("self_phone",appfr.selfInfo.phone);
                                            eventProperties.put("self_gl_ip",appfr.selfInfo.global_ip);
                                            eventProperties.put("self_gl_port",appfr.selfInfo.global_port);
                                            eventProperties.put("self_lc_ip",appfr.selfInfo.local_ip);
                                            eventProperties.put("self_lc_port",appfr.selfInfo.local_port);
                                            eventProperties.put("self_is_open",appfr.selfInfo.is_open);
                                            eventProperties.put("him_phone",appfr.connectionSub.phone);
                                            eventProperties.put("sent_to_ip",appfr.connectionSub.valid_ip);
                                            eventProperties.put("sent_to_port",appfr.connectionSub.valid_port);
                                            eventProperties.put("push_to_online",true);
                                            eventProperties.put("him_is_open",appfr.connectionSub.statusOnline!=2);
                                        } catch (JSONException e) {
                                        }
                                        Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);
                                        //------------------------------------------------------
                                        appfr.isMine = 1;
                                        appfr.periodCall = 0;
                                        appfr.startTimeCall = 0;
                                        appfr.stopTimeCall = 0;

                                        Calendar cal = Calendar.getInstance();
                                        Date currentLocalTime = cal.getTime();
                                        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        appfr.dateCall = date.format(currentLocalTime);
                                        appfr.PlaySound_start(true, R.raw.toot);
                                    }
                                    @Override
                                    public void failure(RetrofitError error) {
                                        appfr.callNotPlaced(error);
                                    }
                                });
                            }else{
                                Log.d("directNow","only server call possible");
                                // The dialog returns at once, and directCallNow is cleared here
                                // and again at the end of the branch before the user answers. So
                                // OK re-enters CallClick as a plain call and, if the fresh lookup
                                // still gives status 2, takes the relay path.
                                callServer(clickPhone,rowId);
                                appfr.fFlags.directCallNow =false;
                            }

                            break;
                        }
                        case 3: {
                            appfr.state = 1;
                            appfr.SubscribeActFromItem("++");

                            // Status 3 sends no invite; the server is asked to push NEW_CALL_PUSH
                            // from this phone to the peer's phone.
                            PushCallTo pushCallTo = new PushCallTo(appfr.connectionSub.phone,appfr.selfInfo.phone,"NEW_CALL_PUSH");
                            appfr.service.sendPush(pushCallTo, new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement jsonElement, Response response) {
                                    Log.d("pushcall","777");
                                    Log.d("pushcall", "json = " + jsonElement);
                                    // On success the app records whom to expect in waitFromOffline
                                    // and waitPhone, then resets the timing fields and starts the
                                    // tone as for a placed call.
                                    appfr.fFlags.waitFromOffline = true;
                                    appfr.waitPhone = appfr.connectionSub.phone;
                                    Log.d("pushcall", "waitFromOffline = " + appfr.fFlags.waitFromOffline);
                                    Log.d("pushcall", "waitPhone = " + appfr.waitPhone);
                                    appfr.isMine =1;
                                    appfr.periodCall = 0;
                                    appfr.startTimeCall = 0;
                                    appfr.stopTimeCall = 0;

                                    Calendar cal = Calendar.getInstance();
                                    Date currentLocalTime = cal.getTime();
                                    DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    appfr.dateCall = date.format(currentLocalTime);
                                    appfr.PlaySound_start(true, R.raw.toot);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.d("pushcall","666");
                                    appfr.callNotPlaced(error);
                                }
                            });

                            break;
                        }
                        // Any other status does nothing beyond the flag reset and the reload.
                        default:break;
                    }
                }else{
                    // The number was not found in the looked-up list, so the user is offered to
                    // add it as a contact.
                    dialogAddContact(clickPhone);
                    Log.d("tagitem","no contact on server");
                }
                // Cleared on every exit of the call branch, so a direct call does not carry over
                // into the next one.
                appfr.fFlags.directCallNow =false;
                break;
            }
            case R.id.action_item_writeMsg_direct:{
                // Set before the lookup. The status 0 and 1 path leaves it set while the chat
                // activity starts; the other paths clear it.
                appfr.fFlags.directMessNow = true;
                ValidSub directSub = appfr.findInListOnlineVoid(clickPhone);
                if(directSub.indexFind != -1){ //контакт на сервере
                    // Statuses 0 and 1 open the chat at once, while 2 and 3 ask first through
                    // messServer. Each case reloads and returns on its own, skipping the update()
                    // at the end.
                    switch(directSub.statusOnline){
                        case 0:
                        case 1: {
                            Log.d("tagitem","--------->  activity start");
                            startDialogAct(clickPhone);
                            update();
                            return;
                        }
                        case 2:
                        case 3:{
                            messServer(clickPhone,rowId);
                            appfr.fFlags.directMessNow = false;
                            update();
                            return;
                        }
                        default:{
                            update();
                            return;
                        }
                    }
                }else{
                    dialogAddContact(clickPhone);
                    Log.d("tagitem","no contact on server");
                    appfr.fFlags.directMessNow = false;
                }
                break;
            }
            case R.id.action_item_writeMsg:{
                // The plain message action checks a different list, findInListFromServer, and does
                // not look at any status.
                if(appfr.findInListFromServer(clickPhone)) {
                    Log.d("tagitem", "--------->  activity start");

                    startDialogAct(clickPhone);

                }else {
                    dialogAddContact(clickPhone);
                    Log.d("tagitem", "no contact on server");
                }
                break;
            }

            case R.id.action_item_fromHistory:{
                Log.d("tag_basee","clickphone = "+rowId);
                // rowId is the "_id" of the tapped row, so only that entry is removed.
                appfr.dbControl.delRec_calls(rowId);
                break;
            }
            case R.id.action_item_fromHistoryAll:{
                // Clears the whole history table; the reload at the end then shows the empty view.
                appfr.dbControl.delAll_calls();
                break;
            }
        }
        // Reloads after every action, including those whose real work finishes later in a dialog
        // or an async callback; those callbacks do not reload on their own.
        update();
    }
    /**
     * Non-cancelable warning dialog. OK re-runs the action as a plain call with action_item_call;
     * Cancel only closes it.
     */
    public void callServer(final String clickPhone,final long rowId){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_name));
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_only_direct_Call) + ".\n"+getString(R.string.alert_try_unsafe));

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                CallClick(R.id.action_item_call,clickPhone,rowId);
            }
        }).setNegativeButton(getString(R.string.item_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        ad.show();
    }
    /**
     * Mirrors callServer for messages: OK re-runs the action as action_item_writeMsg, which opens
     * the chat only if findInListFromServer finds the number.
     */
    public void messServer(final String clickPhone,final long rowId){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_name));
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_only_direct_Mess) + ".\n"+getString(R.string.alert_try_unsafe));

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                CallClick(R.id.action_item_writeMsg,clickPhone,rowId);
            }
        }).setNegativeButton(getString(R.string.item_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        ad.show();
    }


    /**
     * Opens ActivitySubscribe with the address and port passed as string extras.
     */
    private void SubscribeActFromItem(String v_IP,String v_port){
        Intent intent = new Intent(getActivity(), ActivitySubscribe.class);
        intent.putExtra("message_ip", v_IP);
        intent.putExtra("message_port", v_port);
        startActivity(intent);

    }
    /**
     * Passes the number under the extra key message_chatPhone, which the started activity must
     * read with the same key.
     */
    private void startDialogAct(String clickPhone){
        Intent intent = new Intent(getActivity(), ActivityDialog.class);
        intent.putExtra("message_chatPhone", clickPhone);
        startActivity(intent);
    }



    /**
     * Pairs with the registration in onViewCreated on the same activity; without it the receiver
     * would stay registered and broadcasts would reach a fragment that has no view.
     */
    public void onDestroyView(){
        super.onDestroyView();
        //убираем регистрацию BroadcastReceiver'а
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Queries the calls table through the shared OpenHelper, sorted by date descending; with text
     * in the yyyy-MM-dd HH:mm:ss form, text order matches time order. _id must be in the
     * projection because the cursor adapter uses it for row ids, and the column order fixes the
     * indexes used elsewhere: 1 is phone and 3 is timeElapsed.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        SQLiteCursorLoader loader = new SQLiteCursorLoader(getActivity(),
                OpenHelper.instance(),false,"calls",
                new String[] { "_id", "phone", "date","timeElapsed","isMine"},
                null, null, null, null,"date DESC", null);
        Log.d("TAG_loader", "loader");
        return loader;
    }
    /**
     * swapCursor leaves the old cursor open instead of closing it, because the loader owns and
     * closes its cursors.
     */
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Log.d("TAG_loader", "finished");
        mCursorAdapter.swapCursor(cursor);
    }
    /**
     * Drops the adapter's reference before the loader closes the cursor.
     */
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mCursorAdapter.swapCursor(null);
    }

    /**
     * Replaces per-view binding: SimpleCursorAdapter calls setViewText for each TextView and
     * setViewImage for each ImageView in TO_IDS, passing the mapped column value as a string.
     */
    private class MySimpleCursorAdapter extends SimpleCursorAdapter {
        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }
        public Object getItem(int position) {
            return super.getItem(position);
        }
        public void setViewText(TextView v, String text) {
            // The base call shows the raw value first; the branches below may replace it, and any
            // other view keeps it.
            super.setViewText(v, text);

            if (v.getId() == R.id.textName) {
                // The loop has no break, so when several address book entries share the number,
                // the last match's name wins; with no match the number stays.
                for(int i=0;i<appfr.AddressBook.size();i++){
                    if(text.equals(appfr.AddressBook.get(i).phones)){
                        v.setText(appfr.AddressBook.get(i).name);
                    }
                }
            }else if (v.getId() == R.id.textDate) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // Parsed in the device's time zone, so it must match the zone the date was
                    // written in.
                    DateTime callDate = new DateTime(dateFormat.parse(text));
                    DateTime now = DateTime.now();
                    Period period = new Period(callDate, now, PeriodType.dayTime());
                    String elapsed;
                    // Counted in days and smaller units, never weeks or months. Only the two
                    // largest units are shown, and zero units are dropped. For example, 1 day 3
                    // hours prints "1 d 3 h ", and 2 hours 0 minutes prints "2 h ".
                    if (period.getDays() > 0) {
                        PeriodFormatter formatter = new PeriodFormatterBuilder()
                                .appendDays()
                                .appendSuffix(" d ")
                                .appendHours()
                                .appendSuffix(" h ")
                                .printZeroNever()
                                .toFormatter();
                        elapsed = formatter.print(period);
                    } else if(period.getHours() > 0) {
                        PeriodFormatter formatter = new PeriodFormatterBuilder()
                                .appendHours()
                                .appendSuffix(" h ")
                                .appendMinutes()
                                .appendSuffix(" m ")
                                .printZeroNever()
                                .toFormatter();
                        elapsed = formatter.print(period);
                    }else if(period.getMinutes() > 0){
                        PeriodFormatter formatter = new PeriodFormatterBuilder()
                                .appendMinutes()
                                .appendSuffix(" m ")
                                .appendSeconds()
                                .appendSuffix(" s ")
                                .printZeroNever()
                                .toFormatter();
                        elapsed = formatter.print(period);
                    }else {
                        PeriodFormatter formatter = new PeriodFormatterBuilder()
                                .appendSeconds()
                                .appendSuffix(" s ")
                                .printZeroNever()
                                .toFormatter();
                        elapsed = formatter.print(period);
                    }
                    // Example: a call 90 seconds ago falls into the minutes branch and shows "1 m
                    // 30 s " followed by a space and the ago string.
                    v.setText(elapsed + " " + getString(R.string.ago_str));
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparseable date is shown as stored.
                    v.setText(text);
                }

            }else if (v.getId() == R.id.textTimeElapsed) {
                // A stored duration of 0 hides the text but keeps its space in the row.
                if(text.equals("0")){
                    v.setVisibility(View.INVISIBLE);
                }else {
                    // Seconds become milliseconds. Example: 125 is under 3600, so it formats as
                    // mm:ss to 02:05; 3725 formats as HH:mm:ss to 01:02:05.
                    Date currT = new Date(Integer.parseInt(text) * 1000);
                    String format_time_str;
                    if(Integer.parseInt(text)>=3600){
                        format_time_str = "HH:mm:ss";
                    } else {
                        format_time_str = "mm:ss";
                    }
                    DateFormat date = new SimpleDateFormat(format_time_str);// format time 24 hours
                    // the value is a duration, so no local offset may be added
                    date.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String localTime = date.format(currT);

                    v.setText(localTime);
                    // Shown again because list rows are reused, and a row hidden earlier for a 0
                    // duration would otherwise stay hidden.
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
        public void setViewImage(ImageView v, String value) {
            super.setViewImage(v, value);
            if (v.getId() == R.id.img_face) {
                Log.d("tag_adapter","value"+ value);
                // Each non-matching entry sets the default icon and the loop goes on. A photo
                // appears only when a matching entry has a uri containing "photo", which returns
                // at once; every other case ends on the default icon. An empty address book leaves
                // whatever the base class set.
                for(int i=0;i<appfr.AddressBook.size();i++) {
                    if(value.equals(appfr.AddressBook.get(i).phones)) {
                        Log.d("tag_adapter", "phones " + appfr.AddressBook.get(i).phones);
                        Log.d("tag_adapter", "   uri " + appfr.AddressBook.get(i).uri_str);
                        if (appfr.AddressBook.get(i).uri_str != null) {
                            if (appfr.AddressBook.get(i).uri_str.contains("photo")) {
                                Log.d("tag_adapter","1 uri.parse "+Uri.parse(appfr.AddressBook.get(i).uri_str));
                                Log.d("tag_adapter", "2 uri.name " +Uri.parse(appfr.AddressBook.get(i).name));
                                Log.d("tag_adapter", "3 uri.phones " + Uri.parse(appfr.AddressBook.get(i).phones));
                                v.setImageURI(Uri.parse(appfr.AddressBook.get(i).uri_str));
                                Log.d("tag_adapter", "v ="+ v.toString());
                                return;
                            } else {
                                v.setImageResource(R.drawable.default_user_icon_80px);
                            }
                        } else {
                            v.setImageResource(R.drawable.default_user_icon_80px);
                        }
                    }else{
                            v.setImageResource(R.drawable.default_user_icon_80px);
                    }
                }
            }else  if (v.getId() == R.id.imgState) {
                // value is isMine, and column 3 of the cursor, which the base class has moved to
                // the row being bound, is timeElapsed. isMine "1" picks the outgoing icons, any
                // other value the incoming ones, and a duration of "0" picks the deny variant; for
                // example isMine 1 with 0 seconds shows outcome_deny.
                if(value.equals("1")){
                    if(getCursor().getString(3).equals("0")){
                        v.setImageResource(R.drawable.outcome_deny);
                    }else {
                        v.setImageResource(R.drawable.outcome);
                    }
                }else {
                    if(getCursor().getString(3).equals("0")){
                        v.setImageResource(R.drawable.income_deny);
                    }else {
                        v.setImageResource(R.drawable.income);
                    }
                }
            }
        }
    }

    /**
     * Opens the system screen for a new contact with the number prefilled.
     */
    public void AddContactStart(String phone) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled and has only an OK button, so it closes only through OK,
     * which also opens the contact insert screen.
     */
    public void dialogAddContact(final String phone){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_name));
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_add_user_or_invite));

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AddContactStart(phone);
                dialog.cancel();
            }
        });
        ad.show();

    }

}
