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

    /** Adds a number to the phone book; a second number for the same name joins that contact. */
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

    /** One table; where() is the clause the uri adds, fill() completes an inserted row. */
    abstract static class Table extends ContentProvider {
        final String columns;
        SQLiteDatabase db;

        Table(String columns) {
            this.columns = columns;
        }

        abstract String where(Uri uri);

        abstract void fill(Uri uri, ContentValues v);

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
            return true;
        }

        String and(Uri uri, String selection) {
            String w = where(uri);
            return w == null ? selection : selection == null || selection.isEmpty() ? w : "(" + w + ") AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Cursor c = db.query("t", projection, and(uri, selection), args, null, null, sort);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues v = new ContentValues(values);
            fill(uri, v);
            long id = db.insert("t", null, v);
            changed(uri);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return changed(uri, db.update("t", values, and(uri, selection), args));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return changed(uri, db.delete("t", and(uri, selection), args));
        }

        int changed(Uri uri, int n) {
            if (n > 0) changed(uri);
            return n;
        }

        void changed(Uri uri) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The rows of Phone.CONTENT_URI. */
    public static class Contacts extends Table {
        public Contacts() {
            super("contact_id INTEGER, display_name TEXT, data1 TEXT, photo_thumb_uri TEXT, times_contacted INTEGER DEFAULT 0");
        }

        @Override
        String where(Uri uri) {
            return null;
        }

        @Override
        void fill(Uri uri, ContentValues v) {
            if (v.containsKey("contact_id")) return;
            v.put("contact_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT contact_id FROM t WHERE display_name = ?),"
                    + " (SELECT IFNULL(MAX(contact_id), 0) + 1 FROM t))", new String[] {String.valueOf(v.getAsString("display_name"))}));
        }
    }

    /** content://sms lists every message, content://sms/sent those of type 2; changes notify content://sms. */
    public static class Sms extends Table {
        public Sms() {
            super("address TEXT, body TEXT, type INTEGER, date INTEGER");
        }

        @Override
        String where(Uri uri) {
            return uri.getPathSegments().contains("sent") ? "type = 2" : null;
        }

        @Override
        void fill(Uri uri, ContentValues v) {
            if (!v.containsKey("type")) v.put("type", 2);
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
        }

        @Override
        void changed(Uri uri) {
            super.changed(SMS);
        }
    }
}
