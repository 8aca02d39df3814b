/*
 * Publishes connectivity as the string "available" or "lost" into a caller-supplied
 * MutableLiveData. startObserving registers a ConnectivityManager callback once; every onAvailable
 * or onLost re-checks the active network through isNetworkAvailable and posts only when the result
 * differs from the current value. stopObserving unregisters the callback and clears the field so
 * observing can start again.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.lifecycle.MutableLiveData;

public class NetworkStateObserver {

    public final static String NETWORK_STATE_AVAILABLE = "available";
    public final static String NETWORK_STATE_LOST = "lost";

    /**
     * Non-null while a callback is registered; guards against registering twice.
     */
    private ConnectivityManager.NetworkCallback callback;
    public void startObserving(Context context, MutableLiveData<String> networkState) {

        try {
            // A second start while registered does nothing, even with a different LiveData, so the
            // first LiveData keeps receiving updates.
            if (callback == null) {
                callback = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(Network network) {
                        check();
                    }

                    @Override
                    public void onLost(Network network) {
                        check();
                    }

                    // Ignores which Network changed and asks for the active network instead, so
                    // losing one of several networks leaves the state available while another is
                    // connected.
                    private void check() {
                        boolean available = isNetworkAvailable(context);
                        // A null current value counts as not available; for example, value null
                        // with available false gives false == false, so nothing is posted and the
                        // value stays null.
                        if (NETWORK_STATE_AVAILABLE.equals(networkState.getValue()) != available) {
                            // postValue may be called from any thread, which suits connectivity
                            // callbacks that do not arrive on the main thread.
                            networkState.postValue(available ? NETWORK_STATE_AVAILABLE : NETWORK_STATE_LOST);
                        }
                    }

                };


                // Matches networks that have internet capability on any of the listed transports.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) // 蜂窝网路，比如 4G、5G
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)      // Wi-Fi
                        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)  // 以太网
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)       // VPN
                        .build();

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.registerNetworkCallback(request, callback);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void stopObserving(Context context) {
        try {
            if (callback != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(callback);
                // Cleared so a later startObserving registers a fresh callback.
                callback = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Returns false when the service is missing, there is no active network, or it is not
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (manager != null) {
            activeNetwork = manager.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
