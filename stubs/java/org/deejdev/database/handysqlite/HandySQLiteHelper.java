// Stand-in for HandySQLite's helper: no registry serves the library; only the members this app calls.
// The first time (no file at dbPath) it copies the asset database there; it then opens that file
// once and hands out the one shared SQLiteDatabase.
package org.deejdev.database.handysqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HandySQLiteHelper {
    private final File dbPath;
    private final CursorFactory factory;
    private SQLiteDatabase db;

    public HandySQLiteHelper(Context context, InputStream assetDb, File dbPath, CursorFactory factory, int version) {
        this.dbPath = dbPath;
        this.factory = factory;
        try (InputStream in = assetDb) {
            if (!dbPath.exists()) copy(in, dbPath);
        } catch (IOException e) {
            throw new HandySQLiteHelperException("Error copying database to " + dbPath, e);
        }
    }

    private static void copy(InputStream in, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(to.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(to)) throw new IOException("cannot rename " + tmp);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath.getPath(), factory, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }

    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }
}
