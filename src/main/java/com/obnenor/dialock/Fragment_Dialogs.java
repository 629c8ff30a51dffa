/*
 * Lists the stored conversations and launches chats and calls from them. A cursor loader reads the
 * conversations table into a SimpleCursorAdapter subclass, which replaces numbers with
 * address-book names and photos, shortens and colours the last message, and shows a server and
 * online marker. A tap opens the chat when the number is on the server list; a long press opens a
 * popup whose choices run through CallClick, which picks a direct invite, a relay proxy or a push
 * from the contact's online status. Most call state lives on the application object appfr, and the
 * list is reloaded by update(), which runs after CallClick's actions and whenever the app's
 * message broadcast arrives.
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
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amplitude.api.Amplitude;
import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.deejdev.database.sqlitecursorloader.support.SQLiteCursorLoader;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the loader callbacks itself, so the single loader with id 2 is created, delivered and
 * reset through this fragment.
 */
public class Fragment_Dialogs extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Application object, cast in onCreateView; it holds the flags, contact lists, current
     * connection target and call timing that this fragment reads and writes, so every handler
     * below depends on onCreateView having run first.
     */
    MySuperApp  appfr;

    /**
     * Filled by ButterKnife.inject in onCreateView through the generated injector; both fields
     * stay null until then.
     */
    @InjectView(R.id.listViewDialogs) ListView listViewDialogs;
    @InjectView(R.id.empty) TextView   emptyElem;

    /**
     * Created and registered in onViewCreated and unregistered in onDestroyView; its only effect
     * is a call to update().
     */
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Starts with no cursor; rows appear once onLoadFinished swaps in the loader's result.
     */
    MySimpleCursorAdapter mCursorAdapter;

/**
 * Paired index by index with TO_IDS: phoneNumber feeds the face image, the name text and the state
 * image, so one number drives three views, while lastMessageText and lastMessageDate feed the
 * message and time texts. Both arrays must keep the same length and order.
 */
