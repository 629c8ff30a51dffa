/*
 * Shows one conversation, chosen by the message_chatPhone intent extra, as a list of chat bubbles
 * loaded from the local messages table, and lets the user send new text. A loader queries the rows
 * for that phone and hands the cursor to an inner adapter. The adapter picks a left or right
 * layout from the isMine column, and a filled or outlined bubble from the parity of the decoded
 * text length. Sending, received broadcasts and onStop all end in update(), which forces the
 * loader to requery. Lifecycle callbacks write state codes, a counter and the current chat into
 * shared fields of the application object.
 */
package com.obnenor.dialock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amplitude.api.Amplitude;

import org.deejdev.database.sqlitecursorloader.support.SQLiteCursorLoader;

public class ActivityDialog extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Phone or login of the other participant: the selection argument of the loader query and the
     * key for address-book, online-list and message-table lookups.
     */
    String chatPhone;
    String photoUri;
    MySuperApp app;
    /**
     * Latest cursor delivered by the loader; the adapter holds it after changeCursor.
     */
    Cursor mcursor;
    MyCursorAdapter mCursorAdapter;
    private BroadcastReceiver mReceiver;
    @InjectView(R.id.listView)
    ListView listView;
    @InjectView(R.id.textViewUserName)
    TextView textViewUserName;
    @InjectView(R.id.editTextMessage)
    EditText editTextMessage;
