/*
 * Static checks that need a Context but are called without one: init stores the application
 * context, and hasPermission and isConnected read it, answering false until init has run.
 */
package com.obbevik.taylorswift;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

/**
 * Storage permission and network state, asked without a Context: whoever starts first (a screen
 * or the cache service) hands over the application context with init.
 */
public final class NetworkChecks {

    /**
     * Static, so it lives as long as the process; holding the application context rather than a
     * screen keeps no screen alive.
     */
    private static Context appContext;

    private NetworkChecks() {
    }

    public static void init(Context context) {
        // Repeated init calls store the same application context again.
        appContext = context.getApplicationContext();
    }

    /** Whether the app may read and write external storage; false before init. */
    public static boolean hasPermission() {
        return appContext != null && ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the active network is connected; false before init. */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
