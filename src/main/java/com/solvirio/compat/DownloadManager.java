package com.solvirio.compat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Downloads files over HTTP in the background, for platforms and apps without the system's
 * download manager. The downloads are rows of the app's own download provider
 * (com.solvirio.compat.download.DownloadProvider, authority "<package>.downloads"); a finished
 * download is broadcast as com.solvirio.compat.DOWNLOAD_COMPLETE with its id in
 * extra_download_id.
 */
public class DownloadManager {

    public static final int ORDER_ASCENDING = 1;
    public static final int ORDER_DESCENDING = 2;

    private final ContentResolver mResolver;
    private final Uri mBaseUri;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        // Must match the authority the provider is declared under, "<package>.downloads"; the
        // provider reads only the id from the path.
        mBaseUri = Uri.parse("content://" + packageName + ".downloads/downloads");
    }

    /**
     * Starts the download and returns its id.
     */
    public long enqueue(Request request) {
        ContentValues values = new ContentValues();
        // A null source or destination URI throws NullPointerException here, so the destination
        // must be set before enqueue.
        values.put("uri", request.mUri.toString());
        values.put("local_uri", request.mDestinationUri.toString());
        values.put("title", request.mTitle != null ? request.mTitle.toString() : null);
        values.put("allowed_network_types", request.mAllowedNetworkTypes);
        // The provider answers with the base URI plus the new row id, which parseId reads back.
        return ContentUris.parseId(mResolver.insert(mBaseUri, values));
    }

    /**
     * A cursor over the downloads with the columns _id, uri, title, bytes_so_far, total_size,
     * last_modified_timestamp, local_uri, status and reason.
     */
    public Cursor query(Query query) {
        String selection = null;
        String[] selectionArgs = null;
        if (query.mIds != null) {
            StringBuilder builder = new StringBuilder("_id IN (");
            selectionArgs = new String[query.mIds.length];
            for (int i = 0; i < query.mIds.length; i++) {
                // One placeholder per id, so the ids travel as arguments: three ids give "_id IN
                // (?,?,?)".
                builder.append(i > 0 ? ",?" : "?");
                selectionArgs[i] = Long.toString(query.mIds[i]);
            }
            selection = builder.append(")").toString();
        }
        // Any direction other than ORDER_ASCENDING sorts descending; the column name goes into the
        // SQL as given.
        String order = query.mOrderByColumn + (query.mOrderDirection == ORDER_ASCENDING ? " ASC" : " DESC");
        return mResolver.query(mBaseUri, null, selection, selectionArgs, order);
    }

    /**
     * Stops the download if it is still running and forgets it; returns how many were removed.
     */
    public int remove(long id) {
        // The provider takes the id from the URI; an id with no row removes nothing and returns 0.
        return mResolver.delete(ContentUris.withAppendedId(mBaseUri, id), null, null);
    }

    public static class Request {
        private final Uri mUri;
        private Uri mDestinationUri;
        private CharSequence mTitle;
        /**
         * ~0 sets every bit, so both network flags pass the mask.
         */
        private int mAllowedNetworkTypes = ~0;

        public Request(Uri uri) {
            mUri = uri;
        }

        /**
         * Bit flags: 1 for mobile networks, 2 for wifi; the default allows every network.
         */
        public Request setAllowedNetworkTypes(int flags) {
            mAllowedNetworkTypes = flags;
            return this;
        }

        /**
         * A file: URI the download is written to.
         */
        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        public Request setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }
    }

    public static class Query {
        private long[] mIds;
        private String mOrderByColumn = "last_modified_timestamp";
        private int mOrderDirection = ORDER_DESCENDING;

        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }

        public Query orderBy(String column, int direction) {
            mOrderByColumn = column;
            mOrderDirection = direction;
            return this;
        }
    }
}
