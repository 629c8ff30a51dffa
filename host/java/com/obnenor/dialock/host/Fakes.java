// Phone-side fakes: the phone book (authority com.android.contacts) and the SMS store (authority
// sms) as in-memory SQLite content providers, as the phone's own apps provide them.
package com.obnenor.dialock.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Fakes {
    public static final Uri PHONES = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    public static final Uri SMS = Uri.parse("content://sms");
    public static final Uri SMS_SENT = Uri.parse("content://sms/sent");

    private Fakes() {}

    /** Registers both providers; call before the app's first query. */
    public static void install() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Sms.class, "sms");
    }

    /** Adds a number to the phone book (a second number for the same name joins that contact). */
    public static Uri addContact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(PHONES, v);
    }

    /** What the SMS app records when it has sent a message: a type 2 row; observers of content://sms hear of it. */
    public static Uri smsSent(String address, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(SMS_SENT, v);
    }

    abstract static class Table extends ContentProvider {
        SQLiteDatabase db;

        abstract String schema();

        abstract String table();

        /** The clause the uri itself adds, or null. */
        String where(Uri uri) {
            return null;
        }

        ContentValues fill(Uri uri, ContentValues v) {
            return v;
        }

        Uri notifyUri(Uri uri) {
            return uri;
        }

        static String and(String a, String b) {
            if (a == null || a.isEmpty()) return b;
            if (b == null || b.isEmpty()) return a;
            return "(" + a + ") AND (" + b + ")";
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE " + table() + " (" + schema() + ")");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Cursor c = db.query(table(), projection, and(where(uri), selection), args, null, null, sort);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(table(), null, fill(uri, new ContentValues(values)));
            changed(uri);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            int n = db.update(table(), values, and(where(uri), selection), args);
            if (n > 0) changed(uri);
            return n;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int n = db.delete(table(), and(where(uri), selection), args);
            if (n > 0) changed(uri);
            return n;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        void changed(Uri uri) {
            getContext().getContentResolver().notifyChange(notifyUri(uri), null);
        }
    }

    /** Phone.CONTENT_URI rows; data/phones/filter/<q> filters by name or number. */
    public static class Contacts extends Table {
        @Override
        String table() {
            return "phones";
        }

        @Override
        String schema() {
            return "_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                    + " data1 TEXT, photo_thumb_uri TEXT, times_contacted INTEGER DEFAULT 0";
        }

        @Override
        String where(Uri uri) {
            int f = uri.getPathSegments().indexOf("filter");
            if (f < 0 || f + 1 >= uri.getPathSegments().size()) return null;
            String q = DatabaseUtils.sqlEscapeString("%" + uri.getPathSegments().get(f + 1) + "%");
            return "display_name LIKE " + q + " OR data1 LIKE " + q;
        }

        @Override
        ContentValues fill(Uri uri, ContentValues v) {
            if (!v.containsKey("contact_id")) {
                long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT contact_id FROM phones WHERE"
                        + " display_name = ?), (SELECT IFNULL(MAX(contact_id), 0) + 1 FROM phones))",
                        new String[] {String.valueOf(v.getAsString("display_name"))});
                v.put("contact_id", id);
            }
            return v;
        }
    }

    /** content://sms lists every message, content://sms/sent type 2, content://sms/inbox type 1. */
    public static class Sms extends Table {
        @Override
        String table() {
            return "sms";
        }

        @Override
        String schema() {
            return "_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, type INTEGER, date INTEGER";
        }

        static int type(Uri uri) {
            String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
            return box.equals("sent") ? 2 : box.equals("inbox") ? 1 : 0;
        }

        @Override
        String where(Uri uri) {
            return type(uri) == 0 ? null : "type = " + type(uri);
        }

        @Override
        ContentValues fill(Uri uri, ContentValues v) {
            if (!v.containsKey("type")) v.put("type", type(uri) == 0 ? 2 : type(uri));
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
            return v;
        }

        @Override
        Uri notifyUri(Uri uri) {
            return SMS;
        }
    }
}
