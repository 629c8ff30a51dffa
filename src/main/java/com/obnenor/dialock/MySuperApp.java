/*
 * Holds the state every screen shares and runs the peer-to-peer calling and messaging side of the
 * app. onCreate loads settings.properties, the stored preferences, the database and the REST
 * client. upStart then reads the phone book, opens a UDP socket, learns the public address by
 * STUN, registers with the server, opens a TCP line, and starts a two-second presence timer that
 * pings each registered contact. Incoming datagrams carry pings, voice frames, texts and call
 * commands. The commands move `state` between idle, inviting, ringing and talking, while
 * recordVoice and Noise move audio for as long as running_call holds. Socket and audio threads
 * post UI-facing work to the main thread through mainHandler.
 */
package com.obnenor.dialock;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The application object every screen casts to: the app's state, its settings, the phone book,
 * the database, and the link to the server and to the other phones (UDP, TCP, voice).
 */
public class MySuperApp extends Application {

    /**
     * Flags the screens read and set; the account and the user's choices among them are kept by
     * SaveSettings.
     */
    public static class FFlags {
        /**
         * netWorkIsConnected starts true and is then set by the "application" broadcast registered
         * in onCreate.
         */
        public boolean startFromPush, netWorkIsConnected = true, delHistAfterExit, stopFlag;
        public boolean directCallNow, directMessNow, encryptCalls, sessionCall;
        public boolean waitFromOffline, notUseServer, proxyStarted;
        /**
         * Persisted by SaveSettings and restored by LoadSettings, like the account phone and the
         * three choice flags below.
         */
        public int currentPage;
        /**
         * currentMessPhone starts as "none" until a conversation sets it.
         */
        public String currentMessPhone = "none", sessionPhone = "";
    }

    /**
     * Lifecycle of each screen: 0 resumed, 1 paused, 2 stopped, -1 destroyed.
     */
    public static class ActivityFlags {
        /**
         * Every screen starts at -1, counting as destroyed until its first lifecycle change is
         * recorded.
         */
        public int aStart_state = -1, aSubs_state = -1, aDial_state = -1;
    }

    private static final String TAG = "TAG_app";
    /**
     * Sent as appVersion when registering, and read back from other users as versionBuild.
     */
    private static final int VERSION_BUILD = 1;
    /**
     * At 8000 samples a second and 2 bytes per sample, sound is 16000 bytes a second. FRAME_BYTES
     * of 320 is 160 samples, or 20 ms, which matches the 20 ms pause in recordVoice.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_BYTES = 320;
    /**
     * Static and filled once in onCreate. Until then, setting() sees only system properties.
     */
    private static Properties settings = new Properties();

    // call state: 0 idle, 1 inviting, 2 ringing, 3 talking; tutState: 0 phone, 1 code, 2 verified
    public int state = 0;
    public int tutState = 0;
    public FFlags fFlags = new FFlags();
    public ActivityFlags activityFlags = new ActivityFlags();
    public Subscriber2 selfInfo = new Subscriber2();
    public ValidSub connectionSub = new ValidSub();
    public UdpClientProxy clientProxy = new UdpClientProxy();
    /**
     * The number an outgoing call waits for while fFlags.waitFromOffline is set; presenceTick
     * invites it once it answers pings.
     */
    public String waitPhone = "waitPhone";
    public String phoneCall = "";
    public String dateCall = "";
    /**
     * periodCall is in seconds. The two times are epoch milliseconds, and 0 means not started.
     */
    public long periodCall, startTimeCall, stopTimeCall;
    /**
     * Set to 0 for an incoming invite and stored with each calls record.
     */
    public int isMine;
    public String voice_IP = "", voice_Port = "";
    /**
     * Volatile because the main thread sets it and the voice and UDP threads read it to stop their
     * loops.
     */
    public volatile boolean running_call;
    public boolean flag_close_activity, flagPlaceHolder, screenOffFlag, startFlag = true;
    public boolean AmplitudeFlag = false;
    public String myCountryCode = "US";
    /**
     * Created in onCreate. It runs upStart's setup, every UDP send and every TCP message write.
     */
    public ThreadPoolExecutor threadPoolExecutor;

    public MyApiService service;
    public DBControl dbControl;
    /**
     * The phone-book adapters keep references to both lists, so MakeAddressBooks refills them in
     * place rather than replacing them.
     */
    public ArrayList<PhoneMy> AddressBook = new ArrayList<>();
    public ArrayList<PhoneToShow> AddressBookToShow = new ArrayList<>();
    public MyBook myBookLoaded = new MyBook("");
    /**
     * The last phone-book cursor stays open here; fetchContacts closes the previous one when it
     * stores a new one.
     */
    public Cursor my_contacts_cursor;
    public ArrayList<FreqContact> freqContacts = new ArrayList<>();

    /**
     * The server's id for this user, taken from postUser and saved with the settings.
     */
    private String userId = "";
    /**
     * The number of started screens, which never goes below 0. SaveStartAction publishes whether
     * it is above 0.
     */
    private int dieCounter = 0;
    /**
     * A synchronized list, but iteration still needs its lock. findSubscriber and presenceTick
     * take it for that.
     */
    private final List<SubscriberExt> subscribers = Collections.synchronizedList(new ArrayList<SubscriberExt>());
    /**
     * Digits-only numbers that the server's TCP line reports as online. It is cleared when that
     * line ends.
     */
    private final Set<String> tcpOnline = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Hands voice frames from the UDP receiver thread to the playback thread in Noise.
     */
    private final LinkedBlockingQueue<byte[]> voiceIn = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private DatagramSocket udpSocket;
    private Socket tcpSocket;
    private ScheduledExecutorService presence;
    private MediaPlayer mediaPlayer;
    /**
     * Counts presence ticks; every fifth one reloads the users from the server.
     */
    private int pingCount = 0;

