/*
 * Reports whether the device currently has a connected network, using ConnectivityManager's active
 * network.
 */
package com.teltatec.pingonemfa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {

    /**
     * True when there is an active, connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is false, and a network that exists but is not yet
        // connected also gives false.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
