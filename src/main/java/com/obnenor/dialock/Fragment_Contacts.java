/*
 * Shows the shared address book in a list and turns a tap on a contact into a popup of actions:
 * call, message, add to favourites or invite. The list reads appfr.AddressBookToShow through a
 * BoxAdapter and is refreshed three ways: by the radio group, by broadcasts on the UpdateContacts
 * action and by a 10 s poll. The radio choice, held in diaLock, decides which number of a tapped
 * row is used. A tap stores that number in clickPhone, which ClickCall and the retry dialogs read
 * later, so the field has to be set before the menu appears. ClickCall looks the number up in the
 * application's online list and chooses how to place a call from the peer's status, writing most
 * of its results into shared fields of the application object.
 */
package com.obnenor.dialock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amplitude.api.Amplitude;
import com.google.gson.JsonElement;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Fragment_Contacts extends Fragment {

    private static  final String ICON = "icon";
    @InjectView(R.id.listViewContacts)
    ListView listViewContacts;
    @InjectView(R.id.radioGroupPostType)
    RadioGroup radioGroup;
    @InjectView(R.id.empty)
    TextView emptyElem;

    private final static String[] FROM_COLUMNS = {
            ContactsContract.Data.PHOTO_THUMBNAIL_URI,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
    };
    private final static int[] TO_IDS = {
            R.id.img_face,
            R.id.textName,
            R.id.textPhoneNumber,
            R.id.imgState
    };

    /**
     * Application object holding the address book, contacts cursor, flags and call state shared
     * with other screens. It is set in onCreateView, which runs before onViewCreated reads it.
     */
    MySuperApp appfr;
    BroadcastReceiver mBroadcastReceiver;
    /**
     * The action the contacts receiver listens on. The filter is registered in onViewCreated and
     * unregistered in onDestroyView.
     */
    IntentFilter intentFilter = new IntentFilter("android.intent.action.myBroadcast_UpdateContacts");


    BoxAdapter boxAdapter;
    /**
     * Number of the last tapped row after MakeValidNumber. ClickCall and the retry dialogs read
     * this field rather than a parameter, so a newer tap changes the target of any menu choice or
     * dialog still open.
     */
    private String clickPhone;

    /**
     * Lives in the activity's layout, not in this fragment's view, and is looked up at the end of
     * onViewCreated.
     */
    LinearLayout linlaHeaderProgress;

    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private Runnable runnable;

    /**
     * True, the default and radio button two, uses a row's phoneServer. False, radio button one,
     * uses the first entry of its phones list.
     */
    private Boolean diaLock=true;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.layout_contacts, container, false);
        ButterKnife.inject(this, view);

        appfr=(MySuperApp)getActivity().getApplicationContext();



        return view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any checked ID other than the two buttons leaves diaLock as it was, but the list is
        // still refreshed.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.button_one){
                    diaLock=false;
                }else if(checkedId == R.id.button_two){
                    diaLock=true;
                }
                update();
            }
        });



        mBroadcastReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                // Runs on the main thread. "offBar" hides the progress bar, and so does a list
                // that already has rows. Every message refreshes the list, and "server_call" also
                // opens the callServer dialog.
                String msg_for_me = intent.getStringExtra("some_msg_new");
                if(msg_for_me.equals("offBar")){linlaHeaderProgress.setVisibility(View.GONE);}
                if(listViewContacts.getCount()>0) linlaHeaderProgress.setVisibility(View.GONE);
                Log.d("TAG_comm", "recive in fragment favorite"  + msg_for_me);
                update();
                if(msg_for_me.equals("server_call"))callServer();
            };
        };


        // The adapter starts in server-number mode because diaLock starts true. It works on the
        // shared address book list, and update later passes that list to it again.
        boxAdapter = new BoxAdapter(getActivity(), appfr.AddressBookToShow, diaLock); // создаем адаптер
        Log.d("cursor"," book size before ="+appfr.AddressBookToShow.size() );
        listViewContacts.setAdapter(boxAdapter);

        listViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // onServer decides which groups the popup shows. The number chosen below depends
                // on the mode that is active at the moment of the tap.
                boolean onServer=((PhoneToShow) boxAdapter.getItem(position)).onServer;
                if(diaLock)clickPhone=((PhoneToShow) boxAdapter.getItem(position)).phoneServer;
                else {clickPhone=((PhoneToShow) boxAdapter.getItem(position)).phones.get(0);}
                Log.d("TAGItem", "clickPhone = " + clickPhone);

                // The normalised number is written back to the field, since ClickCall reads the
                // field and not the value passed to the popup.
                clickPhone = appfr.MakeValidNumber(clickPhone);
                popupMenuInvite(view, clickPhone, onServer);

            }
        });
        listViewContacts.setEmptyView(emptyElem);

        // Polls every 10 s while the fragment is attached and the contacts cursor is open. It
        // refreshes the list and tells the favourites view to refresh too. It reposts itself only
        // inside that check, so once the cursor is null or closed or the fragment detaches,
        // polling stops. onDestroyView removes it, so each view has one loop.
        runnable = new Runnable() {
            public void run() {
                if (getActivity() != null && appfr.my_contacts_cursor != null && !appfr.my_contacts_cursor.isClosed()) {
                    update();
                    Intent intent = new Intent("android.intent.action.myBroadcast_FavUpdate")
                            .putExtra("some_msg", "update_fav_from_contacts");
                    getActivity().sendBroadcast(intent);
                    mainThreadHandler.postDelayed(this, 10000);
                }
                // These lines run on every tick, including a last tick that fails the cursor
                // check. onViewCreated sets flagPlaceHolder before the first tick, so unless other
                // code clears it, the tick hides the progress bar. If the flag was cleared, it is
                // set again and the bar stays until the next tick.
                if (!appfr.flagPlaceHolder) {
                    appfr.flagPlaceHolder = true;
                } else {
                    linlaHeaderProgress.setVisibility(View.GONE);
                }
            }
        };

        // The first poll comes 10 s after the view is created. Until then the list shows what the
        // adapter received in its constructor.
        mainThreadHandler.postDelayed(runnable, 10000);

        // Paired with unregisterReceiver in onDestroyView.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        // Assigned after the receiver is registered. That is enough, because onReceive is
        // delivered on the main thread only after this method returns.
        linlaHeaderProgress = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);

        // The first view created while the flag is clear shows the bar and sets the flag. Views
        // created later hide the bar at once.
        if (!appfr.flagPlaceHolder) {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            appfr.flagPlaceHolder = true;
        } else {
            linlaHeaderProgress.setVisibility(View.GONE);
        }






    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mBroadcastReceiver);
        mainThreadHandler.removeCallbacks(runnable);
    }

    /**
     * Shared by the radio listener, the receiver and the poll. It gives the adapter the current
     * mode and the shared list, then notifies it so the ListView redraws.
     */
    private void update() {
        Log.d("cursor"," book size before refresh="+appfr.AddressBookToShow.size() );
        boxAdapter.refresh(diaLock, appfr.AddressBookToShow);
        boxAdapter.notifyDataSetChanged();
    }


    private void popupMenuInvite(View v, String clickPhone, boolean inServer){

        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());
        // A contact on the server shows the online call, favourites and direct call groups, and
        // the invite group is hidden. A contact not on the server shows only the invite group
        // among these. The favoritesFrom, history and dialog-deletion groups are always hidden
        // here.
        popup.getMenu().setGroupVisible(R.id.group_online, inServer);
        popup.getMenu().setGroupVisible(R.id.group_favoritesTo, inServer);
        popup.getMenu().setGroupVisible(R.id.group_favoritesFrom, false);
        popup.getMenu().setGroupVisible(R.id.group_delHist, false);
        popup.getMenu().setGroupVisible(R.id.group_delDialogs, false);
        popup.getMenu().setGroupVisible(R.id.group_inviteToDialog, !inServer);
        popup.getMenu().setGroupVisible(R.id.group_online_direct, inServer);
        // When notUseServer is set, the online group stays visible but cannot be chosen.
        popup.getMenu().setGroupEnabled(R.id.group_online, !appfr.fFlags.notUseServer);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {


                // ClickCall takes the target number from the clickPhone field.
                ClickCall(item.getItemId());

                return false;
            }
        });
        popup.show();


    }


    /**
     * Carries out one popup action for the number in clickPhone. For a call, the outcome depends
     * on the peer's statusOnline. The invite, the proxy request and the push request all go
     * through shared state on appfr.
     */
    private void ClickCall(int id){

        switch (id) {
            case R.id.action_item_call:
            case R.id.action_item_call_direct:

                // The flag is read only in the status 2 path below, and cleared when this case
                // ends.
                if(id==R.id.action_item_call_direct)appfr.fFlags.directCallNow=true;

                Log.d("tagitem", "clic action 1" + clickPhone);
                // The lookup result is stored on the shared object. The invite and the async
                // callbacks below read the peer's address and phone from connectionSub, not from a
                // local copy.
                appfr.connectionSub = appfr.findInListOnlineVoid(clickPhone);
                // indexFind is -1 when the number is not in the online list. In that case no call
                // is attempted and the add-contact dialog opens instead.
                if (appfr.connectionSub.indexFind != -1) {
                    //Контакт есть в списке доступных.


                    int status = appfr.connectionSub.statusOnline;
                    Log.d("tag_proxy", "statusOnline = " + status);
                    Log.d("push", "statusOnline = " + status);
                    JSONObject eventProperties = new JSONObject();

                    // Statuses 0 and 1 send the invite straight to the peer's valid address.
                    // Status 2 goes through a proxy unless this is a direct call. Status 3 asks
                    // the server for a push. Any other value sends nothing.
                    switch (status) {
                        case 0:
                            // The state change and SubscribeActFromItem("++") happen before the
                            // invite is sent.
                            appfr.state = 1;
                            appfr.SubscribeActFromItem("++");
                            appfr.SendMessage("call_invite",
                                    appfr.connectionSub.valid_ip,
                                    appfr.connectionSub.valid_port,
                                    "command",
                                    appfr.connectionSub.phone);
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
                                // For status 0 or 1, this is always true, because the value is
                                // false only when statusOnline is 2.
                                eventProperties.put("him_is_open", appfr.connectionSub.statusOnline != 2);
                            } catch (JSONException e) {
                            }

                            Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);


                            // Marks the call as outgoing and clears the timing fields. dateCall
                            // gets the local time to the second.
                            appfr.isMine = 1;

                            {appfr.periodCall=0; appfr.startTimeCall=0; appfr.stopTimeCall=0;
                                final Calendar cal = Calendar.getInstance();
                                Date currentLocalTime = cal.getTime();
                                DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                appfr.dateCall = date.format(currentLocalTime); }


                            appfr.PlaySound_start(true, R.raw.toot);

                            break;

                        // Status 1 takes the same steps as status 0.
                        case 1:

                            appfr.state = 1;
                            appfr.SubscribeActFromItem("++");
                            appfr.SendMessage("call_invite",
                                    appfr.connectionSub.valid_ip,
                                    appfr.connectionSub.valid_port,
                                    "command",
                                    appfr.connectionSub.phone);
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
                            } catch (JSONException e) {
                            }

                            Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);

                            appfr.isMine = 1;

                            {appfr.periodCall=0; appfr.startTimeCall=0; appfr.stopTimeCall=0;
                                final Calendar cal = Calendar.getInstance();
                                Date currentLocalTime = cal.getTime();
                                DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                appfr.dateCall = date.format(currentLocalTime); }

                            appfr.PlaySound_start(true, R.raw.toot);
                            break;

                        // With directCallNow set, no proxy is requested. The user is asked
                        // instead, through callServer, whether to place the call some other way.
                        case 2:
                            Log.d("useServer", "appfr.fFlags.directCallNow = " + appfr.fFlags.directCallNow + "appfr.fFlags.notUseServer=" + appfr.fFlags.notUseServer);
                            if(!appfr.fFlags.directCallNow){
                                Log.d("useServer", "expelProxy");

                                appfr.state = 1;
                                appfr.SubscribeActFromItem("++");
                                // The proxy request names the peer's current address as its target
                                // and this device's global address as the caller.
                                appfr.clientProxy.target_address=appfr.connectionSub.valid_ip;
                                appfr.clientProxy.target_port=appfr.connectionSub.valid_port;
                                appfr.clientProxy.address=appfr.selfInfo.global_ip;
                                appfr.clientProxy.port=appfr.selfInfo.global_port;


                                Log.d("tag_proxy", appfr.clientProxy.toString());
                                // Asynchronous. The invite goes out only on success, to the proxy
                                // address and the returned port, which overwrite connectionSub's
                                // address. On failure nothing is sent and the call is closed.
                                appfr.service.summonProxy(appfr.clientProxy, new Callback<JsonElemSummonResponse>() {
                                    @Override
                                    public void success(JsonElemSummonResponse jsonElemSummonResponse, Response response) {
                                    appfr.fFlags.proxyStarted = true;
                                        String valid_adr_proxy=MySuperApp.setting("relay_ip");

                                        Log.d("tag_proxy", "Client proxi up sucses valid_adr=" + valid_adr_proxy+":"+jsonElemSummonResponse.port);
                                        // Example: when the relay_ip setting is R and the response
                                        // port is P, connectionSub now points at R:P. The invite,
                                        // the analytics fields and any later message to this peer
                                        // use the proxy address.
                                        appfr.connectionSub.valid_ip = valid_adr_proxy;
                                        appfr.connectionSub.valid_port = jsonElemSummonResponse.port;
                                        appfr.SendMessage("call_invite",
                                                appfr.connectionSub.valid_ip,
                                                appfr.connectionSub.valid_port,
                                                "command",
                                                appfr.connectionSub.phone);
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
                                            // statusOnline was 2 when this path was chosen, so
                                            // this is false unless connectionSub changed while the
                                            // request was in flight.
                                            eventProperties.put("him_is_open", appfr.connectionSub.statusOnline != 2);
                                        } catch (JSONException e) {}
                                        Amplitude.getInstance().logEvent("CALL_INVITE_SENT", eventProperties);

                                        appfr.isMine = 1;

                                        {appfr.periodCall=0; appfr.startTimeCall=0; appfr.stopTimeCall=0;
                                            final Calendar cal = Calendar.getInstance();
                                            Date currentLocalTime = cal.getTime();
                                            DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            appfr.dateCall = date.format(currentLocalTime); }


                                        appfr.PlaySound_start(true, R.raw.toot);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        appfr.callNotPlaced(error);
                                    }
                                });
                            }else{
                                Log.d("directNow", "only server call possible");
                        // When the dialog's OK runs, directCallNow has already been cleared, so
                        // the rerun ClickCall treats a status-2 peer as a plain call and goes
                        // through the proxy.
                        callServer(); appfr.fFlags.directCallNow=false;}

                            break;


                        // No invite is sent here. The server is asked to push a call notice from
                        // selfInfo.phone to the peer's phone.
                        case 3:

                            appfr.state = 1;
                            appfr.SubscribeActFromItem("++");
                            // On success it records waitFromOffline and waitPhone and starts the
                            // outgoing tone. On failure the call is closed.
                            final PushCallTo pushCallTo = new PushCallTo(appfr.connectionSub.phone, appfr.selfInfo.phone, "NEW_CALL_PUSH");
                            appfr.service.sendPush(pushCallTo, new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement jsonElement, Response response) {
                                    Log.d("pushcall", "777");
                                    Log.d("pushcall", "json = " + jsonElement);
                                    appfr.fFlags.waitFromOffline = true;
                                    appfr.waitPhone = appfr.connectionSub.phone;
                                    Log.d("pushcall", "waitFromOffline = " + appfr.fFlags.waitFromOffline);
                                    Log.d("pushcall", "waitPhone = " + appfr.waitPhone);

                                    appfr.isMine = 1;

                                    {appfr.periodCall=0; appfr.startTimeCall=0; appfr.stopTimeCall=0;
                                        final Calendar cal = Calendar.getInstance();
                                        Date currentLocalTime = cal.getTime();
                                        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        appfr.dateCall = date.format(currentLocalTime); }


                                    appfr.PlaySound_start(true, R.raw.toot);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.d("pushcall", "666");
                                    appfr.callNotPlaced(error);
                                }
                            });

                            break;
                    }

                } else {//Контакта нет в списке доступных.
                    dialogAddContact(clickPhone);
                    Log.d("tagitem", "no contact on server");
                }
                appfr.fFlags.directCallNow = false;
                break;

            // Falls through into the message case with the flag set, and the id check below
            // separates the direct path from the plain one.
            case R.id.action_item_writeMsg_direct:
                appfr.fFlags.directMessNow = true;

            case R.id.action_item_writeMsg:
                if(id!=R.id.action_item_writeMsg_direct) {
                    // A plain message needs the number only in the server list, not in the online
                    // list with a status.
                    if(appfr.findInListFromServer(clickPhone)) {
                        Log.d("tagitem", "--------->  activity start");
                        startDialogAct(clickPhone);
                    }else{
                        dialogAddContact(clickPhone);
                        Toast.makeText(getActivity(), "not in server phone=" + clickPhone + " ", Toast.LENGTH_SHORT).show();
                        Log.d("tagitem", "no contact on server");
                    }
                }else{//direct message;

                    ValidSub validSub = appfr.findInListOnlineVoid(clickPhone);
                    if (validSub.indexFind != -1) {//Онлайн
                        // Status 0 or 1 opens the chat screen and leaves directMessNow set. Status
                        // 2 or 3 offers the messServer dialog and clears the flag. Any other
                        // status does nothing and leaves the flag set.
                        switch(validSub.statusOnline){
                            case 1:
                            case 0:
                                Log.d("tagitem", "--------->  activity start");
                                startDialogAct(clickPhone);
                                break;
                            case 2:
                            case 3:
                                messServer();
                                appfr.fFlags.directMessNow = false;
                                break;
                        }
                    }
                    else {
                        dialogAddContact(clickPhone);
                        Log.d("tagitem", "no contact on server");
                        appfr.fFlags.directMessNow=false;
                    }
                }
            break;

            case R.id.action_item_toFavorites:

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                try {
                    // Parsing uses myCountryCode as the default region for numbers written without
                    // an international prefix.
                    Phonenumber.PhoneNumber myNumberProto = phoneUtil.parse(clickPhone, appfr.myCountryCode);
                    String findNumber = phoneUtil.format(myNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    Log.d("TAG_makeNumber", findNumber);

                    boolean isValid = phoneUtil.isValidNumber(myNumberProto);
                    Log.d("TAG_makeNumber", "isValid = " + isValid);
                    if(isValid) {
                        // The raw clickPhone is stored, not the international form, which is only
                        // logged.
                        appfr.dbControl.addRec_favorites(clickPhone);
                        Log.d("TAG_menu", "-----addRec_favorites");
                    }
                    // The favourites view is told to refresh whether or not the number was valid.
                    // It is not told when parsing throws.
                    Intent intent = new Intent("android.intent.action.myBroadcast_FavUpdate")
                            .putExtra("some_msg", "update fav");
                    getActivity().sendBroadcast(intent);
                } catch (NumberParseException e) {
                    Log.d("TAG_makeNumber", "NumberParseException was thrown: " + e.toString());
                }
                break;

            case R.id.action_item_Invite:

                appfr.LogAmplitude("INVITEUSER", true, "none", true, "false");

                // This fragment does not send the SMS itself. It only broadcasts the phone number
                // on the "send_sms_invite" action.
                getActivity().sendBroadcast(new Intent("send_sms_invite").putExtra("phone", clickPhone));
                break;

            default:

                break;

        }
    }


    private void SubscribeActFromItem(ValidSub messTO) {

        final Intent notificationIntent = new Intent(getActivity(), ActivitySubscribe.class);
        notificationIntent.putExtra("message_ip", messTO.valid_ip);
        notificationIntent.putExtra("message_port", messTO.valid_port);
        notificationIntent.putExtra("message_status", messTO.statusOnline);
        notificationIntent.putExtra("message_phone", messTO.phone);
        notificationIntent.putExtra("message_versionBuild", messTO.versionBuild);
        startActivity(notificationIntent);
    }



    private void startDialogAct(String phone) {
        final Intent notificationIntent = new Intent(getActivity(), ActivityDialog.class);
        notificationIntent.putExtra("message_chatPhone", phone);
        startActivity(notificationIntent);
    }


    public void AddContactStart(String phone) {
        // Opens the system editor for a new contact, with the number filled in.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * The dialog has only an OK button and cannot be cancelled, so the only way to close it is to
     * open the contact editor.
     */
    public void dialogAddContact(final String phone) {
        android.app.AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(getActivity());
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setTitle(getString(R.string.app_name)); // заголовок
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_add_user_or_invite));
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                AddContactStart(phone);
                dialog.cancel();
            }
        });
        ad.show();

    }

    /**
     * Cancel only closes the dialog. OK runs ClickCall again as a plain call on the current
     * clickPhone, and the lookup is repeated at that point.
     */
    public void callServer() {
        android.app.AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(getActivity());
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setTitle(getString(R.string.app_name)); // заголовок
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_only_direct_Call)+ ".\n" + getString(R.string.alert_try_unsafe));

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                ClickCall(R.id.action_item_call);

            }

    }).setNegativeButton(getString(R.string.item_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        ad.show();

    }

    /**
     * OK runs ClickCall again as a plain message, which checks the server list and opens the chat
     * screen if the number is found.
     */
    public void messServer() {
        android.app.AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(getActivity());
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setTitle(getString(R.string.app_name)); // заголовок
        ad.setIcon(R.drawable.ic_launcher);
        ad.setMessage(getString(R.string.info_only_direct_Mess)+ ".\n" + getString(R.string.alert_try_unsafe));

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                ClickCall(R.id.action_item_writeMsg);

            }

        }).setNegativeButton(getString(R.string.item_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });

        ad.show();

    }

    //==================================================================================================

    BroadcastReceiver broadcastReceiverSMS =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            switch (getResultCode()){
                case Activity.RESULT_OK:
                    appfr.LogAmplitude("INVITEUSER_SUCESSFUL", true, "messConf", false, "false");
                    Toast.makeText(getActivity(), "SMS sent", Toast.LENGTH_LONG).show();
                    getActivity().unregisterReceiver(this);
                    break;
                default:
                    break;
            }
        };
    };
}
