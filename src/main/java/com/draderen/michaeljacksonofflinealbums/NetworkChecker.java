package com.draderen.michaeljacksonofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network is connected. AudioCacheService hands it the application
 * context when it is created.
 */
final class NetworkChecker {

    private static ConnectivityManager connectivityManager;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // Keeps the application context, so the static field holds no activity alive.
        connectivityManager = (ConnectivityManager)
            context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * init() must run first; before it the manager is null and this throws.
     */
    static boolean isAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network the system returns null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
