/*
 * Wraps a ContentProvider's writes in SQLite transactions and decides when to broadcast a change.
 * A single insert, update or delete opens the writable database into mDb, runs the subclass hook,
 * commits, and notifies only if a row was touched. applyBatch marks the calling thread and runs
 * every operation through these same public methods, which then skip their own transaction and
 * only record that something changed; it notifies once after commit. mDb is set before each hook
 * runs, so hooks can use it.
 */
package com.syteza.gallery.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Base of a provider over one SQLite database. Each insert, update and delete runs its
 * *InTransaction hook inside a transaction on mDb and then calls notifyChange(). A batch
 * (bulkInsert, applyBatch) runs in one transaction and notifies once at its end. Queries and
 * types are left to the subclass.
 */
public abstract class GallerySQLiteContentProvider extends ContentProvider {

    /**
     * Created once in onCreate; getWritableDatabase opens or creates the database file on first
     * use.
     */
    private SQLiteOpenHelper mOpenHelper;
    /** True on the thread that is running a batch, so its single operations add no transaction. */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();
    /**
     * Set by operations inside a batch that change rows; read and reset by applyBatch.
     */
    private volatile boolean mNotifyChange;

    protected SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange();

    private boolean applyingBatch() {
        // A thread that never ran applyBatch holds no value, which counts as false.
        return mApplyingBatch.get() != null && mApplyingBatch.get();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        // Inside a batch, the surrounding transaction and the single notify at its end cover this
        // insert.
        if (applyingBatch()) {
            result = insertInTransaction(uri, values);
            if (result != null) {
                mNotifyChange = true;
            }
            return result;
        }
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            // If the hook throws, this is skipped and endTransaction rolls the insert back; the
            // exception then propagates with no notify.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (result != null) {
            notifyChange();
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            // One transaction for all rows: 3 values with one null result commit 2 rows, return 2
            // and notify once; a throw rolls every row back.
            for (ContentValues value : values) {
                if (insertInTransaction(uri, value) != null) {
                    count++;
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        if (applyingBatch()) {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            if (count > 0) {
                mNotifyChange = true;
            }
            return count;
        }
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        if (applyingBatch()) {
            count = deleteInTransaction(uri, selection, selectionArgs);
            if (count > 0) {
                mNotifyChange = true;
            }
            return count;
        }
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        ContentProviderResult[] results;
        boolean notify;
        try {
            mApplyingBatch.set(true);
            mNotifyChange = false;
            results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                // ContentProviderOperation.apply calls back into insert, update or delete here,
                // which see applyingBatch true; the results so far are passed for back-references.
                results[i] = operations.get(i).apply(this, results, i);
            }
            mDb.setTransactionSuccessful();
            // Read before the reset so the next batch starts clean; if any operation throws, this
            // is never reached, the transaction rolls back and nothing is notified.
            notify = mNotifyChange;
            mNotifyChange = false;
        } finally {
            // Cleared even on failure, so later single calls on this thread open their own
            // transactions again.
            mApplyingBatch.set(false);
            mDb.endTransaction();
        }
        if (notify) {
            notifyChange();
        }
        return results;
    }
}