private static final String[]  FROM_COLUMNS = { "phoneNumber", "phoneNumber","lastMessageText","lastMessageDate", "phoneNumber",
};
    private static final int[]     TO_IDS       = { R.id.img_face, R.id.textName, R.id.textLastMess,R.id.textTimeDate, R.id.imgState};

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.layout_dialogs, container, false);
        // Must come before any use of listViewDialogs or emptyElem, which are null until this
        // call.
        ButterKnife.inject(this, view);
        appfr = (MySuperApp)getActivity().getApplicationContext();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Id 2 must match the id update() looks up; initLoader reuses an existing loader with this
        // id rather than creating a new one.
        getLoaderManager().initLoader(2, null, this);
        // Created with a null cursor and flags 0, so the adapter registers no content observer of
        // its own; reloading is left to the loader and update().
        mCursorAdapter = new MySimpleCursorAdapter(getActivity(), R.layout.item_list_dialogs,null, FROM_COLUMNS,TO_IDS, 0);
        listViewDialogs.setAdapter(mCursorAdapter);
        Log.d("TAG_loader", "adapter");
        listViewDialogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appfr.ClearNotify(GcmIntentService.NOTIFICATION_ID);
                // The list is backed by the adapter's cursor, so row position equals cursor
                // position; column 1 is phoneNumber in the loader's projection (_id, phoneNumber,
                // lastMessageText, lastMessageDate, isRead).
                mCursorAdapter.getCursor().moveToPosition(position);
                Log.d("TAGItem","clickPhone = "+mCursorAdapter.getCursor().getString(1));
                // The stored number is passed through appfr.MakeValidNumber, and every later
                // lookup and the chat screen use that result rather than the stored form.
                final String clickPhone = appfr.MakeValidNumber(mCursorAdapter.getCursor().getString(1));
                // Refreshes the shared connection target for this number even though the tap only
                // branches on the server list, so later code reading appfr.connectionSub sees this
                // contact.
                appfr.connectionSub = appfr.findInListOnlineVoid(clickPhone);
                // Numbers on the server list open the chat; any other number gets the add-contact
                // prompt instead.
                if (appfr.findInListFromServer(clickPhone)) {
                    Log.d("tagitem", "--------->  activity start");
                    startDialogAct(clickPhone);
                } else {
                    dialogAddContact(clickPhone);
                    Log.d("tagitem", "no contact on server");
                }
            }
        });

        // Returning true consumes the long press, so the item click handler does not also run for
        // the same gesture.
        listViewDialogs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                appfr.ClearNotify(GcmIntentService.NOTIFICATION_ID);
                mCursorAdapter.getCursor().moveToPosition(position);
                Log.d("TAGItem","clickPhone = "+mCursorAdapter.getCursor().getString(1));
                final String clickPhone = appfr.MakeValidNumber(mCursorAdapter.getCursor().getString(1));

                // id is the row's _id from the conversations cursor; CallClick uses it to delete
                // that single conversation.
                popupMenuInvite(view, clickPhone,id);
                return true;
            }
        });

        // The ListView shows this text instead of the list while the adapter has no rows,
        // including before the first load finishes.
        listViewDialogs.setEmptyView(emptyElem);


        //регистрируем ресивер
        IntentFilter intentFilter  = new IntentFilter("android.intent.action.myBroadcast_RecMessage");
        // Listens for the same action string that startDialogAct broadcasts, so opening a chat
        // from this list also reloads it through update().
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is only logged; any broadcast with this action triggers a reload
                // whatever it carries.
                String msg_for_me = intent.getStringExtra("some_msg");
                Log.d("TAG_comm_dialog_fra","recive in fragment"+msg_for_me);
                update();
            }
        };
        // Registered on the activity here and unregistered in onDestroyView. Both must stay
        // paired, or the receiver outlives the fragment's view.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

    }

    /**
     * Asks the user to confirm a server-routed call; reached from CallClick when a direct call was
     * requested but the contact's status is 2. OK re-enters CallClick with the plain call item,
     * and by then CallClick has already cleared directCallNow, so the status-2 branch takes the
     * proxy route.
     */
    public void callServer( final String clickPhone, final long id)
    {
        //DIALOG QUESTION----------------------------------------------
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back or an outside touch cannot dismiss it; only OK or the cancel
        // button close it.
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_name));  // заголовок
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_only_direct_Call) + ".\n"
                + getString(R.string.alert_try_unsafe));
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                CallClick(R.id.action_item_call, clickPhone, id);

            }
        })

                .setNegativeButton(getString(R.string.item_cancel),    new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; the caller has already cleared the direct
                    // flag.
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        ad.show();

    }
    /**
     * Same confirmation flow for messages: reached from CallClick when a direct message was
     * requested for a status-2 or status-3 contact, and OK re-enters CallClick with the plain
     * write-message item, which opens the chat only if the number is on the server list.
     */
    public void messServer( final String clickPhone, final long id)
    {
        //DIALOG QUESTION----------------------------------------------
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_name));  // заголовок
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_only_direct_Mess) + ".\n"
                + getString(R.string.alert_try_unsafe));
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                CallClick(R.id.action_item_writeMsg, clickPhone, id);

            }
        })

                .setNegativeButton(getString(R.string.item_cancel),    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        ad.show();

    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the long-press menu from R.menu.actions, leaving visible only the online, direct and
     * delete-conversation groups; every choice is handed to CallClick with the row's number and
     * _id.
     */
    private void popupMenuInvite(View v, final String clickPhone, final long id) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());
        popup.getMenu().setGroupVisible(R.id.group_online, true);
        popup.getMenu().setGroupVisible(R.id.group_favoritesTo, false);
        popup.getMenu().setGroupVisible(R.id.group_favoritesFrom, false);
        popup.getMenu().setGroupVisible(R.id.group_delHist, false);
        popup.getMenu().setGroupVisible(R.id.group_delHist, false);
        popup.getMenu().setGroupVisible(R.id.group_delDialogs, true);
        popup.getMenu().setGroupVisible(R.id.group_inviteToDialog, false);
        popup.getMenu().setGroupVisible(R.id.group_online_direct, true);

        // Server-routed items stay visible but disabled when fFlags.notUseServer is set; the
        // direct group stays enabled.
        popup.getMenu().setGroupEnabled(R.id.group_online, !appfr.fFlags.notUseServer);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                CallClick(item.getItemId(), clickPhone, id);
                // Returning false only reports the item as unhandled; CallClick has already acted
                // on it.
                return false;
            }
        });

        popup.show();
    }

    /**
     * Dispatches one menu item for one contact. Call items look the contact up in appfr's online
     * list and branch on statusOnline: 0 and 1 send a direct invite, 2 goes through a relay proxy
     * or a confirmation when only direct was requested, and 3 sends a push. Message items open the
     * chat or ask for confirmation, and the delete items remove conversations. Every path except
     * the direct-message early returns ends in update(), and those returns call update()
     * themselves.
     */
    private void CallClick(int itemID, final String clickPhone, long id) {
        int status;
        switch (itemID) {
            // No break: the direct variant only raises directCallNow and then falls through into
            // the ordinary call handling, where the flag changes only the status-2 branch.
            case R.id.action_item_call_direct:
                appfr.fFlags.directCallNow = true;
            case R.id.action_item_call:

                Log.d("tagitem","clic action 1"+clickPhone);
                // Re-reads the contact from the online list on each call, so the branch below uses
                // the current status, not the one from when the row was pressed.
                appfr.connectionSub = appfr.findInListOnlineVoid(clickPhone);


                // indexFind of -1 means the number is not in the online list; that case prompts to
                // add the contact instead of calling.
                if(appfr.connectionSub.indexFind!=-1){
                    status=appfr.connectionSub.statusOnline;
                    Log.d("tag_proxy","statusOnline = "+status);
                    Log.d("push","statusOnline = "+status);
                    // Analytics payload for the direct branches; a JSONException from put is
                    // swallowed, so the event is still logged with whatever keys were added before
                    // it.
                    JSONObject eventProperties = new JSONObject();
                    //---------------проверка статуса---------------------------
                    switch(status){
                        // Status 0 and 1 run the same steps: set appfr.state to 1, call
                        // appfr.SubscribeActFromItem, send the call_invite command to the
                        // contact's valid_ip and valid_port, log the event, then reset call
                        // timing. A status outside 0 to 3 matches no case and nothing is sent.
                        case 0: {
                            // try call direct using global
                            appfr.state=1;
                            appfr.SubscribeActFromItem("++");
                            appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command", appfr.connectionSub.phone);
                            try {
                                eventProperties.put("self_phone", appfr.selfInfo.phone);
                                eventProperties.put("self_gl_ip", appfr.selfInfo.global_ip);
                                eventProperties.put("self_gl_port", appfr.selfInfo.global_port);
                                eventProperties.put("self_lc_ip", appfr.selfInfo.local_ip);
                                eventProperties.put("self_lc_port", appfr.selfInfo.local_port);
                                eventProperties.put("self_is_open", appfr.selfInfo.is_open);
                                eventProperties.put("him_phone", appfr.connectionSub.phone);
                                eventProperties.put("sent_to_ip", appfr.connectionSub.valid_ip);
                                eventProperties.put("sent_to_port", appfr.connectionSub.valid_port);
                                eventProperties.put("push_to_online", true);
                                // In these branches status is 0 or 1, so him_is_open is logged as
                                // true; only a status of 2 makes it false.
                                eventProperties.put("him_is_open", appfr.connectionSub.statusOnline != 2);
                            } catch (JSONException ignored) {
                            }
                            Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);

                            //---------для расчета времени связи---------
                            appfr.isMine=1;
                            // Together with isMine set to 1 on the line above, this zeroes the
                            // duration counters so the new outgoing call starts from a clean
                            // state.
                            appfr.periodCall=0;
                            appfr.startTimeCall=0;
                            appfr.stopTimeCall=0;
                            Calendar cal = Calendar.getInstance();
                            Date currentLocalTime = cal.getTime();
                            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // dateCall holds the local start time as yyyy-MM-dd HH:mm:ss; each
                            // field is zero-padded, so a four-digit year gives a 19-character
                            // string.
                            appfr.dateCall = date.format(currentLocalTime);
                            appfr.PlaySound_start(true,R.raw.toot);
                            break;
                        }
                        // Identical to status 0, including the same analytics event and timing
                        // reset.
                        case 1: {
                            // try connect direct
                            appfr.state=1;
                            appfr.SubscribeActFromItem("++");
                            appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command", appfr.connectionSub.phone);
                            try {
                                eventProperties.put("self_phone", appfr.selfInfo.phone);
                                eventProperties.put("self_gl_ip", appfr.selfInfo.global_ip);
                                eventProperties.put("self_gl_port", appfr.selfInfo.global_port);
                                eventProperties.put("self_lc_ip", appfr.selfInfo.local_ip);
                                eventProperties.put("self_lc_port", appfr.selfInfo.local_port);
                                eventProperties.put("self_is_open", appfr.selfInfo.is_open);
                                eventProperties.put("him_phone", appfr.connectionSub.phone);
                                eventProperties.put("sent_to_ip", appfr.connectionSub.valid_ip);
                                eventProperties.put("sent_to_port", appfr.connectionSub.valid_port);
                                eventProperties.put("push_to_online", true);
                                eventProperties.put("him_is_open", appfr.connectionSub.statusOnline != 2);
                            } catch (JSONException ignored) {
                            }
                            Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);

                            //---------для расчета времени связи---------
                            appfr.isMine=1;
                            appfr.periodCall=0;
                            appfr.startTimeCall=0;
                            appfr.stopTimeCall=0;
                            Calendar cal = Calendar.getInstance();
                            Date currentLocalTime = cal.getTime();
                            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            appfr.dateCall = date.format(currentLocalTime);
                            appfr.PlaySound_start(true,R.raw.toot);
                            break;
                        }
                        // Status 2: unless a direct-only call was requested, the call goes through
                        // a relay proxy; otherwise the user is asked to confirm a server call.
                        case 2:
                            //use Proxy
                            Log.d("useServer","appfr.fFlags.directCallNow = "+ appfr.fFlags.directCallNow + "appfr.fFlags.notUseServer="+appfr.fFlags.notUseServer);
                            if(!appfr.fFlags.directCallNow)
                            {
                                Log.d("useServer","expelProxy");
                                appfr.state=1;
                                appfr.SubscribeActFromItem("++");
                                // The proxy request carries the contact's current address as its
                                // target and this device's global address as its source.
                                appfr.clientProxy.target_address = appfr.connectionSub.valid_ip;
                                appfr.clientProxy.target_port = appfr.connectionSub.valid_port;
                                appfr.clientProxy.address = appfr.selfInfo.global_ip;
                                appfr.clientProxy.port = appfr.selfInfo.global_port;

                                Log.d("tag_proxy", appfr.clientProxy.toString());
                                // Asynchronous: state and the subscribe screen are set before the
                                // proxy answers. On failure the call is closed.
                                appfr.service.summonProxy(appfr.clientProxy, new Callback<JsonElemSummonResponse>() {
                                    @Override
                                    public void success(JsonElemSummonResponse jsonElemSummResp, Response response) {
                                        // Runs when the proxy answers, after appfr.state and the
                                        // subscribe step already happened; it reads
                                        // appfr.connectionSub at that moment, not when the request
                                        // was made.
                                        appfr.fFlags.proxyStarted = true;
                                        Log.d("tag_proxy", "Client proxi up sucses valid_adr=" + MySuperApp.setting("relay_ip") + ":" + jsonElemSummResp.port);

                                        // The contact's address is replaced with the relay host
                                        // from settings and the port the proxy returned, so the
                                        // invite and the logged sent_to_ip and sent_to_port both
                                        // point at the relay.
                                        appfr.connectionSub.valid_ip = MySuperApp.setting("relay_ip");
                                        appfr.connectionSub.valid_port = jsonElemSummResp.port;

                                        appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command", appfr.connectionSub.phone);
                                        Log.d("tag_proxy", " send mess");
                                        JSONObject eventProperties = new JSONObject();
                                        try {
                                            eventProperties.put("self_phone", appfr.selfInfo.phone);
                                            eventProperties.put("self_gl_ip", appfr.selfInfo.global_ip);
                                            eventProperties.put("self_gl_port", appfr.selfInfo.global_port);
                                            eventProperties.put("self_lc_ip", appfr.selfInfo.local_ip);
                                            eventProperties.put("self_lc_port", appfr.selfInfo.local_port);
                                            eventProperties.put("self_is_open", appfr.selfInfo.is_open);
                                            eventProperties.put("him_phone", appfr.connectionSub.phone);
                                            eventProperties.put("sent_to_ip", appfr.connectionSub.valid_ip);
                                            eventProperties.put("sent_to_port", appfr.connectionSub.valid_port);
                                            eventProperties.put("push_to_online", true);
                                            // Here statusOnline is 2 unless connectionSub changed
                                            // while the request was pending, so him_is_open is
                                            // logged false.
                                            eventProperties.put("him_is_open", appfr.connectionSub.statusOnline != 2);
                                        } catch (JSONException ignored) {
                                        }
                                        Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);

                                        //---------для расчета времени связи---------
                                        appfr.isMine=1;
                                        appfr.periodCall=0;
                                        appfr.startTimeCall=0;
                                        appfr.stopTimeCall=0;
                                        Calendar cal = Calendar.getInstance();
                                        Date currentLocalTime = cal.getTime();
                                        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        appfr.dateCall = date.format(currentLocalTime);
                                        appfr.PlaySound_start(true,R.raw.toot);
                                    }

                                    @Override
                                    public void failure(RetrofitError retrofitError) {
                                        // No invite is sent on this path; appfr.callNotPlaced
                                        // receives the Retrofit error.
                                        appfr.callNotPlaced(retrofitError);
                                    }
                                });
                                break;
                            }
                            else
                            {
                                // Direct-only was requested, so the proxy is skipped and the user
                                // is asked instead; show() returns at once, so the flag is cleared
                                // before OK is pressed and the re-entered CallClick takes the
                                // proxy branch.
                                Log.d("directNow","only server call possible");
                                callServer(clickPhone,id);
                                appfr.fFlags.directCallNow=false;
                                break;
                            }

                        // Status 3: a push is requested through the server instead of an invite;
                        // state and the subscribe step are set at once, while the timing fields
                        // are reset only if the push request succeeds.
                        case 3:
                            // send to push
                            appfr.state=1;
                            appfr.SubscribeActFromItem("++");
                            // Constructor order here is the contact's phone, then this device's
                            // phone, then the push kind.
                            PushCallTo pushCallTo = new PushCallTo(appfr.connectionSub.phone, appfr.selfInfo.phone,"NEW_CALL_PUSH");
                            appfr.service.sendPush(pushCallTo, new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement json, Response response) {
                                    Log.d("pushcall", "777");
                                    Log.d("pushcall", "json = " + json);
                                    // Records that this outgoing call now waits on the offline
                                    // contact, with waitPhone holding that contact's number.
                                    appfr.fFlags.waitFromOffline = true;
                                    appfr.waitPhone = appfr.connectionSub.phone;
                                    Log.d("pushcall", "waitFromOffline = " + appfr.fFlags.waitFromOffline);
                                    Log.d("pushcall", "waitPhone = " + appfr.waitPhone);

                                    //---------для расчета времени связи---------
                                    appfr.isMine=1;
                                    appfr.periodCall=0;
                                    appfr.startTimeCall=0;
                                    appfr.stopTimeCall=0;
                                    Calendar cal = Calendar.getInstance();
                                    Date currentLocalTime = cal.getTime();
                                    SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    appfr.dateCall = date.format(currentLocalTime);
                                    appfr.PlaySound_start(true,R.raw.toot);
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {

                                    // A failed push is reported through appfr.callNotPlaced, and
                                    // the waiting flag and timing fields stay unchanged.
                                    Log.d("pushcall", "666");
                                    appfr.callNotPlaced(retrofitError);
                                }
                            });
                            break;
                    }
                }
                else
                {   //no contact in list
                    dialogAddContact(clickPhone);
                    Log.d("tagitem", "no contact on server");
                }
                // Cleared after every call attempt, found or not, so a direct-only choice never
                // carries into the next CallClick.
                appfr.fFlags.directCallNow = false;
                break;

            // Direct message: statuses 0 and 1 open the chat at once; 2 and 3 ask for confirmation
            // of a server-routed message. Both known-status paths call update() and return,
            // skipping the final update().
            case R.id.action_item_writeMsg_direct:
                appfr.fFlags.directMessNow = true;
                ValidSub validSub = appfr.findInListOnlineVoid(clickPhone);

                if(validSub.indexFind!=-1)
                {
                    status = validSub.statusOnline;
                    //---------------проверка статуса---------------------------
                    switch (status) {
                        case 0:
                        case 1:
                            Log.d("tagitem", "--------->  activity start");
                            startDialogAct(clickPhone);
                            update();
                            return;

                        // No break: status 2 falls into the status 3 handling, so both reach
                        // messServer.
                        case 2:
                            // use Proxy
                        case 3:
                            // send to push
                            messServer(clickPhone,id);
                            // Cleared right after the dialog is shown, since show() returns
                            // immediately; the OK handler re-enters with the plain write-message
                            // item, which does not read this flag.
                            appfr.fFlags.directMessNow = false;

                            update();

                            return;
                    }
                }
                else
                {   //no contact in list
                    // Not in the online list: prompt to add the contact, show the number in a
                    // toast, and clear the direct flag.
                    dialogAddContact(clickPhone);
                    Toast.makeText(getActivity(), "not in server phone=" + clickPhone + " ", Toast.LENGTH_SHORT).show();
                    Log.d("tagitem", "no contact on server");
                    appfr.fFlags.directMessNow = false;
                }

                break;

            // Plain message: opens the chat only for numbers on the server list, without looking
            // at online status.
            case R.id.action_item_writeMsg:
                if (appfr.findInListFromServer(clickPhone)) {

                    Log.d("tagitem", "--------->  activity start");
                    startDialogAct(clickPhone);

                } else {
                    dialogAddContact(clickPhone);
                    Toast.makeText(getActivity(), "not in server phone=" + clickPhone + " ", Toast.LENGTH_SHORT).show();
                    Log.d("tagitem", "no contact on server");
                }
                break;

            // Deletes the single conversation whose _id came from the long-pressed row.
            case R.id.action_item_fromConversations:

                    appfr.dbControl.delRec_conversations(id);

                break;

            // Removes every conversation, whichever row was pressed.
            case R.id.action_item_fromConversationsAll:
                appfr.dbControl.delAll_conversations();
                break;
        }
        // Reloads the list after any action above, so deletions and read-state changes show at
        // once.
        update();
    }

    /**
     * Reattaches the same adapter, tells loader 2 its content changed and notifies the adapter;
     * the new rows arrive later through onLoadFinished.
     */
    private void update() {
        listViewDialogs.setAdapter(mCursorAdapter);
        // A started loader reloads at once; a stopped one only remembers the change and reloads
        // when it starts again.
        getLoaderManager().getLoader(2).onContentChanged();
        if(mCursorAdapter!=null) mCursorAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the chat screen for the number, updates that number's message records through
     * dbControl, then broadcasts the list's refresh action so this fragment's receiver reloads it.
     */
    private void startDialogAct(String clickPhone) {
        Intent intent = new Intent(getActivity(), ActivityDialog.class);
        intent.putExtra("message_chatPhone", clickPhone);
        startActivity(intent);
        appfr.dbControl.updateRec_messages(clickPhone, 1, 0);

        Intent broadcastIntent = new Intent("android.intent.action.myBroadcast_RecMessage").putExtra("some_msg", "update to isread");
        getActivity().sendBroadcast(broadcastIntent);
    }

    /**
     * Starts ActivitySubscribe with the given address and port as the extras message_ip and
     * message_port.
     */
    private void SubscribeActFromItem(String v_IP,String v_port){
        Intent intent = new Intent(getActivity(), ActivitySubscribe.class);
        intent.putExtra("message_ip", v_IP);
        intent.putExtra("message_port", v_port);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader( final int id,final Bundle args) {


        // Queries the whole conversations table with no filter or ordering; the column order of
        // this projection is what getString(1) and getString(4) elsewhere rely on, and _id is
        // needed by the cursor adapter. The id and args parameters are not used.
        SQLiteCursorLoader cursorLoader = new SQLiteCursorLoader(getActivity(),OpenHelper.instance(),false,"conversations",
                new String[] { "_id","phoneNumber","lastMessageText","lastMessageDate",
                         "isRead"},null, null, null, null, null, null);
        Log.d("TAG_loader", "loader");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        Log.d("TAG_loader", "finished");

        // swapCursor returns the old cursor without closing it; the loader owns and closes its
        // cursors.
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor, so the list never
        // reads a closed cursor.
        mCursorAdapter.swapCursor(null);


    }

    /**
     * Opens the system contact-insert screen with the number pre-filled; FLAG_ACTIVITY_NEW_TASK
     * starts it in a new task.
     */
    public  void AddContactStart(String phone){


        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The prompt cannot be dismissed by back or an outside touch and has only an OK button, so
     * closing it always opens the add-contact screen.
     */
    public  void dialogAddContact(final String phone) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_name));  // заголовок
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_add_user_or_invite));
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AddContactStart(phone);
                dialog.cancel();
            }
        });
        ad.show();
    }

    /**
     * Lets SimpleCursorAdapter bind each view first, then overwrites names, message text, colours
     * and images from appfr's address book and server lists; views not handled here, such as the
     * date text, keep the default binding.
     */
    private class MySimpleCursorAdapter extends SimpleCursorAdapter {

        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void setViewText(TextView v, String text) {
            super.setViewText(v, text);

            // For the name view the bound text is the phone number; it is compared exactly with
            // each address-book entry's phones, and the name of the last match wins. With no match
            // the number itself stays visible.
            if(v.getId()==R.id.textName)
            {
                for(int i=0;i< appfr.AddressBook.size();i++)
                {
                    if(text.equals(appfr.AddressBook.get(i).phones))
                    {
                        v.setText(appfr.AddressBook.get(i).name);
                    }
                }

            }
            else if(v.getId()==R.id.textLastMess)
            {
                // Decoded text longer than 17 characters is cut to its first 17 plus "...", so 25
                // characters become 20; 17 or fewer are shown whole.
                int leng=17;
                String decodeStr = appfr.DecodeString(text);
                if(decodeStr.length()>leng)

                    v.setText(decodeStr.substring(0, leng)+"...");

                else v.setText(decodeStr);

                // Column 4 is isRead from the loader projection; "1" colours the preview black,
                // any other value dark red.
                if(getCursor().getString(4).equals("1"))
                {
                    Log.d("tag_base","text = "+text+getCursor().getString(4));
                    v.setTextColor(getResources().getColor(android.R.color.black));
                }
                else
                {
                    Log.d("tag_base","text = "+text+getCursor().getString(4));
                    v.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                }
            }

        }

        @Override
        public void setViewImage(ImageView v, String value) {
            // super tries the value as a drawable id and otherwise as a URI, so the lines below
            // overwrite whatever it set.
            super.setViewImage(v, value);

            // The loop sets the default icon for each non-matching entry and for a match without a
            // photo URI; only a matching entry whose uri_str contains "photo" shows that picture
            // and returns early. With an empty address book the image stays as super set it.
            if(v.getId()== R.id.img_face)
            {
                Log.d("tag_adapter","value"+value);

                for(int i=0;i< appfr.AddressBook.size();i++)
                {
                    if(value.equals(appfr.AddressBook.get(i).phones))
                        {
                            Log.d("tag_adapter","phones "+appfr.AddressBook.get(i).phones);
                            Log.d("tag_adapter","   uri "+appfr.AddressBook.get(i).uri_str);
                            if(appfr.AddressBook.get(i).uri_str!=null && appfr.AddressBook.get(i).uri_str.contains("photo")) {
                                Log.d("tag_adapter", "uri.parse "+Uri.parse(appfr.AddressBook.get(i).uri_str));
                                v.setImageURI(Uri.parse(appfr.AddressBook.get(i).uri_str));
                                Log.d("tag_adapter", "v =" + v.toString());
                                return;
                            }
                            else
                            {
                               v.setImageResource(R.drawable.default_user_icon_80px);
                            }
                        }
                    else
                        {
                            v.setImageResource(R.drawable.default_user_icon_80px);
                        }
                }

            }
            else
            if(v.getId()==R.id.imgState)
            {
                // Hidden as INVISIBLE, so its space is kept, for numbers not on the server list;
                // listed numbers show the active icon when findInListOnline is true and the
                // inactive one otherwise.
                if(appfr.findInListFromServer(value))
                {
                    v.setVisibility(View.VISIBLE);
                    if(appfr.findInListOnline(value)){
                        v.setImageResource(R.drawable.circle_active_icon);
                    }
                    else
                    {
                        v.setImageResource(R.drawable.circle_unactive_icon);
                    }
                }
                else
                {
                    v.setVisibility(View.INVISIBLE);
                }

            }

        }
    }

}
