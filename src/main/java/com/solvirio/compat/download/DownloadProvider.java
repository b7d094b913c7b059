/*
 * Keeps downloads in an in-memory SQLite table and starts one DownloadThread for each inserted
 * row. The thread writes its progress back through updateDownload and reports its end through
 * downloadEnded. A delete cancels a running download through the mThreads map, which holds only
 * downloads that have not ended yet. Queries read the table directly.
 */
package com.solvirio.compat.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the downloads of com.solvirio.compat.DownloadManager as rows of a table and runs each
 * one on its own DownloadThread. The table lives in memory, so downloads end with the process.
 */
public class DownloadProvider extends ContentProvider {

    static final String TABLE = "downloads";

    /**
     * The thread moves a row from pending to running, then to successful or failed; these are the
     * values of the status column.
     */
    static final int STATUS_PENDING = 1;
    static final int STATUS_RUNNING = 2;
    static final int STATUS_SUCCESSFUL = 8;
    static final int STATUS_FAILED = 16;

    private SQLiteOpenHelper mOpenHelper;
    private SystemFacade mSystemFacade;
    /**
     * Guarded by its own lock, because delete runs on the caller's thread while downloadEnded runs
     * on the download's thread.
     */
    private final Map<Long, DownloadThread> mThreads = new HashMap<Long, DownloadThread>();

    @Override
    public boolean onCreate() {
        mSystemFacade = new RealSystemFacade(getContext());
        mOpenHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uri TEXT, title TEXT, local_uri TEXT, allowed_network_types INTEGER, "
                        + "status INTEGER, reason INTEGER, bytes_so_far INTEGER, total_size INTEGER, "
                        + "last_modified_timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the caller's values, so the defaults below never change them; a status, reason,
        // size or timestamp given by the caller is overwritten.
        ContentValues row = new ContentValues(values);
        row.put("status", STATUS_PENDING);
        row.put("reason", 0);
        row.put("bytes_so_far", 0);
        // Stays -1 until the thread reads the content length.
        row.put("total_size", -1);
        row.put("last_modified_timestamp", mSystemFacade.currentTimeMillis());
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, row);

        // The thread gets the caller's values rather than the stored row; only the path of
        // local_uri is used, as the destination file.
        DownloadThread thread = new DownloadThread(this, mSystemFacade, id, values.getAsString("uri"),
                Uri.parse(values.getAsString("local_uri")), values.getAsInteger("allowed_network_types"));
        // Registered before the thread starts, so a delete right after insert finds it and a quick
        // downloadEnded never runs before the put.
        synchronized (mThreads) {
            mThreads.put(id, thread);
        }
        mSystemFacade.startThread(thread);
        // The returned URI ends in the new id, which DownloadManager.enqueue reads back with
        // parseId.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection returns every column of the table.
        return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Deleting a download's row stops its thread, which then drops the partial file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The row is chosen only by the id at the end of the URI; the selection and its arguments
        // are not used.
        long id = ContentUris.parseId(uri);
        synchronized (mThreads) {
            // Removing the entry here means the thread's later downloadEnded finds nothing; cancel
            // only sets a flag, which the thread checks between reads.
            DownloadThread thread = mThreads.remove(id);
            if (thread != null) {
                thread.cancel();
            }
        }
        // Returns 1 when the row existed and 0 otherwise.
        return mOpenHelper.getWritableDatabase().delete(TABLE, "_id = ?", new String[] {Long.toString(id)});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Called by the download's thread with its progress or end.
     */
    void updateDownload(long id, ContentValues values) {
        // Every change stamps the time, which is the default sort column of DownloadManager.Query.
        values.put("last_modified_timestamp", mSystemFacade.currentTimeMillis());
        // Once the row is deleted, an update from a still-running thread matches no row and
        // changes nothing.
        mOpenHelper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[] {Long.toString(id)});
    }

    void downloadEnded(long id) {
        synchronized (mThreads) {
            mThreads.remove(id);
        }
    }
}
