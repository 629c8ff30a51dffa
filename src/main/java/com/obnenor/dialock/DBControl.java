/*
 * Wraps one SQLite database with calls, conversations, favorites and messages tables, offering
 * read-all, insert and delete calls per table. open must run first, since it is the only place db
 * is assigned and every other method uses db. Reads return open cursors that the caller must
 * close, and writes build their values with ContentValues.
 */
package com.obnenor.dialock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBControl {



    private static final String DB_NAME = "db.sqlite";
    private static final int DB_VERSION = 31;
    private static final String DB_TABLE_messages = "messages";
    private static final String DB_TABLE_calls= "calls";
    private static final String DB_TABLE_favorites = "favorites";
    private static final String DB_TABLE_conversations= "conversations";
    private static final String COLUMN_ID = "_id";

    private static final String LOG_TAG = "TAG_base";


    /**
     * Null until open is called, and every later call goes through this handle.
     */
    private SQLiteDatabase db;

    private final Context mCtx;

    public DBControl(Context ctx) {  mCtx = ctx;}

    public void open() {
        // Gets the writable database from OpenHelper.instance(). open then logs the version, the
        // size limit and the row count of each of the four tables, closing each counting cursor
        // right away.
        db = OpenHelper.instance().getWritableDatabase();


        Log.d(LOG_TAG, "open");
        Log.d(LOG_TAG, "version =" + db.getVersion());
        Log.d(LOG_TAG, "maxSize =" + db.getMaximumSize());
        Cursor cursor;
        cursor=db.query(DB_TABLE_messages, null, null, null, null, null, null );
        Log.d(LOG_TAG, "-----messagesSize =" + cursor.getCount());
        cursor.close();
        cursor=db.query(DB_TABLE_conversations, null, null, null, null, null, null );
        Log.d(LOG_TAG, "conversationsSize =" + cursor.getCount());
        cursor.close();
        cursor=db.query(DB_TABLE_calls, null, null, null, null, null, null );
        Log.d(LOG_TAG, "--------callsSize =" + cursor.getCount());
        cursor.close();
        cursor=db.query(DB_TABLE_favorites, null, null, null, null, null, null );
        Log.d(LOG_TAG, "----favoritesSize =" + cursor.getCount());
        cursor.close();
        Log.d(LOG_TAG, "-----");

    }


    /**
     * The returned cursor holds every row and column of the table and stays open until the caller
     * closes it.
     */
    public Cursor getAllData_calls() {
        Log.d(LOG_TAG, "-----getAllData_calls");
        return db.query(DB_TABLE_calls, null, null, null, null, null, null);
    }

    public Cursor getAllData_conversations() {
        Log.d(LOG_TAG, "-----getAllData_conversations");
        return db.query(DB_TABLE_conversations, null, null, null, null, null, null);
    }

    public Cursor getAllData_favorites() {
        Log.d(LOG_TAG, "-----getAllData_favorites");
        // Unlike the other read methods, this one returns only the _id and phoneNumber columns.
        return db.query(DB_TABLE_favorites, new String[] {COLUMN_ID, "phoneNumber"}, null, null, null, null, null);
    }

    public Cursor getAllData_messages() {
        Log.d(LOG_TAG, "-----getAllData_messages");
        return db.query(DB_TABLE_messages, null, null, null,  null, null, null);
    }

    public void delRec_calls(long id) {
        // The id is a long, so putting it into the where clause gives a plain numeric match such
        // as _id=42, and when no row matches, nothing is deleted.
        db.delete(DB_TABLE_calls, COLUMN_ID + "=" + id, null);
        Log.d(LOG_TAG, "-----delRec_calls" + "==phone= \"" + ""+id+ "\"");
        Log.d(LOG_TAG, "-----delRec_calls");
    }

    public void delRec_conversations(long id) {
        db.delete(DB_TABLE_conversations, COLUMN_ID + "=" + id, null);
        Log.d(LOG_TAG, "-----delRec_conversations");
    }


    public void delRec_favorites(String number) {
        // The number is bound as a parameter, and every favorites row holding it is removed, so
        // duplicates go together.
        db.delete(DB_TABLE_favorites, "phoneNumber" + "= ?", new String[] {String.valueOf(number)});
        Log.d(LOG_TAG, "-----delRec_favorites");
    }

    public void delAll_favorites() {
        // A null where clause deletes all rows of the table.
        db.delete(DB_TABLE_favorites, null, null);
        Log.d(LOG_TAG, "-----delAll_favorites");
    }

    public void delAll_calls() {
        db.delete(DB_TABLE_calls, null, null);
        Log.d(LOG_TAG, "-----delAll_calls");
    }

    public void delAll_conversations() {
        db.delete(DB_TABLE_conversations, null, null);
        Log.d(LOG_TAG, "-----delAll_conversations");
    }

    public void delAll_messages() {
        db.delete(DB_TABLE_messages, null, null);
        Log.d(LOG_TAG, "-----delAll_messages");
    }



    public void delRec_messages(long id) {
        db.delete(DB_TABLE_messages, COLUMN_ID + "=" + id, null);
        Log.d(LOG_TAG, "-----delRec_messages");
    }


    /**
     * Inserts one call row, storing isMine as an int and date and timeElapsed as strings in the
     * form the caller passes.
     */
    public void addRec_calls(String phone, String date, String timeElapsed, int isMine) {
        ContentValues cv = new ContentValues();
        cv.put("phone", phone);
        cv.put("date", date);
        cv.put("timeElapsed", timeElapsed);
        cv.put("isMine", isMine);
        db.insert(DB_TABLE_calls, null, cv);
        Log.d(LOG_TAG, "-----addRec_calls");
        Log.d(LOG_TAG, "-----timeElapsed" +timeElapsed);

    }

    public void addRec_conversations(String phoneNumber, String lastMessageText, String lastMessageDate, int isRead) {
        ContentValues cv = new ContentValues();
        cv.put("phoneNumber", phoneNumber);
        cv.put("lastMessageText", lastMessageText);
        cv.put("lastMessageDate", lastMessageDate);
        cv.put("isRead", isRead);
        db.insert(DB_TABLE_conversations, null, cv);
        Log.d(LOG_TAG, "-----addRec_conversations");
    }


    /**
     * Nothing in this method checks whether the number is already stored before inserting.
     */
    public void addRec_favorites(String phoneNumber) {
        ContentValues cv = new ContentValues();
        cv.put("phoneNumber", phoneNumber);
        db.insert(DB_TABLE_favorites, null, cv);
        Log.d(LOG_TAG, "-----addRec_favorites");
    }

    public void addRec_messages(String phoneNumber, String messageText, String date, int isRead, int isMine) {
        ContentValues cv = new ContentValues();
        cv.put("phoneNumber", phoneNumber);
        cv.put("messageText", messageText);
        cv.put("date", date);
        cv.put("isRead", isRead);
        cv.put("isMine", isMine);
        db.insert(DB_TABLE_messages, null, cv);
        Log.d("TAG_comm_test", "-----add.messageText:" + messageText);
    }

    /**
     * Sets isRead on every message of that number whose isMine matches, and writes phoneNumber
     * back unchanged. For example, ("555", 1, 0) sets isRead to 1 on all rows with phoneNumber 555
     * and isMine 0, and the logged count is the number of rows changed.
     */
    public void updateRec_messages(String phoneNumber, int isRead, int isMine) {
        ContentValues cv = new ContentValues();
        cv.put("phoneNumber", phoneNumber);
        cv.put("isRead", isRead);
        int count = db.update(DB_TABLE_messages, cv, "phoneNumber=? and isMine=?",
                new String[] {String.valueOf(phoneNumber), String.valueOf(isMine)});
        Log.d(LOG_TAG, "-----updateRec_messages count= " + count);
    }


}
