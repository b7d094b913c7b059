/*
 * Runs one download from start to end. It first checks the active network against the allowed
 * types, then marks the row running and requests the URL. On a 200 response it records the content
 * length and streams the body into the destination file, reporting progress every 64 KB. At the
 * end it either deletes the file, when the download was cancelled, or writes the final status and
 * broadcasts. Every row change goes through the provider's updateDownload. The mCancelled flag is
 * the only state shared with the provider.
 */
package com.solvirio.compat.download;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one download into its destination file, reports its progress to the provider and
 * broadcasts its end, unless it was removed before.
 */
class DownloadThread extends Thread {

    static final String ACTION_DOWNLOAD_COMPLETE = "com.solvirio.compat.DOWNLOAD_COMPLETE";
    static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    private static final String TAG = "DownloadThread";

    /**
     * Reasons of a failed download besides the HTTP status codes; the values are the platform's.
     */
    private static final int ERROR_FILE_ERROR = 1001;
    private static final int ERROR_HTTP_DATA_ERROR = 1004;
    private static final int PAUSED_WAITING_FOR_NETWORK = 2;

    private static final int NETWORK_MOBILE = 1;
    private static final int NETWORK_WIFI = 2;

    /**
     * 64 << 10 is 65536 bytes, which is every eighth full read of the 8192-byte buffer.
     */
    private static final int PROGRESS_STEP = 64 << 10;

    private final DownloadProvider mProvider;
    private final SystemFacade mSystemFacade;
    private final long mId;
    private final String mUri;
    private final File mDestination;
    private final int mAllowedNetworkTypes;
    /**
     * Volatile, so that a cancel set from the provider's thread is seen by the copy loop.
     */
    private volatile boolean mCancelled = false;

    DownloadThread(DownloadProvider provider, SystemFacade systemFacade, long id, String uri, Uri destination,
            int allowedNetworkTypes) {
        mProvider = provider;
        mSystemFacade = systemFacade;
        mId = id;
        mUri = uri;
        mDestination = new File(destination.getPath());
        mAllowedNetworkTypes = allowedNetworkTypes;
    }

    void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        // Starts as failed, so every path except a finished copy ends as failed with some reason.
        int status = DownloadProvider.STATUS_FAILED;
        int reason = 0;
        long bytesSoFar = 0;

        if (!isNetworkAllowed()) {
            // With no allowed network the row ends as failed with this reason, and this thread
            // does not try again. For example, flags 2 on a mobile network give 2 & 1 = 0.
            reason = PAUSED_WAITING_FOR_NETWORK;
        } else {
            HttpURLConnection connection = null;
            try {
                // The same values object is reused for each update, so it is cleared before each
                // new set of columns.
                values.put("status", DownloadProvider.STATUS_RUNNING);
                mProvider.updateDownload(mId, values);

                connection = (HttpURLConnection) new URL(mUri).openConnection();
                int responseCode = connection.getResponseCode();
                // Any code other than 200 is stored as the reason; for example, a 404 response
                // ends as failed with reason 404.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    reason = responseCode;
                } else {
                    values.clear();
                    // The length is -1 when the server sends none, the same as the default set by
                    // insert.
                    values.put("total_size", connection.getContentLength());
                    mProvider.updateDownload(mId, values);

                    File parent = mDestination.getParentFile();
                    // Missing parent folders are created first; if they can't be created, the
                    // download fails with 1001 without opening the file.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        reason = ERROR_FILE_ERROR;
                    } else {
                        // copy also returns normally when the download is cancelled, so the cancel
                        // check below decides what happens then.
                        bytesSoFar = copy(connection.getInputStream());
                        status = DownloadProvider.STATUS_SUCCESSFUL;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "download " + mId + " of " + mUri + " failed", e);
                // An error while connecting, reading or writing ends with 1004, and bytesSoFar
                // stays 0 because copy's count is lost.
                reason = ERROR_HTTP_DATA_ERROR;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Unregistered before the cancel check; a delete after this point finds no thread and
        // removes only the row.
        mProvider.downloadEnded(mId);
        if (mCancelled) {
            // The row is already gone, so no status is written and nothing is broadcast; the
            // partial or complete file is dropped.
            mDestination.delete();
            return;
        }

        values.clear();
        values.put("status", status);
        values.put("reason", reason);
        values.put("bytes_so_far", bytesSoFar);
        // The final row is written before the broadcast, so a receiver that queries by the id sees
        // the end status, which may be failed.
        mProvider.updateDownload(mId, values);
        mSystemFacade.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, mId));
    }

    /**
     * Writes the stream to the destination until it ends or the download is removed, reporting
     * the bytes received every 64 KB.
     */
    private long copy(InputStream in) throws IOException {
        // Opening the file truncates one that already exists.
        OutputStream out = new FileOutputStream(mDestination);
        long bytesSoFar = 0;
        long reported = 0;
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The flag is checked before each read, so a read that is blocked on the network
            // finishes before a cancel takes effect.
            while (!mCancelled && (count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
                bytesSoFar += count;
                // For a 100000-byte body there is one report, at 65536; the rest is written by
                // run's final update.
                if (bytesSoFar - reported >= PROGRESS_STEP) {
                    ContentValues values = new ContentValues();
                    values.put("bytes_so_far", bytesSoFar);
                    mProvider.updateDownload(mId, values);
                    reported = bytesSoFar;
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return bytesSoFar;
    }

    /**
     * Wifi counts as 2 and every other connected network as mobile, 1.
     */
    private boolean isNetworkAllowed() {
        NetworkInfo info = mSystemFacade.getActiveNetworkInfo();
        // No active network, or one that is not connected, allows nothing.
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
        return (mAllowedNetworkTypes & type) != 0;
    }
}
