/*
 * Opens the app's SQLite database through HandySQLiteHelper, which is given the bundled asset
 * db.sqlite and the on-device path. One shared instance is kept: initInstance must run before
 * instance() is used, or instance() returns null. A revision number in shared preferences causes
 * the on-device file to be deleted whenever it differs from DATABASE_REVISION.
 */
package com.obnenor.dialock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.deejdev.database.handysqlite.HandySQLiteHelper;
import org.deejdev.database.handysqlite.HandySQLiteHelperException;

public class OpenHelper extends HandySQLiteHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "db.sqlite";
    /**
     * Changing this value deletes the existing on-device database the next time a helper is built.
     */
    private static final int DATABASE_REVISION = 14;
    private static final String SETTINGS_NAME = "database";
    private static final String SETTING_DATABASE_REVISION = "database_revision";

    private static OpenHelper instance;

    public static void initInstance(Context context) {
        instance = new OpenHelper(context);
    }

    public static OpenHelper instance() {
        return instance;
    }

    public OpenHelper(Context context) {
        super(context, getInput(context), initDatabasePath(context), null, DATABASE_VERSION);
    }

    /**
     * Runs while the constructor's arguments are evaluated, before the superclass opens anything.
     * For example, a stored revision of 13 against 14 deletes the file. If the file is missing or
     * the delete succeeds, 14 is stored. If the delete fails, nothing is stored and the delete is
     * tried again next time. A fresh install reads 0, finds no file and stores 14.
     */
    private static File initDatabasePath(Context context) {
        File databasePath = context.getDatabasePath(DATABASE_NAME);
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (preferences.getInt(SETTING_DATABASE_REVISION, 0) != DATABASE_REVISION) {
            if (!databasePath.exists() || databasePath.delete()) {
                preferences.edit().putInt(SETTING_DATABASE_REVISION, DATABASE_REVISION).apply();
            }
        }
        return databasePath;
    }

    /**
     * A failure to open the asset is rethrown as an unchecked HandySQLiteHelperException, so the
     * constructor fails.
     */
    private static InputStream getInput(Context context) {
        try {
            Log.d("open start", "start");
            return context.getAssets().open(DATABASE_NAME);
        } catch (IOException e) {
            throw new HandySQLiteHelperException("Error reading database from assets", e);
        }
    }

}