    /**
     * A setting from assets/settings.properties; a system property "dialock.KEY" overrides it.
     */
    public static String setting(String key) {
        // A system property wins; for example, dialock.server_host replaces server_host. When
        // neither is set, the result is null.
        return System.getProperty("dialock." + key, settings.getProperty(key));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A missing settings file is only logged, and every setting() then falls back to system
        // properties.
        try (InputStream in = getAssets().open("settings.properties")) {
            settings.load(in);
        } catch (IOException e) {
            Log.d(TAG, "no settings: " + e);
        }
        threadPoolExecutor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The region for numbers typed without a country code comes from the SIM, then from the
        // locale, and otherwise stays "US". It is upper-cased because libphonenumber region codes
        // are upper case.
        String iso = tm != null ? tm.getSimCountryIso() : null;
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        if (iso != null && !iso.isEmpty()) myCountryCode = iso.toUpperCase(Locale.US);
        // Settings load first because the stored phone and flags are needed by everything after.
        LoadSettings();
        OpenHelper.initInstance(this);
        dbControl = new DBControl(this);
        dbControl.open();
        apiInit();
        // Any "application" broadcast updates netWorkIsConnected, with a missing extra counting as
        // disconnected, and is passed on to the start screen.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fFlags.netWorkIsConnected = intent.getBooleanExtra("internet_status", false);
                sendBroadcast(new Intent("android.intent.action.myBroadcast_updateActivityStart")
                        .putExtra("some_msg", fFlags.netWorkIsConnected));
            }
        }, new IntentFilter("application"));
    }

    //==================================== settings ===========================================

    public void LoadSettings() {
        // Missing keys take the defaults given here: an empty phone, page 0, and all flags off.
        SharedPreferences sp = getSharedPreferences("diaLock_sett", MODE_PRIVATE);
        selfInfo.phone = sp.getString("phone", "");
        userId = sp.getString("userId", "");
        fFlags.startFromPush = sp.getBoolean("startFromPush", false);
        fFlags.currentPage = sp.getInt("currentPage", 0);
        fFlags.delHistAfterExit = sp.getBoolean("delHistAfterExit", false);
        fFlags.notUseServer = sp.getBoolean("notUseServer", false);
        fFlags.encryptCalls = sp.getBoolean("encryptCalls", false);
    }

    public void SaveSettings() {
        // Must write the same keys that LoadSettings reads. commit writes synchronously, so the
        // values are on disk before the call returns.
        getSharedPreferences("diaLock_sett", MODE_PRIVATE).edit()
                .putString("phone", selfInfo.phone)
                .putString("userId", userId)
                .putBoolean("startFromPush", fFlags.startFromPush)
                .putInt("currentPage", fFlags.currentPage)
                .putBoolean("delHistAfterExit", fFlags.delHistAfterExit)
                .putBoolean("notUseServer", fFlags.notUseServer)
                .putBoolean("encryptCalls", fFlags.encryptCalls)
                .commit();
    }

    public void incDieCounter() {
        dieCounter++;
    }

    public void decDieCounter() {
        if (dieCounter > 0) dieCounter--;
    }

    /**
     * "ActStart" is true while any screen is started; GcmIntentService reads it.
     */
    public void SaveStartAction() {
        // Kept in its own preferences file, apart from the user's settings.
        getSharedPreferences("diaLock_StartAct", MODE_PRIVATE).edit().putBoolean("ActStart", dieCounter > 0).commit();
    }

    //==================================== phone book =========================================

    public MyBook fetchContacts() {
        // Rows come sorted by name, and rows sharing a contact id merge into one User. Each number
        // is normalised before the duplicate check, so two spellings that give the same E.164
        // string count once. Numbers libphonenumber refuses stay as typed, so differently
        // formatted copies of such a number are kept separately.
        MyBook book = new MyBook(selfInfo.phone);
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // Without a cursor, the book holds only the own phone and no users.
        if (c == null) return book;
        // A LinkedHashMap keeps contacts in the order of their first row, which is alphabetical.
        LinkedHashMap<String, User> users = new LinkedHashMap<>();
        while (c.moveToNext()) {
            User user = users.get(c.getString(0));
            if (user == null) {
                user = new User();
                user.name = c.getString(1);
                user.uriPhoto = c.getString(3);
                users.put(c.getString(0), user);
            }
            String number = MakeValidNumber(c.getString(2));
            if (!user.phones.contains(number)) user.phones.add(number);
        }
        book.users.addAll(users.values());
        // The new cursor is stored before the old one is closed, so my_contacts_cursor never
        // points at a closed cursor.
        Cursor old = my_contacts_cursor;
        my_contacts_cursor = c;
        if (old != null) old.close();
        return book;
    }

    private File bookFile() {
        return new File(getFilesDir(), "book.json");
    }

    /**
     * myBookLoaded becomes the phone book as last sent to the server (empty before that).
     */
    public void LoadBookFile() {
        // A missing file, a read error, or JSON without users gives an empty book for the own
        // phone. A first start therefore counts every contact as new.
        MyBook book = null;
        try (FileReader r = new FileReader(bookFile())) {
            book = gson.fromJson(r, MyBook.class);
        } catch (IOException e) {
            Log.d(TAG, "no book file");
        }
        myBookLoaded = book != null && book.users != null ? book : new MyBook(selfInfo.phone);
    }

    private void SaveBookFile(MyBook book) {
        // A failed write is only logged; myBookLoaded still becomes the new book.
        try (FileWriter w = new FileWriter(bookFile())) {
            gson.toJson(book, w);
        } catch (IOException e) {
            Log.d(TAG, "book not saved " + e);
        }
        myBookLoaded = book;
    }

    /**
     * Rebuilds AddressBook (one row a number) and AddressBookToShow (one row a contact) in place,
     * so the adapters that hold these lists see the change.
     */
    private void MakeAddressBooks(MyBook book) {
        AddressBook.clear();
        AddressBookToShow.clear();
        for (User user : book.users) {
            PhoneToShow show = new PhoneToShow();
            show.name = user.name;
            show.uri_str = user.uriPhoto;
            // show.phones shares the User's own list, while AddressBook gets one PhoneMy per
            // number.
            show.phones = user.phones;
            // Until MarkBookFromServer finds a registered number, phoneServer is the contact's
            // first number, or "" when it has none.
            show.phoneServer = user.phones.isEmpty() ? "" : user.phones.get(0);
            for (String phone : user.phones) {
                PhoneMy my = new PhoneMy();
                my.phones = phone;
                my.name = user.name;
                my.uri_str = user.uriPhoto;
                AddressBook.add(my);
            }
            AddressBookToShow.add(show);
        }
        MarkBookFromServer();
    }

    /**
     * Marks each contact that has a number of a registered user, and whether that user is online.
     */
    private void MarkBookFromServer() {
        // Flags are reset first, so a contact whose users have dropped out loses its mark. The
        // first registered number found wins.
        for (PhoneToShow show : AddressBookToShow) {
            show.onServer = false;
            show.serverOnline = false;
            for (String phone : show.phones) {
                if (findInListFromServer(phone)) {
                    show.onServer = true;
                    show.phoneServer = phone;
                    show.serverOnline = findInListOnline(phone);
                    break;
                }
            }
        }
    }

    /**
     * The contacts reached most often that do not use the app yet, for the invite dialog.
     */
    public void findMostFrContacts() {
        // Walks numbers from most to least contacted and keeps at most 10. Each kept number is new
        // by digits, not a registered user, and not the own number.
        freqContacts.clear();
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI},
                null, null, ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED + " DESC");
        if (c == null) return;
        Set<String> seen = new HashSet<>();
        while (c.moveToNext() && freqContacts.size() < 10) {
            String phone = MakeValidNumber(c.getString(1));
            // seen.add runs first, so a repeated number is dropped before any server lookup.
            if (seen.add(digits(phone)) && !findInListFromServer(phone) && !digits(phone).equals(digits(selfInfo.phone))) {
                freqContacts.add(new FreqContact(c.getString(0), phone, c.getString(2)));
            }
        }
        c.close();
    }

    /**
     * Compares digits only, so "+1 202-555" and "1202555" match. An unknown number returns the
     * number itself, so callers always get a display string.
     */
    public String FindName(String phone) {
        for (PhoneMy my : AddressBook) {
            if (digits(my.phones).equals(digits(phone))) return my.name;
        }
        return phone;
    }

    /**
     * Returns the first matching entry that has a non-empty photo URI, or null when there is none.
     */
    public String FindUri(String phone) {
        for (PhoneMy my : AddressBook) {
            if (digits(my.phones).equals(digits(phone)) && my.uri_str != null && !my.uri_str.isEmpty()) return my.uri_str;
        }
        return null;
    }

    private static String digits(String phone) {
        // Keeps only 0 to 9, so a null or number-free input gives "" and all such inputs match one
        // another.
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private Phonenumber.PhoneNumber parseValid(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // Parses with myCountryCode as the default region, so national numbers gain that
            // country's code. A parse failure or an invalid number gives null.
            Phonenumber.PhoneNumber proto = util.parse(number, myCountryCode);
            return util.isValidNumber(proto) ? proto : null;
        } catch (NumberParseException e) {
            Log.d("TAG_makeNumber", "NumberParseException was thrown: " + e);
            return null;
        }
    }

    /**
     * A valid number in E.164 form; a number libphonenumber refuses comes back as it was given.
     */
    public String MakeValidNumber(String number) {
        Phonenumber.PhoneNumber proto = parseValid(number);
        return proto == null ? number : PhoneNumberUtil.getInstance().format(proto, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * As MakeValidNumber, but a refused number gives "noneValid".
     */
    public String MakeValidNumberUprade(String number) {
        Phonenumber.PhoneNumber proto = parseValid(number);
        return proto == null ? "noneValid" : PhoneNumberUtil.getInstance().format(proto, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    //==================================== text and time =======================================

    public String EncodeString(String text) {
        // NO_WRAP keeps the Base64 on one line, which fits the single-line JSON of UDP and TCP
        // messages. Text is taken as UTF-8 both ways.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String DecodeString(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public boolean isParity(int length) {
        return length % 2 == 0;
    }

    /**
     * Pads the encoded text with a space when needed so its decoded length is odd: the marker of a
     * message that came through the server.
     */
    public String MakeNotParity(String encoded) {
        // For example, "hi" has length 2, so it is sent as "hi " with length 3; "hey" has length 3
        // and is returned unchanged.
        String text = DecodeString(encoded);
        return isParity(text.length()) ? EncodeString(text + " ") : encoded;
    }

    /**
     * The opposite marking, used for texts that arrive over UDP. For example, "hey" becomes "hey "
     * with length 4, while "ok" is kept as is.
     */
    private String MakeParity(String encoded) {
        String text = DecodeString(encoded);
        return isParity(text.length()) ? encoded : EncodeString(text + " ");
    }

    public String getCurrentDateTime() {
        // Local time in the format the tables store.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The server's ISO-8601 time as the local "yyyy-MM-dd HH:mm:ss" the tables keep.
     */
    public String getMessTimeFromTime(String time) {
        // Joda parses the ISO text, including its offset, to an instant, which is then printed in
        // the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new DateTime(time).toDate());
    }

    //==================================== screens and sounds ==================================

    public void SubscribeActFromItem(String from) {
        Log.d(TAG, "call screen from " + from);
        // NEW_TASK is required because the activity is started from the application context.
        startActivity(new Intent(this, ActivitySubscribe.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void ClearNotify(int id) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
    }

    public void vibration(long time_ms) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.vibrate(time_ms);
    }

    public void PlaySound_start(boolean loop, int resId) {
        // Any current sound is stopped first, so only one player exists at a time.
        PlaySound_stop();
        try {
            // MediaPlayer.create returns null when it fails; the following call then throws, and
            // the catch leaves mediaPlayer null.
            mediaPlayer = MediaPlayer.create(this, resId);
            mediaPlayer.setLooping(loop);
            mediaPlayer.start();
        } catch (RuntimeException e) {
            Log.d(TAG, "sound not played " + e);
            mediaPlayer = null;
        }
    }

    public void PlaySound_stop() {
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException in some player states. It is ignored so that
                // release always runs.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void LogAmplitude(String event, boolean status, String step, boolean direct, String value) {
        // Does nothing unless AmplitudeFlag is set. A JSON error leaves out only the remaining
        // properties.
        if (!AmplitudeFlag) return;
        JSONObject properties = new JSONObject();
        try {
            properties.put("STATUS", status);
            properties.put("STEP", step);
            properties.put("DIRECT", direct);
            properties.put("VALUE", value);
        } catch (JSONException ignored) {
        }
        Amplitude.getInstance().logEvent(event, properties);
    }

    public void DelAllHistAfterExit() {
        dbControl.delAll_calls();
    }

    /**
     * Stops the call, the sounds, the presence timer and both links to the network.
     */
    public void ExitProcedure() {
        // Clearing running_call ends both voice loops. Closing the UDP socket ends the receive
        // loop, and closing the TCP socket ends the reader thread.
        running_call = false;
        PlaySound_stop();
        if (presence != null) presence.shutdownNow();
        presence = null;
        try {
            if (tcpSocket != null) tcpSocket.close();
        } catch (IOException ignored) {
        }
        tcpSocket = null;
        if (udpSocket != null) udpSocket.close();
        udpSocket = null;
        SaveSettings();
    }

    //==================================== server =============================================

    public void apiInit() {
        // Builds the REST client against the settings' server_host and rest_port.
        service = new RestAdapter.Builder()
                .setEndpoint("http://" + setting("server_host") + ":" + setting("rest_port"))
                .build().create(MyApiService.class);
    }

    /**
     * After sign-in and at each start: opens the UDP socket, learns the global address by STUN,
     * registers, uploads or updates the phone book, posts the addresses, opens the TCP link and
     * starts pinging the contacts that use the app.
     */
    public void upStart() {
        // Without a stored phone there is no account, so nothing starts.
        if (selfInfo.phone.equals("")) return;
        // Shuts down what an earlier start left open before new sockets and a new timer are made.
        ExitProcedure();
        LoadBookFile();
        // before is the book last sent to the server. The fresh book is saved at once, so the next
        // start diffs against it.
        final MyBook before = myBookLoaded;
        final MyBook book = fetchContacts();
        SaveBookFile(book);
        MakeAddressBooks(book);
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Port 0 lets the system choose a free port, which is then reported as
                    // local_port.
                    DatagramSocket socket = new DatagramSocket(new InetSocketAddress(setting("bind_ip"), 0));
                    udpSocket = socket;
                    selfInfo.local_ip = setting("bind_ip");
                    selfInfo.local_port = String.valueOf(socket.getLocalPort());
                    try {
                        // If STUN fails, the local address is also posted as the global one.
                        Stun.Info info = Stun.resolveMyInfo(socket);
                        selfInfo.global_ip = info.GlobalIP;
                        selfInfo.global_port = info.GlobalPort;
                    } catch (StunException e) {
                        selfInfo.global_ip = selfInfo.local_ip;
                        selfInfo.global_port = selfInfo.local_port;
                    }
                    selfInfo.is_open = true;
                    selfInfo.appVersion = VERSION_BUILD;
                    selfInfo.os = "android " + Build.VERSION.RELEASE;
                    // The receiver starts before registration, so answers to the first pings are
                    // not lost.
                    startUdpReceiver(socket);
                } catch (IOException e) {
                    Log.d(TAG, "no udp socket " + e);
                    // Without a socket, none of registration, TCP or the presence timer is
                    // started.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        registerOnServer(book, before);
                    }
                });
                // openTcp connects synchronously, so it runs here on the pool thread rather than
                // on the main thread.
                openTcp();
                presence = Executors.newSingleThreadScheduledExecutor();
                // The first tick comes after 1 s, and each later one 2 s after the previous tick
                // ends.
                presence.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        presenceTick();
                    }
                }, 1, 2, TimeUnit.SECONDS);
            }
        });
    }

    private void registerOnServer(final MyBook book, final MyBook before) {
        service.postUser(selfInfo, new Callback<JsonElementPostUsers>() {
            @Override
            public void success(JsonElementPostUsers result, Response response) {
                userId = result.id;
                SaveSettings();
                Callback<JsonElemResult> bookDone = new Callback<JsonElemResult>() {
                    @Override
                    public void success(JsonElemResult result, Response response) {
                        refreshSubscribers();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "phone book not sent " + error);
                    }
                };
                // An empty book on the server gets a full upload. Otherwise only the difference
                // from the book sent last time is sent.
                if (result.phone_book_empty) {
                    ClearPhoneBookToUpload upload = new ClearPhoneBookToUpload();
                    upload.id = userId;
                    for (User user : book.users) upload.phone_book.add(user.GetClearUser());
                    service.upload_phonebook(upload, bookDone);
                } else {
                    ClearUpdateData update = new ClearUpdateData();
                    update.user_id = userId;
                    // For example, if before has A with p1 and p2 and now A has p1 and p3, then p2
                    // is deleted. A is re-added in full because p3 was never sent.
                    Set<String> now = new HashSet<>();
                    for (User user : book.users) now.addAll(user.phones);
                    Set<String> sent = new HashSet<>();
                    for (User user : before.users) {
                        sent.addAll(user.phones);
                        for (String phone : user.phones) {
                            if (!now.contains(phone)) update.delete_phones.add(phone);
                        }
                    }
                    for (User user : book.users) {
                        if (!sent.containsAll(user.phones)) update.add_array.add(user.GetClearUser());
                    }
                    service.update_phonebook(update, bookDone);
                }
                // Posted right after the book request, without waiting for its answer.
                postMyAddress();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "not registered " + error);
            }
        });
    }

    private void postMyAddress() {
        service.postMyAddress(selfInfo.phone, selfInfo.local_ip, Integer.parseInt(selfInfo.local_port),
                selfInfo.global_ip, Integer.parseInt(selfInfo.global_port), new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement element, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "address not posted " + error);
                    }
                });
    }

    /**
     * Loads the registered users of the phone book with their addresses, keeping the ping state of
     * those already known.
     */
    private void refreshSubscribers() {
        // Nothing changes unless status is true and a result list is present.
        service.getUsers(userId, new Callback<JsonElemResultSubGet>() {
            @Override
            public void success(JsonElemResultSubGet result, Response response) {
                if (result.status == null || !result.status || result.result == null) return;
                List<SubscriberExt> fresh = new ArrayList<>();
                for (SubscriberGet get : result.result) {
                    // An existing entry, matched by digits, is reused, so its ping state survives
                    // the reload.
                    SubscriberExt ext = findSubscriber(get.phone);
                    if (ext == null) ext = new SubscriberExt();
                    ext.subscriber = get;
                    fresh.add(ext);
                }
                // The list is swapped under its lock, so presenceTick copies either the old list
                // or the new one, never a mix.
                synchronized (subscribers) {
                    subscribers.clear();
                    subscribers.addAll(fresh);
                }
                updateContacts();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "users not loaded " + error);
            }
        });
    }

    /**
     * Matches by digits only. The lock is held because the presence timer and the main thread both
     * read the list.
     */
    private SubscriberExt findSubscriber(String phone) {
        synchronized (subscribers) {
            for (SubscriberExt ext : subscribers) {
                if (digits(ext.subscriber.phone).equals(digits(phone))) return ext;
            }
        }
        return null;
    }

    private void updateContacts() {
        MarkBookFromServer();
        sendBroadcast(new Intent("android.intent.action.myBroadcast_UpdateContacts").putExtra("some_msg_new", "offBar"));
    }

    public boolean findInListFromServer(String phone) {
        return findSubscriber(phone) != null;
    }

    /**
     * Counts routes 0 to 2 as online. Only route 3 counts as offline.
     */
    public boolean findInListOnline(String phone) {
        int status = findInListOnlineVoid(phone).statusOnline;
        return status >= 0 && status <= 2;
    }

    /**
     * The route to a registered user: 0 answers pings on its global address, 1 on its local one,
     * 2 only on the server (call through the relay to its global address), 3 offline (push).
     */
    public ValidSub findInListOnlineVoid(String phone) {
        // An unknown number gets a fresh ValidSub with only its default values.
        ValidSub valid = new ValidSub();
        SubscriberExt ext = findSubscriber(phone);
        if (ext == null) return valid;
        SubscriberGet sub = ext.subscriber;
        valid.indexFind = subscribers.indexOf(ext);
        valid.phone = sub.phone;
        valid.versionBuild = sub.appVersion;
        valid.valid_ip = sub.global_ip;
        valid.valid_port = sub.global_port;
        // A global answer wins over a local one. Only the local route switches the address to
        // local_ip:local_port.
        if (ext.globalOnline) {
            valid.statusOnline = 0;
        } else if (ext.localOnline) {
            valid.statusOnline = 1;
            valid.valid_ip = sub.local_ip;
            valid.valid_port = sub.local_port;
        } else {
            valid.statusOnline = ext.serverOnline ? 2 : 3;
        }
        return valid;
    }

    /**
     * Every two seconds: pings each registered contact on both addresses, ages the ping states,
     * reloads the addresses now and then, and calls a waited-for offline contact once it is back.
     */
    private void presenceTick() {
        // Works on a copy, so the lock is not held while pings are sent.
        List<SubscriberExt> copy;
        synchronized (subscribers) {
            copy = new ArrayList<>(subscribers);
        }
        for (SubscriberExt ext : copy) {
            ext.resetPingStatus();
            // Server presence is read from what the TCP line reported, compared by digits.
            ext.setServerOnline(tcpOnline.contains(digits(ext.subscriber.phone)));
            // The selector is echoed back in acceptedOnline: "0" marks the local address and "1"
            // the global one.
            sendPing(ext.subscriber.local_ip, ext.subscriber.local_port, "0");
            sendPing(ext.subscriber.global_ip, ext.subscriber.global_port, "1");
        }
        pingCount++;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every fifth tick, about every ten seconds, the user list is reloaded from the
                // server.
                if (pingCount % 5 == 0) refreshSubscribers();
                updateContacts();
                // While inviting a contact that was offline, as soon as it answers a ping on
                // either address, the invite goes to it directly and the wait ends.
                if (fFlags.waitFromOffline && state == 1) {
                    ValidSub valid = findInListOnlineVoid(waitPhone);
                    if (valid.statusOnline == 0 || valid.statusOnline == 1) {
                        fFlags.waitFromOffline = false;
                        connectionSub = valid;
                        SendMessage("call_invite", valid.valid_ip, valid.valid_port, "command", valid.phone);
                    }
                }
            }
        });
    }

    private void sendPing(String ip, String port, String selector) {
        PingPrimitives ping = new PingPrimitives();
        ping.type = "ping";
        ping.data = selector;
        sendUdp(ping, ip, port);
    }

    //==================================== UDP ================================================

    /**
     * Sends a command ("call_invite", "call_accept", "call_deny", "call_cancel", "call_end") or an
     * encoded text (type "text") to the phone at ip:port.
     */
    public void SendMessage(String message, String ip, String port, String type, String phone) {
        PingPrimitives mess = new PingPrimitives();
        mess.type = type;
        mess.data = message;
        Log.d("TAG_comm", "send " + type + " " + message + " to " + phone + " " + ip + ":" + port);
        sendUdp(mess, ip, port);
    }

    private void sendUdp(final PingPrimitives mess, final String ip, final String port) {
        final DatagramSocket socket = udpSocket;
        // Before upStart, after ExitProcedure, or without an address, the message is silently
        // dropped.
        if (socket == null || ip == null || port == null) return;
        // uuid always carries the own phone; receivers use it to find the sender. msgID is new for
        // every send.
        mess.uuid = selfInfo.phone;
        mess.msgID = UUID.randomUUID().toString();
        mess.ip = ip;
        mess.port = port;
        // The send runs on the pool, so callers on the main thread never touch the network.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A port that does not parse is caught along with send errors, and only
                    // logged.
                    byte[] data = gson.toJson(mess).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), Integer.parseInt(port)));
                } catch (IOException | NumberFormatException e) {
                    Log.d(TAG, "udp not sent to " + ip + ":" + port + " " + e);
                }
            }
        });
    }

    private void startUdpReceiver(final DatagramSocket socket) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One 64 KiB buffer covers any UDP payload and is reused. Each packet is decoded
                // before the next receive overwrites it.
                byte[] buf = new byte[65536];
                // When ExitProcedure closes the socket, receive throws and is logged, and the
                // closed check ends the loop.
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                        // Malformed JSON throws a RuntimeException, so that datagram is dropped
                        // and the loop goes on.
                        final PingPrimitives mess = gson.fromJson(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), PingPrimitives.class);
                        final String ip = packet.getAddress().getHostAddress();
                        final String port = String.valueOf(packet.getPort());
                        onUdp(mess, ip, port);
                    } catch (IOException e) {
                        Log.d(TAG, "udp closed " + e);
                    } catch (RuntimeException e) {
                        Log.d(TAG, "bad datagram " + e);
                    }
                }
            }
        }, "udp-receive").start();
    }

    private void onUdp(final PingPrimitives mess, final String ip, final String port) {
        // Pings and their answers are handled on the receive thread, and voice is queued there
        // too. Everything else is posted to the main thread.
        switch (mess.type) {
            case "ping":
                // The answer goes to the address the ping came from, not to any address written
                // inside it.
                PingPrimitives answer = new PingPrimitives();
                answer.type = "acceptedOnline";
                answer.data = mess.data;
                sendUdp(answer, ip, port);
                break;
            case "acceptedOnline":
                SubscriberExt ext = findSubscriber(mess.uuid);
                if (ext != null) {
                    // The sender is found by the phone in uuid. A "0" echo marks a local answer,
                    // and anything else a global one.
                    if (mess.data.equals("0")) ext.setLocalPing();
                    else ext.setGlobalPing();
                }
                break;
            case "voice":
                // Frames that arrive when no call is running are dropped.
                if (running_call) voiceIn.offer(Base64.decode(mess.data, Base64.NO_WRAP));
                break;
            default:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mess.type.equals("text")) {
                            // Texts over UDP are marked with even length, unlike server texts.
                            receiveText(mess.uuid, MakeParity(mess.data), getCurrentDateTime());
                        } else {
                            // a call through the relay is answered through the relay's address
                            onCommand(mess.data, mess.uuid, setting("relay_ip").equals(mess.ip) ? mess.ip : ip, port);
                        }
                    }
                });
        }
    }

    private void receiveText(String from, String encoded, String date) {
        dbControl.addRec_messages(from, encoded, date, 0, 0);
        // Both message broadcasts go out for every stored text.
        sendBroadcast(new Intent("android.intent.action.myBroadcast_RecMessage").putExtra("some_msg", "new message"));
        sendBroadcast(new Intent("android.intent.action.myBroadcast_RecMessageActivity").putExtra("some_msg", "new message"));
    }

    /**
     * A call command from the phone at ip:port (the relay's address when the call goes through it).
     */
    private void onCommand(String command, String from, String ip, String port) {
        Log.d("TAG_comm", "command " + command + " from " + from + " state " + state);
        switch (command) {
            case "call_invite":
                // In any state but idle, an invite is refused back to where it came from.
                if (state != 0) {
                    SendMessage("call_deny", ip, port, "command", from);
                    return;
                }
                // The known route is replaced by the packet's own address, so every reply to this
                // call goes back the way the invite came.
                connectionSub = findInListOnlineVoid(from);
                connectionSub.phone = from;
                connectionSub.valid_ip = ip;
                connectionSub.valid_port = port;
                // Ringing an incoming call: isMine is 0, call times are reset, the call screen
                // opens, and the ring loops.
                state = 2;
                isMine = 0;
                phoneCall = from;
                dateCall = getCurrentDateTime();
                periodCall = 0;
                startTimeCall = 0;
                stopTimeCall = 0;
                SubscribeActFromItem("call_invite");
                PlaySound_start(true, R.raw.ring);
                break;
            case "call_accept":
                // An accept counts only while inviting. Audio is then sent to the address the
                // accept came from.
                if (state != 1) return;
                PlaySound_stop();
                state = 3;
                running_call = true;
                voice_IP = ip;
                voice_Port = port;
                recordVoice();
                Noise();
                updateCallScreen(fFlags.proxyStarted ? "server" : "direct");
                break;
            case "call_deny":
            case "call_cancel":
                // A deny or cancel counts only while inviting or ringing. It returns to idle and
                // stores the call with length "0".
                if (state != 1 && state != 2) return;
                PlaySound_stop();
                state = 0;
                dbControl.addRec_calls(phoneCall, dateCall, "0", isMine);
                closeCall();
                break;
            case "call_end":
                // An end counts only while talking. Clearing running_call stops the voice threads,
                // and recordVoice's thread then stores the call with its length.
                if (state != 3) return;
                running_call = false;
                state = 0;
                PlaySound_start(false, R.raw.call_end);
                closeCall();
                break;
        }
    }

    /**
     * The relay or the push for an outgoing call could not be asked for: back to idle, the call
     * screen closed and the user told.
     */
    public void callNotPlaced(RetrofitError error) {
        // The call is stored nowhere. The screen is closed and a toast asks the user to check the
        // connection.
        Log.d(TAG, "call not placed " + error);
        state = 0;
        closeCall();
        Toast.makeText(this, R.string.check_connection, Toast.LENGTH_LONG).show();
    }

    private void closeCall() {
        // The relay is released only if it was started. The flag is cleared first so a second
        // closeCall does not release it again, and the server's answer is ignored.
        if (fFlags.proxyStarted) {
            fFlags.proxyStarted = false;
            service.expelProxy(clientProxy, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement element, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
        flag_close_activity = true;
        updateCallScreen(null);
        sendBroadcast(new Intent("android.intent.action.myBroadcast_UpdateHistory").putExtra("some_msg", "update history"));
    }

    private void updateCallScreen(String direction) {
        // While talking, the elapsed time is added as mm:ss. For example, 125 s gives "02:05", and
        // an unset start gives "00:00".
        Intent intent = new Intent("android.intent.action.mybroadcast").putExtra("some_msg", "state " + state);
        if (direction != null) intent.putExtra("direction", direction);
        if (state == 3) {
            long seconds = startTimeCall == 0 ? 0 : (System.currentTimeMillis() - startTimeCall) / 1000;
            intent.putExtra("timeCall", String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        }
        sendBroadcast(intent);
    }

    //==================================== voice ==============================================

    private byte[] scramble(byte[] frame) {
        // The key sums the character codes of both numbers' digits. A sum does not depend on
        // order, so both ends get the same value. For example, digits "12" and "34" sum to 202;
        // byte 0 is XORed with 202, byte 1 with 233, and byte 2 with 264, whose low byte is 8.
        // Applying the function twice restores the frame.
        byte[] key = (digits(phoneCall) + digits(selfInfo.phone)).getBytes(StandardCharsets.US_ASCII);
        int sum = 0;
        for (byte b : key) sum += b;
        byte[] out = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) out[i] = (byte) (frame[i] ^ (sum + i * 31));
        return out;
    }

    /**
     * The talk, outgoing: microphone frames to voice_IP:voice_Port while the call runs, scrambled
     * when encryptCalls is on. When the call stops it is timed and written to History.
     */
    public void recordVoice() {
        // The start time is set on the main thread before the thread starts, so the one-second
        // screen timer and the stored length share it.
        startTimeCall = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is at least one frame and at least the platform minimum.
                int size = Math.max(FRAME_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                record.startRecording();
                byte[] frame = new byte[FRAME_BYTES];
                while (running_call) {
                    int n = record.read(frame, 0, frame.length);
                    if (n > 0) {
                        PingPrimitives mess = new PingPrimitives();
                        mess.type = "voice";
                        // A short read is trimmed to n bytes, so only recorded sound is sent.
                        byte[] data = java.util.Arrays.copyOf(frame, n);
                        mess.data = Base64.encodeToString(fFlags.encryptCalls ? scramble(data) : data, Base64.NO_WRAP);
                        sendUdp(mess, voice_IP, voice_Port);
                    }
                    try {
                        // Pauses for one frame's time, 20 ms, between reads.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                record.stop();
                record.release();
                // Stores the call when the loop ends. For example, 65900 ms of talk is stored as
                // 65, using whole seconds.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopTimeCall = System.currentTimeMillis();
                        periodCall = (stopTimeCall - startTimeCall) / 1000;
                        dbControl.addRec_calls(phoneCall, dateCall, String.valueOf(periodCall), isMine);
                        sendBroadcast(new Intent("android.intent.action.myBroadcast_UpdateHistory").putExtra("some_msg", "update history"));
                    }
                });
            }
        }, "voice-out").start();
        // Refreshes the call screen's clock every second. Once state leaves 3, the task stops
        // rescheduling itself.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == 3) {
                    updateCallScreen(null);
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * The talk, incoming: the peer's frames to the speaker while the call runs.
     */
    public void Noise() {
        // Frames left from an earlier call are dropped before playback starts.
        voiceIn.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = Math.max(FRAME_BYTES, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
                AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                track.play();
                while (running_call) {
                    try {
                        // The 100 ms timeout lets the loop notice running_call going false even
                        // when no frames arrive.
                        byte[] frame = voiceIn.poll(100, TimeUnit.MILLISECONDS);
                        if (frame != null) {
                            // The same scramble undoes the sender's, so both ends need the same
                            // encryptCalls setting.
                            byte[] pcm = fFlags.encryptCalls ? scramble(frame) : frame;
                            track.write(pcm, 0, pcm.length);
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                track.stop();
                track.release();
            }
        }, "voice-in").start();
    }

    //==================================== TCP ================================================

    private void openTcp() {
        try {
            // Connects synchronously. The socket is stored before the login line because writeTcp
            // sends nothing without it.
            final Socket socket = new Socket(setting("server_host"), Integer.parseInt(setting("tcp_port")));
            tcpSocket = socket;
            TcpLoginMess login = new TcpLoginMess();
            login.from = selfInfo.phone;
            login.command = "login";
            writeTcp(gson.toJson(login));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = in.readLine()) != null) onTcp(line);
                    } catch (IOException e) {
                        Log.d(TAG, "tcp closed " + e);
                    }
                    // Once the line ends, no contact counts as server-online any more.
                    tcpOnline.clear();
                }
            }, "tcp-receive").start();
        } catch (IOException e) {
            Log.d(TAG, "no tcp link " + e);
        }
    }

    /**
     * Synchronized so that lines written from pool threads never interleave. Each message is one
     * JSON object ending in a newline.
     */
    private synchronized void writeTcp(String line) {
        Socket socket = tcpSocket;
        if (socket == null) return;
        try {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "tcp not sent " + e);
        }
    }

    private void onTcp(String line) {
        // Each line must be a JSON object with a "command". Commands other than the three below
        // are ignored.
        JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
        switch (obj.get("command").getAsString()) {
            case "online":
                TcpResp resp = gson.fromJson(obj, TcpResp.class);
                if (resp.from != null) {
                    // "online" adds a batch of numbers, while "status" adds or removes one. Both
                    // are stored as digits.
                    for (String phone : resp.from) tcpOnline.add(digits(phone));
                }
                break;
            case "status":
                TcpOnlineItem item = gson.fromJson(obj, TcpOnlineItem.class);
                if (item.online) tcpOnline.add(digits(item._id));
                else tcpOnline.remove(digits(item._id));
                break;
            case "message":
                final TcpTextMessRec rec = gson.fromJson(obj, TcpTextMessRec.class);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Server texts are marked with odd length and keep the server's time,
                        // turned into local time.
                        receiveText(rec.from, MakeNotParity(rec.message), getMessTimeFromTime(rec.time));
                    }
                });
                break;
        }
    }

    /**
     * Sends an encoded text through the server; it keeps it for a phone that is offline.
     */
    public void SendTCPMess(String message, String to, String from) {
        final TcpMessageMess mess = new TcpMessageMess();
        mess.from = from;
        mess.to = to;
        mess.command = "message";
        mess.message = message;
        // Written on a pool thread because the socket write blocks.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeTcp(gson.toJson(mess));
            }
        });
    }
}
