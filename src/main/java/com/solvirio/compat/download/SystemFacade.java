/*
 * Groups, behind one package-private interface, the system operations for clock time, active
 * network and roaming state, package ownership checks, starting threads and sending broadcasts.
 */
package com.solvirio.compat.download;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;

interface SystemFacade {
    public long currentTimeMillis();
    public NetworkInfo getActiveNetworkInfo();
    public boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException;
    public void startThread(Thread thread);
    public void sendBroadcast(Intent intent);
    public boolean isNetworkRoaming();
}
