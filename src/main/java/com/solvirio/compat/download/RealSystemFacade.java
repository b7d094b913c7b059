/*
 * Backs SystemFacade with the real clock, the system services and the methods of Context that the
 * download code calls; the connectivity service is looked up again on each call.
 */
package com.solvirio.compat.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The SystemFacade of a running app: the clock, the connectivity service, the package manager,
 * plain threads and the context's broadcasts.
 */
class RealSystemFacade implements SystemFacade {

    private final Context mContext;

    RealSystemFacade(Context context) {
        mContext = context;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which DownloadThread treats as no network.
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }

    @Override
    public boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package that is not installed; otherwise true only
        // when the uids match.
        return mContext.getPackageManager().getApplicationInfo(packageName, 0).uid == uid;
    }

    @Override
    public void startThread(Thread thread) {
        // Starts the thread at once; the provider registers it before this call.
        thread.start();
    }

    @Override
    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean isNetworkRoaming() {
        NetworkInfo info = getActiveNetworkInfo();
        // Having no active network counts as not roaming.
        return info != null && info.isRoaming();
    }
}
