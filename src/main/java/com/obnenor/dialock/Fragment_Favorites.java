/*
 * Shows the phone numbers stored in the favorites table as a list and lets the user call, message
 * or remove each one. A SQLiteCursorLoader with id 0 reads the _id and phoneNumber columns, and
 * onLoadFinished hands that cursor to MySimpleCursorAdapter. The adapter binds the one number
 * column to a photo, a name, a number and a status icon, taking names and photos from the
 * application's AddressBook and status from its server lists. A tap opens a popup menu, and the
 * chosen item goes to CallClick, which reads and writes shared call state on the MySuperApp
 * object. The list reloads through update(), which a broadcast receiver and a self-reposting timer
 * both call; both are set up in onViewCreated and torn down in onDestroyView.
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
import android.os.Handler;
import android.os.Looper;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.deejdev.database.sqlitecursorloader.support.SQLiteCursorLoader;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Fragment_Favorites extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Application object, set in onCreateView before any listener or callback can use it; it holds
     * the call flags, the current connection target, the database access and the address book that
     * this fragment reads and writes.
     */
    MySuperApp appfr;

    /**
     * Kept as a field because the same instance registered in onViewCreated must be passed to
     * unregisterReceiver in onDestroyView.
     */
    BroadcastReceiver mBroadcastReceiver;

    /**
     * Bound to the main looper, so the periodic reload and the loader call in update() run on the
     * UI thread.
     */
    Handler handlerUpdater = new Handler(Looper.getMainLooper());

    /**
     * Created with a null cursor; it only gets rows when the loader callbacks swap one in.
     */
    MySimpleCursorAdapter mCursorAdapter;

    /**
     * Filled by ButterKnife.inject in onCreateView and cleared by the injector's reset.
     */
    @InjectView(R.id.listViewFavorites)
    ListView listViewFavorites;

    @InjectView(R.id.empty)
    TextView emptyElem;

    /**
     * Every entry names phoneNumber, so each of the four row views receives the raw number. The
     * adapter's overrides then turn that number into a photo, a name or a status icon.
     */
    private static final String[] FROM_COLUMNS = {
            "phoneNumber", //фото
            "phoneNumber", //имя
            "phoneNumber", //телефон
            "phoneNumber"}; //состояние

    /**
     * Pairs by position with FROM_COLUMNS. img_face and imgState are image views, so
     * SimpleCursorAdapter routes them to setViewImage; textName and textPhoneNumber go to
     * setViewText.
     */
    private static final int[] TO_IDS = {
            R.id.img_face,
            R.id.textName,
            R.id.textPhoneNumber,
            R.id.imgState};

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view
     * itself. The injection happens here so both view fields are set before onViewCreated uses
     * them.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Можно использовать xml-разметку.
        View view = inflater.inflate(R.layout.layout_favorites, container, false);
        ButterKnife.inject(this, view);
        // Assumes the application class is MySuperApp; any other application class makes this cast
        // throw.
        appfr = (MySuperApp) getActivity().getApplicationContext();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Wires the list in this order: start loader 0, attach the adapter, set click handling and the
     * empty view, then start the two reload triggers.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Id 0 must match the id update() looks up with getLoader(0).
        getLoaderManager().initLoader(0, null, this);

        mCursorAdapter = new MySimpleCursorAdapter(getActivity(),
                R.layout.item_list_contacts, null,
                FROM_COLUMNS, TO_IDS,
                0);

        listViewFavorites.setAdapter(mCursorAdapter);
        Log.d("TAG_loader", "adapter");
        // -------------     short  click
        listViewFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Column 1 is phoneNumber because the loader's projection is {_id, phoneNumber}.
                // The number is passed through MakeValidNumber before any lookup or menu action
                // uses it.
                String clickPhone = appfr.MakeValidNumber(((Cursor) mCursorAdapter.getItem(position)).getString(1));
                popupMenuInvite(view, clickPhone);
            }
        });

        // The empty text shows whenever the adapter has no rows, including before the first cursor
        // arrives.
        listViewFavorites.setEmptyView(emptyElem);

        // Only broadcasts with exactly this action string reach the receiver.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.myBroadcast_FavUpdate");
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is only logged; any broadcast with this action triggers a reload
                // whatever it carries.
                String msg_for_me = intent.getStringExtra("some_msg");
                Log.d("TAG_comm", "recive in fragment favorite" + msg_for_me);

                update();
            }
        };
        // Registered on the hosting activity, so it stays active until the matching unregister in
        // onDestroyView.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        // Reloads every 5000 ms independently of broadcasts; the runnable reposts itself after
        // each run until onDestroyView removes it.
        handlerUpdater.postDelayed(new Runnable() {
            public void run() {
                update();
                handlerUpdater.postDelayed(this, 5000);
            }
        }, 5000);

    }

    /**
     * Undoes both reload triggers started in onViewCreated.
     */
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mBroadcastReceiver);
        // A null token removes every pending post on this handler, including the self-reposting
        // reload, so no timer tick outlives the view.
        handlerUpdater.removeCallbacksAndMessages(null);
    }

    /**
     * onContentChanged makes the started loader re-query the favorites table, and the new cursor
     * comes back through onLoadFinished. The activity check keeps a broadcast or timer tick that
     * arrives while detached from touching the loader manager. The method relies on loader 0
     * having been created by initLoader.
     */
    private void update() {
        if (getActivity() != null) {
            if (getLoaderManager() != null) {
                getLoaderManager().getLoader(0).onContentChanged();
            }
        }
    }

    /**
     * Builds the actions menu for one tapped row and sends the picked item, together with the
     * tapped number, to CallClick.
     */
    private void popupMenuInvite(View v, String clickPhone) {

        // Создание меню, привязанного к нажатому элементу
        PopupMenu popup = new PopupMenu(getActivity(), v);
        // Накачивание объекта MenuInflater из файла actions.xml и с помощью
        // метода getMenu() доступ к пункам меню
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());

        // Of the seven groups set here, only group_online, group_favoritesFrom and
        // group_online_direct are shown; the history, dialog, invite and favoritesTo groups are
        // hidden.
        popup.getMenu().setGroupVisible(R.id.group_online, true);
        popup.getMenu().setGroupVisible(R.id.group_favoritesTo, false);
        popup.getMenu().setGroupVisible(R.id.group_favoritesFrom, true);
        popup.getMenu().setGroupVisible(R.id.group_delHist, false);
        popup.getMenu().setGroupVisible(R.id.group_delDialogs, false);
        popup.getMenu().setGroupVisible(R.id.group_inviteToDialog, false);
        popup.getMenu().setGroupVisible(R.id.group_online_direct, true);
        // When notUseServer is true, the server-routed items in group_online stay visible but
        // disabled, while the direct group stays usable.
        popup.getMenu().setGroupEnabled(R.id.group_online, !appfr.fFlags.notUseServer);

        // обработка нажатия на пункт меню
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                CallClick(item.getItemId(), clickPhone);
                return false;
            }
        });
        popup.show();

    }

    /**
     * Dispatches a menu action for one number. Every path ends in update() so the list reflects
     * any change, except the online direct-message path, which calls update() itself and returns
     * early.
     */
    private void CallClick(int itemID, String clickPhone) {
        ValidSub validSub;
        switch (itemID) {
            case R.id.action_item_call_direct:
                // No break follows, so a direct call sets this flag and then runs the same lookup
                // as a normal call. The flag is read only in the status 2 branch and is cleared
                // again after the switch.
                appfr.fFlags.directCallNow = true;

            case R.id.action_item_call:
                Log.d("tagitem", "clic action 1" + clickPhone);
                // The result is also stored in appfr.connectionSub, so the branches below and the
                // asynchronous callbacks all read and rewrite the same target. An indexFind of -1
                // means the number was not found.
                validSub = appfr.findInListOnlineVoid(clickPhone);
                appfr.connectionSub = validSub;
                if (validSub.indexFind != -1) {

                    // The status picks the route: 0 and 1 send the invite straight to the target's
                    // stored ip and port, 2 goes through a summoned relay or a confirm dialog, and
                    // 3 sends a push instead of an invite.
                    int status = appfr.connectionSub.statusOnline;


                    Log.d("tag_proxy", "statusOnline = " + status);
                    Log.d("push", "statusOnline = " + status);
                    JSONObject eventProperties;
                    switch (status) {
                        case 0: {
                            appfr.state = 1;
                            appfr.SubscribeActFromItem("++");
                            // The invite goes to the address already held in connectionSub, with
                            // no relay step.
                            appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command", appfr.connectionSub.phone);

                            eventProperties = new JSONObject();
                            try {
                                eventProperties.put("self_phone",appfr.selfInfo.phone);
                                eventProperties.put("self_gl_ip", appfr.selfInfo.global_ip);
                                eventProperties.put("self_gl_port", appfr.selfInfo.global_port);
                                eventProperties.put("self_lc_ip", appfr.selfInfo.local_ip);
                                eventProperties.put("self_lc_port", appfr.selfInfo.local_port);
                                eventProperties.put("self_is_open", appfr.selfInfo.is_open);
                                eventProperties.put("him_phone",appfr.connectionSub.phone);
                                eventProperties.put("sent_to_ip",appfr.connectionSub.valid_ip);
                                eventProperties.put("sent_to_port",appfr.connectionSub.valid_port);
                                eventProperties.put("push_to_online", true);
                                // Here the status is 0, so him_is_open is logged as true.
                                eventProperties.put("him_is_open", appfr.connectionSub.statusOnline != 2);

                            } catch (JSONException e) {
                            }

                            // Any JSONException from the puts is swallowed, so the event is still
                            // logged, possibly with only the properties added before the failure.
                            Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);

                            // Clears the call timing fields before the outgoing tone starts, so
                            // this call's timing starts from zero.
                            appfr.isMine = 1;
                            appfr.periodCall = 0;
                            appfr.startTimeCall = 0;
                            appfr.stopTimeCall = 0;
                            //время звонка
                            Calendar cal = Calendar.getInstance();
                            Date currentLocalTime = cal.getTime();
                            // Formats with the default locale and time zone, giving a string such
                            // as yyyy-MM-dd HH:mm:ss of the local clock.
                            DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            appfr.dateCall = date.format(currentLocalTime);

                            appfr.PlaySound_start(true, R.raw.toot);
                            break;
                        }
                        // Status 1 runs the same invite, analytics and timing steps as status 0,
                        // so him_is_open is again logged as true.
                        case 1: {
                            appfr.state = 1;
                            appfr.SubscribeActFromItem("++");
                            appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command", appfr.connectionSub.phone);

                            eventProperties = new JSONObject();
                            try {
                                eventProperties.put("self_phone",appfr.selfInfo.phone);
                                eventProperties.put("self_gl_ip", appfr.selfInfo.global_ip);
                                eventProperties.put("self_gl_port", appfr.selfInfo.global_port);
                                eventProperties.put("self_lc_ip", appfr.selfInfo.local_ip);
                                eventProperties.put("self_lc_port", appfr.selfInfo.local_port);
                                eventProperties.put("self_is_open", appfr.selfInfo.is_open);
                                eventProperties.put("him_phone",appfr.connectionSub.phone);
                                eventProperties.put("sent_to_ip",appfr.connectionSub.valid_ip);
                                eventProperties.put("sent_to_port",appfr.connectionSub.valid_port);
                                eventProperties.put("push_to_online", true);
                                eventProperties.put("him_is_open", appfr.connectionSub.statusOnline != 2);

                            } catch (JSONException e) {
                            }

                            Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);

                            appfr.isMine = 1;
                            appfr.periodCall = 0;
                            appfr.startTimeCall = 0;
                            appfr.stopTimeCall = 0;
                            //время звонка
                            Calendar cal = Calendar.getInstance();
                            Date currentLocalTime = cal.getTime();
                            DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            appfr.dateCall = date.format(currentLocalTime);

                            appfr.PlaySound_start(true, R.raw.toot);
                            break;
                        }
                        case 2:
                            Log.d("useServer", "appfr.fFlags.directCallNow = " + appfr.fFlags.directCallNow + "appfr.fFlags.notUseServer=" + appfr.fFlags.notUseServer);
                            // Taken only when the user did not pick the direct call item: a relay
                            // is summoned, and the invite waits for the relay to answer.
                            if (!appfr.fFlags.directCallNow) {
                                Log.d("useServer", "expelProxy");
                                appfr.state = 1;
                                appfr.SubscribeActFromItem("++");
                                // The relay request pairs the target's current address with this
                                // device's global address taken from selfInfo.
                                appfr.clientProxy.target_address = appfr.connectionSub.valid_ip;
                                appfr.clientProxy.target_port = appfr.connectionSub.valid_port;


                                appfr.clientProxy.address = appfr.selfInfo.global_ip;
                                appfr.clientProxy.port = appfr.selfInfo.global_port;
                                Log.d("tag_proxy", appfr.clientProxy.toString());
                                // Asynchronous: CallClick returns at once and the invite is sent
                                // only in success. On failure the call is reported through
                                // callNotPlaced and no invite goes out.
                                appfr.service.summonProxy(appfr.clientProxy, new Callback<JsonElemSummonResponse>() {

                                    @Override
                                    public void success(JsonElemSummonResponse jsonElemSummonResponse, Response response) {

                                        appfr.fFlags.proxyStarted = true;
                                        Log.d("tag_proxy", "Client proxi up sucses valid_adr=" + MySuperApp.setting("relay_ip") + ":" + jsonElemSummonResponse.port);
                                        // Rewrites connectionSub to the relay, with the ip from
                                        // the relay_ip setting and the port from the response, so
                                        // the invite below and anything else reading connectionSub
                                        // use the relay.
                                        appfr.connectionSub.valid_ip = MySuperApp.setting("relay_ip");
                                        appfr.connectionSub.valid_port = jsonElemSummonResponse.port;
                                        appfr.SendMessage("call_invite", appfr.connectionSub.valid_ip, appfr.connectionSub.valid_port, "command", appfr.connectionSub.phone);
                                        Log.d("tag_proxy", " send mess");


                                        JSONObject eventProperties = new JSONObject();
                                        try {
                                            eventProperties.put("self_phone",appfr.selfInfo.phone);
                                            eventProperties.put("self_gl_ip", appfr.selfInfo.global_ip);
                                            eventProperties.put("self_gl_port", appfr.selfInfo.global_port);
                                            eventProperties.put("self_lc_ip", appfr.selfInfo.local_ip);
                                            eventProperties.put("self_lc_port", appfr.selfInfo.local_port);
                                            eventProperties.put("self_is_open", appfr.selfInfo.is_open);
                                            eventProperties.put("him_phone",appfr.connectionSub.phone);
                                            eventProperties.put("sent_to_ip",appfr.connectionSub.valid_ip);
                                            eventProperties.put("sent_to_port",appfr.connectionSub.valid_port);
                                            eventProperties.put("push_to_online", true);
                                            // In this branch the status is 2, so him_is_open is
                                            // logged as false.
                                            eventProperties.put("him_is_open", appfr.connectionSub.statusOnline != 2);

                                        } catch (JSONException e) {
                                        }

                                        Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);

                                        appfr.isMine = 1;
                                        appfr.periodCall = 0;
                                        appfr.startTimeCall = 0;
                                        appfr.stopTimeCall = 0;
                                        //время звонка
                                        Calendar cal = Calendar.getInstance();
                                        Date currentLocalTime = cal.getTime();
                                        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        appfr.dateCall = date.format(currentLocalTime);

                                        appfr.PlaySound_start(true, R.raw.toot);

                                    }

                                    @Override
                                    public void failure(RetrofitError retrofitError) {
                                        appfr.callNotPlaced(retrofitError);
                                    }
                                });
                            } else {
                                // A direct call to a status 2 target is not placed. Instead a
                                // confirm dialog opens, and its OK re-enters CallClick as
                                // action_item_call. The dialog does not block, so the flag is
                                // already false by then and the retry takes the relay route above.
                                Log.d("directNow", "only server call possible");
                                callServer(clickPhone);
                                appfr.fFlags.directCallNow = false;
                            }
                            break;
                        case 3:
                            // Status 3 sends no invite; the push request names the target, this
                            // device's own phone and the NEW_CALL_PUSH type.
                            appfr.state = 1;

                            appfr.SubscribeActFromItem("++");
                            PushCallTo pushCallTo = new PushCallTo(appfr.connectionSub.phone, appfr.selfInfo.phone, "NEW_CALL_PUSH");
                            appfr.service.sendPush(pushCallTo, new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement json, Response response) {
                                    Log.d("pushcall", "777");
                                    Log.d("pushcall", "json = " + json);
                                    // Only a successful push records the awaited phone and sets
                                    // waitFromOffline; a failed push goes to callNotPlaced with
                                    // these left unchanged.
                                    appfr.fFlags.waitFromOffline = true;
                                    appfr.waitPhone = appfr.connectionSub.phone;
                                    Log.d("pushcall", "waitFromOffline = " + appfr.fFlags.waitFromOffline);
                                    Log.d("pushcall", "waitPhone = " + appfr.waitPhone);

                                    appfr.isMine = 1;
                                    appfr.periodCall = 0;
                                    appfr.startTimeCall = 0;
                                    appfr.stopTimeCall = 0;
                                    //время звонка
                                    Calendar cal = Calendar.getInstance();
                                    Date currentLocalTime = cal.getTime();
                                    DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    appfr.dateCall = date.format(currentLocalTime);

                                    appfr.PlaySound_start(true, R.raw.toot);
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    Log.d("pushcall", "666");
                                    appfr.callNotPlaced(retrofitError);
                                }
                            });
                            break;
                    }

                } else {
                    // Shown when the number is missing from the online list, so nothing is sent.
                    Toast.makeText(getActivity(), "Invite this user to dialog=" + clickPhone + " ", Toast.LENGTH_SHORT).show();
                    Log.d("tagitem", "no contact on server");

                }
                // Clears the direct flag after every call path, including not-found and the
                // asynchronous branches, so the next plain call item does not inherit it.
                appfr.fFlags.directCallNow = false;
                break;

            // For status 0 or 1 the dialog screen opens straight away and directMessNow stays set.
            // Status 2 or 3 asks for confirmation instead and then clears the flag.
            case R.id.action_item_writeMsg_direct:
                appfr.fFlags.directMessNow = true;
                validSub = appfr.findInListOnlineVoid(clickPhone);
                if (validSub.indexFind != -1) {

                    switch (validSub.statusOnline) {
                        case 0:
                        case 1:
                            Log.d("tagitem", "--------->  activity start");
                            startDialogAct(clickPhone);
                            update();
                            // Returns past the final update() at the end of the method, because
                            // update() has just run.
                            return;
                        case 2:
                        case 3:
                            // The OK button of this dialog retries as action_item_writeMsg, which
                            // checks only the server list and not the online status.
                            messServer(clickPhone);
                            appfr.fFlags.directMessNow = false;
                            break;
                    }
                } else {
                    Toast.makeText(getActivity(), "not in server phone=" + clickPhone + " ", Toast.LENGTH_SHORT).show();
                    Log.d("tagitem", "no contact on server");
                    appfr.fFlags.directMessNow = false;
                }
                break;

            // Unlike the direct variant, this only needs the number to be in the server list;
            // online status is not checked.
            case R.id.action_item_writeMsg:
                if (appfr.findInListFromServer(clickPhone)) {
                    Log.d("tagitem", "--------->  activity start");
                    startDialogAct(clickPhone);
                } else {
                    Toast.makeText(getActivity(), "not in server phone=" + clickPhone + " ", Toast.LENGTH_SHORT).show();
                    Log.d("tagitem", "no contact on server");
                }
                break;

            case R.id.action_item_fromFavorites:
                // The row disappears once the update() at the end of CallClick makes the loader
                // re-query.
                appfr.dbControl.delRec_favorites(clickPhone);
                Log.d("TAG_menu", "-----delRec_favorites");

                break;
            case R.id.action_item_fromFavoritesAll:
                // Removes every favorites row; the final update() then leaves the list empty, so
                // the empty text is shown.
                appfr.dbControl.delAll_favorites();
                Log.d("TAG_menu", "-----dellall_favorites");

                break;

        }
        update();
    }

    private void SubscribeActFromItem(String v_IP, String v_port) {
        Intent intent = new Intent(getActivity(), ActivitySubscribe.class);
        intent.putExtra("message_ip", v_IP);
        intent.putExtra("message_port", v_port);
        startActivity(intent);
    }

    /**
     * The dialog screen receives the tapped number under message_chatPhone.
     */
    private void startDialogAct(String clickPhone) {
        Intent intent = new Intent(getActivity(), ActivityDialog.class);
        intent.putExtra("message_chatPhone", clickPhone);
        startActivity(intent);
    }

    /**
     * Opens a confirm dialog that cannot be dismissed by back or an outside tap. OK re-enters
     * CallClick as a plain call for the same number; Cancel does nothing.
     */
    public void callServer(String clickPhone) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_name));
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_only_direct_Call) + ".\n" + getString(R.string.alert_try_unsafe));
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                CallClick(R.id.action_item_call, clickPhone);
            }
        }).setNegativeButton(getString(R.string.item_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });
        ad.show();
    }

    /**
     * Works like callServer, but OK continues as action_item_writeMsg.
     */
    public void messServer(String clickPhone) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

        ad.setCancelable(false);
        ad.setTitle(getString(R.string.app_name));
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_only_direct_Mess) + ".\n" + getString(R.string.alert_try_unsafe));
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();

                CallClick(R.id.action_item_writeMsg, clickPhone);
            }
        }).setNegativeButton(getString(R.string.item_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });
        ad.show();
    }


    /**
     * Turns the number that SimpleCursorAdapter binds into every row view into contact data and
     * server status.
     */
    private class MySimpleCursorAdapter extends SimpleCursorAdapter {
        public MySimpleCursorAdapter(Context context, int layout, Cursor c,
                                     String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * super first writes the number into the view. For the name field, any address book entry
         * whose phones string equals the number exactly then replaces it with that entry's name.
         * The loop does not stop at a match, so the last match wins, and with no match the number
         * stays shown.
         */
        @Override
        public void setViewText(TextView v, String text) {
            super.setViewText(v, text);
            // Для поля имени номер заменяется именем из адресной книги
            if (v.getId() == R.id.textName) {
                for (int i = 0; i < appfr.AddressBook.size(); i++) {
                    if (text.equals(appfr.AddressBook.get(i).phones)) {
                        v.setText(appfr.AddressBook.get(i).name);
                    }
                }
            }
        }

        @Override
        public void setViewImage(ImageView v, String value) {
            super.setViewImage(v, value);

            // After super's default handling, the first matching contact whose uri_str contains
            // "photo" sets the image from that URI and ends the method. A matching contact without
            // such a URI sets the default icon, and the search goes on. With no match at all, the
            // view keeps whatever super set.
            if (v.getId() == R.id.img_face) {

                Log.d("tag_adapter", "value" + value);
                for (int i = 0; i < appfr.AddressBook.size(); i++) {
                    if (value.equals(appfr.AddressBook.get(i).phones)) {
                        Log.d("tag_adapter", "phones " + appfr.AddressBook.get(i).phones);
                        Log.d("tag_adapter", "   uri " + appfr.AddressBook.get(i).uri_str);
                        if (appfr.AddressBook.get(i).uri_str != null
                                && appfr.AddressBook.get(i).uri_str.contains("photo")) {
                            Log.d("tag_adapter", "uri.parse " + Uri.parse(appfr.AddressBook.get(i).uri_str));
                            v.setImageURI(Uri.parse(appfr.AddressBook.get(i).uri_str));
                            Log.d("tag_adapter", "v =" + v.toString());
                            return;
                        }
                        v.setImageResource(R.drawable.default_user_icon_80px);
                    }
                }

            } else if (v.getId() == R.id.imgState) {
                // The state icon is hidden for numbers missing from the server list. Otherwise it
                // shows the active icon when the number is also in the online list and the
                // inactive icon when it is not.
                if (appfr.findInListFromServer(value)) {
                    v.setVisibility(View.VISIBLE);
                    if (appfr.findInListOnline(value)) {
                        v.setImageResource(R.drawable.circle_active_icon);
                    } else {
                        v.setImageResource(R.drawable.circle_unactive_icon);
                    }
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
            }

        }
    }

    /**
     * Queries the whole favorites table with no selection, grouping or order, returning _id and
     * phoneNumber. CursorAdapter needs the _id column, and the click handler reads phoneNumber as
     * column 1.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SQLiteCursorLoader cursorLoader;
        cursorLoader = new SQLiteCursorLoader(
                getActivity(),
                OpenHelper.instance(),
                false,                         // !important!
                "favorites",                   // table_name
                new String[] {
                        "_id",
                        "phoneNumber"
                },
                null,
                null,
                null,
                null,
                null,
                null
        );
        Log.d("TAG_loader", "loader");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Log.d("TAG_loader", "finished");
        // swapCursor does not close the previous cursor; the loader manages the cursors it
        // delivers.
        mCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference so the list stops reading a cursor the loader is about to
        // release.
        mCursorAdapter.swapCursor(null);
    }

}
