package com.draravex.esports786.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check used before each screen starts work. Callers open InternetErrorActivity when
 * it returns false.
 */
public class CheckInternetConnection {

    public static boolean check(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device is treated as offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, also counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
