// Stand-in for SQLiteCursorLoader (support flavour): no registry serves the library; only the
// members this app calls. Runs one query on the helper's database off the main thread; a content
// change while started queries again.
package org.deejdev.database.sqlitecursorloader.support;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import org.deejdev.database.handysqlite.HandySQLiteHelper;

public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
    private final HandySQLiteHelper helper;
    private final boolean distinct;
    private final String table, selection, groupBy, having, orderBy, limit;
    private final String[] columns, selectionArgs;
    private Cursor cursor;

    public SQLiteCursorLoader(Context context, HandySQLiteHelper helper, boolean distinct, String table,
            String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
        super(context);
        this.helper = helper;
        this.distinct = distinct;
        this.table = table;
        this.columns = columns;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = helper.getReadableDatabase().query(distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        c.getCount();
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        if (isReset()) {
            close(c);
            return;
        }
        Cursor old = cursor;
        cursor = c;
        if (isStarted()) super.deliverResult(c);
        if (old != c) close(old);
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) deliverResult(cursor);
        if (takeContentChanged() || cursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor c) {
        close(c);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        close(cursor);
        cursor = null;
    }

    private static void close(Cursor c) {
        if (c != null && !c.isClosed()) c.close();
    }
}