/*
Переменные, отвечающие за  список сообщений диалога
photoURI - ссылка на аватар пользователя, с которым идет диалог
mCursorAdapter - слушатель для отображения информации в listview
 */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        ButterKnife.inject(this);
        // The application object holds the shared flags, address book, database control and
        // counters that the methods here read and update.
        app = ((MySuperApp) getApplicationContext());
        chatPhone = getIntent().getStringExtra("message_chatPhone");
        //достаем телефон/логин пользователя, с которым идет диалог
        app.connectionSub = app.findInListOnlineVoid(chatPhone);
        // photoUri stays empty when no address-book entry's phones equals chatPhone, which makes
        // bindView fall back to the default avatar; the first match wins.
        photoUri = "";
        for (int i = 0; i < app.AddressBook.size(); i++) {
            if (chatPhone.equals(app.AddressBook.get(i).phones)) {
                photoUri = app.AddressBook.get(i).uri_str;
                break;
            } else {
                photoUri = "";
            }
        }
        //Если у пользователя есть аватар, находим его
        textViewUserName.setText(app.FindName(chatPhone));
        //и ставим название пользователя сверху экрана
        getSupportLoaderManager().initLoader(0, null, this);

        // The adapter starts with no cursor and receives one in onLoadFinished.
        mCursorAdapter = new MyCursorAdapter(this, null, 0);
        //автоматическое прокручивание диалога до конца списка
        mCursorAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Runs after every notifyDataSetChanged or cursor change, so sent and received
                // messages scroll into view; with an empty list the argument is -1.
                listView.setSelection(mCursorAdapter.getCount() - 1);
            }
        });
        listView.setAdapter(mCursorAdapter);
        Log.d("TAG_loader", "adapter");
        // A transparent drawable hides the separators between bubbles.
        listView.setDivider(getResources().getDrawable(android.R.color.transparent));
    }

    @Override
    public void onBackPressed() {
        // Leaving the dialog resets currentMessPhone to none (onResume sets it to chatPhone) and
        // clears directMessNow, which SendMessProc checks before relaying through the server.
        super.onBackPressed();
        Log.d("testMess", "app.fFlags.directMessNow = " + app.fFlags.directMessNow);
        app.fFlags.currentMessPhone = "none";
        if (app.fFlags.directMessNow) {
            app.fFlags.directMessNow = false;
            Log.d("testMess", "app.fFlags.directMessNow = " + app.fFlags.directMessNow);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (app.AmplitudeFlag) {
            Amplitude.getInstance().startSession();
        }
        // Any broadcast with this action marks chatPhone's messages through updateRec_messages and
        // reloads the list. The receiver stays registered until onDestroy or the next onStart,
        // which replaces it, so the broadcast this activity sends in onStop reaches it too.
        if (mReceiver != null) unregisterReceiver(mReceiver);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg_for_me = intent.getStringExtra("some_msg");
                if (msg_for_me != null) {
                    Log.d("TAG_comm_dialog", msg_for_me);
                }
                app.dbControl.updateRec_messages(chatPhone,1,0);
                update();
            }
        };
        // Paired with decDieCounter in onStop, so the counter rises and falls with each start and
        // stop of this screen.
        app.incDieCounter();
        //увеличиваем количество работающих активити
        app.SaveStartAction();

        IntentFilter intentFilter = new IntentFilter("android.intent.action.myBroadcast_RecMessageActivity");
        registerReceiver(mReceiver, intentFilter);
        //фильтр для приема пришедших сообщений
        Log.d("tag_base", "broadcast reg");
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.myBroadcast_RecMessageActivity");
        registerReceiver(mReceiver, intentFilter);
        //фильтр для приема пришедших сообщений
        Log.d("tag_base", "broadcast reg");
        app.fFlags.currentMessPhone = chatPhone;
        // aDial_state follows the lifecycle: 0 resumed, 1 paused, 2 stopped, -1 destroyed.
        app.activityFlags.aDial_state = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (app.AmplitudeFlag) {
            Amplitude.getInstance().endSession();
        }
        app.activityFlags.aDial_state = 1;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The first broadcast goes to a different action and carries the update to isread text in
        // some_msg. The second has no extra, so the receiver here logs nothing and only marks the
        // messages and reloads.
        Intent bIntent = new Intent("android.intent.action.myBroadcast_RecMessage").putExtra("some_msg", "update to isread");
        sendBroadcast(bIntent);
        Intent b2Intent = new Intent("android.intent.action.myBroadcast_RecMessageActivity");
        sendBroadcast(b2Intent);
        app.activityFlags.aDial_state = 2;
        // Undoes the incDieCounter from onStart.
        app.decDieCounter();
        //уменьшаем количество работающих активити на 1
        app.SaveStartAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("tag_base", "broadcast unreg");
        // Removes the receiver that onStart registered last.
        unregisterReceiver(mReceiver);
        app.activityFlags.aDial_state = -1;
        app.SaveStartAction();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Rows are filtered on phoneNumber equal to chatPhone. The column order fixes the indexes
        // the adapter uses: 2 messageText, 3 date, 4 isRead, 5 isMine.
        String selection = "phoneNumber=?";
        SQLiteCursorLoader cursorLoader = new SQLiteCursorLoader(this, OpenHelper.instance(),
                false, "messages", new String[]{
                "_id",
                "phoneNumber",
                "messageText",
                "date",
                "isRead",
                "isMine"
        }, selection, new String[]{String.valueOf(chatPhone)}, null, null, null, null);
        Log.d("TAG_loader", "loader");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d("TAG_loader", "finished");
        mcursor = cursor;
        // changeCursor closes the cursor it replaces.
        mCursorAdapter.changeCursor(mcursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor, unlike changeCursor, leaves the old cursor open, because the loader owns it
        // and closes it on reset.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * Handles a send request: encodes the typed text, picks a delivery path from the contact's
     * current statusOnline, and stores the sent text in the messages table.
     */
    @SuppressWarnings("UnusedParameters")
    public void SendMessProc(View v) {
        Log.d("tag_send_mes", "SendClick");
        String textMess = String.valueOf(editTextMessage.getText());
        Log.d("tag_txt", "text mess=" + textMess);
        // Empty input sends and stores nothing and skips the reload.
        if (!textMess.equals("")) {
            textMess = app.EncodeString(textMess);
            // A fresh lookup; an indexFind of -1 means the contact has no online entry, so nothing
            // is sent or stored, but the list still reloads.
            ValidSub validSub = app.findInListOnlineVoid(chatPhone);
            if (validSub.indexFind != -1) {
                //чётность длины сохраняемого текста отмечает способ доставки сообщения
                switch (validSub.statusOnline) {
                    case 2:
                    case 3:
                        // Statuses 2 and 3 relay through the server with SendTCPMess; while
                        // directMessNow is set the message is refused with a toast and the typed
                        // text stays in the box.
                        if (!app.fFlags.directMessNow) {
                            app.SendTCPMess(textMess, chatPhone, app.selfInfo.phone);
                            // The text is sent before the marker is added, so only the stored copy
                            // can carry the extra space. This path appends it when isParity is
                            // true for the decoded length, and the direct path when it is false,
                            // so one space (say length 4 becoming 5) sets the marker that bindView
                            // reads.
                            String decoded = app.DecodeString(textMess);
                            if (app.isParity(decoded.length())) {
                                decoded = decoded + " ";
                            }
                            textMess = app.EncodeString(decoded);
                            app.dbControl.addRec_messages(chatPhone, textMess, app.getCurrentDateTime(), 0, 1);
                            editTextMessage.setText("");
                            Log.d("testMess", "send tcp to" + validSub.phone);
                            // The last Amplitude argument records whether the status was 2 (true)
                            // or 3 (false).
                            if (validSub.statusOnline == 2) {
                                app.LogAmplitude("MESSAGE_SEND", true, "messSent", false, "true");
                            } else {
                                app.LogAmplitude("MESSAGE_SEND", true, "messSent", false, "false");
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.info_only_direct_Mess), Toast.LENGTH_SHORT).show();
                            Log.d("testMess", " !!NOT!! send tcp to" + validSub.phone);
                        }
                        break;
                    case 1:
                    case 0:
                        // Statuses 0 and 1 send straight to the contact's valid_ip and valid_port,
                        // with no directMessNow check.
                        app.SendMessage(textMess, validSub.valid_ip, validSub.valid_port, "text", chatPhone);
                        String decoded = app.DecodeString(textMess);
                        if (!app.isParity(decoded.length())) {
                            decoded = decoded + " ";
                        }
                        textMess = app.EncodeString(decoded);
                        app.dbControl.addRec_messages(chatPhone, textMess, app.getCurrentDateTime(), 0, 1);
                        editTextMessage.setText("");
                        Log.d("testMess", " ---connectionSub " + app.connectionSub.toString());
                        Log.d("testMess", " ---validSub " + validSub.toString());
                        Log.d("testMess", "send direct to" + validSub.phone);
                        app.LogAmplitude("MESSAGE_SEND", true, "messSent", true, "true");
                        break;
                }
            } else {
                Log.d("testMess", " !!NOT found user in server" + validSub.phone);
            }
            // Forces a requery so the stored message appears and the list scrolls to it.
            update();
        }
    }

    /**
     * Each check guards against calls made before the loader exists. onContentChanged makes the
     * started loader reload and deliver a new cursor to onLoadFinished, and notifyDataSetChanged
     * refreshes the rows right away.
     */
    private void update() {
        if (getSupportLoaderManager() != null) {

            if (getSupportLoaderManager().getLoader(0) != null) {

                getSupportLoaderManager().getLoader(0).onContentChanged();
                if (mCursorAdapter != null) {
                    mCursorAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class MyCursorAdapter extends CursorAdapter {

        public MyCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutId = getViewLayout(cursor);
            return inflater.inflate(layoutId, parent, false);
        }

        @Override
        public int getViewTypeCount() {
            // Two row types, one per layout, so ListView recycles left rows only as left rows and
            // right rows only as right rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Log.d("tag_view", "get item view type");
            // Uses the adapter's own cursor field. Moving it is harmless because CursorAdapter
            // repositions the cursor before newView and bindView. Type 1 pairs with the left
            // layout chosen for isMine 0, and type 0 with the right layout; with no cursor, type 0
            // is returned.
            if (mCursor != null) {
                Log.d("tag_view", "move cursor to position");
                mCursor.moveToPosition(position);
                String isMine = mCursor.getString(5);
                if (isMine.equals("0")) {
                    return 1;
                } else {
                    return 0;

                }
            } else {
                Log.d("tag_view", "m cursor =null return 1");
                return 0;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // getCursor() is the cursor passed in, already positioned on this row.
            Log.d("cr", "txtview = - " + getCursor().getString(2));

            TextView textview = (TextView) view.findViewById(R.id.comment);
            if (textview != null) {

                textview.setText(app.DecodeString(getCursor().getString(2)));
                // The parity of the decoded length is the delivery marker set in SendMessProc:
                // true gives a filled bubble with color_text, false an outlined bubble in that
                // side's system color.
                boolean parity = app.isParity(app.DecodeString(getCursor().getString(2)).length());

                // Any isMine other than 0 gets the right blue bubble and 0 gets the left green
                // one, matching getViewLayout.
                if (!getCursor().getString(5).equals("0")) {
                    if (parity) {
                        textview.setBackgroundResource(R.drawable.right_blue_fill);
                        textview.setTextColor(getResources().getColor(R.color.color_text));
                    } else {
                        textview.setBackgroundResource(R.drawable.right_blue_str);
                        textview.setTextColor(getResources().getColor(R.color.systemBlue));
                    }
                } else {
                    if (parity) {
                        textview.setBackgroundResource(R.drawable.left_green_fill);
                        textview.setTextColor(getResources().getColor(R.color.color_text));
                    } else {
                        textview.setBackgroundResource(R.drawable.left_green_str);
                        textview.setTextColor(getResources().getColor(R.color.systemGreen));
                    }
                }

            }
            ImageView imageview = (ImageView) view.findViewById(R.id.avatar);
            if (imageview != null) {
                // A row with an avatar view shows the contact's photo, or the default icon when
                // photoUri is null or empty.
                if ((photoUri == null) || (photoUri == "")) {
                    imageview.setImageResource(R.drawable.default_user_icon_80px);
                } else {
                    imageview.setImageURI(Uri.parse(photoUri));
                }
            }
        }

        /**
         * Chooses layout_left for isMine 0 and layout_right otherwise; getItemViewType must agree
         * so that recycled views have the matching layout.
         */
        private int getViewLayout(Cursor cursor) {
            Log.d("cr", "cur5=" + cursor.getString(5));
            Log.d("parity", "cur4=" + cursor.getString(4));
            Log.d("parity", "cur3=" + cursor.getString(3));
            Log.d("parity", "cur2=" + cursor.getString(2));
            String isMine = cursor.getString(5);
            return isMine.equals("0") ? R.layout.layout_left : R.layout.layout_right;
        }

    }
}
