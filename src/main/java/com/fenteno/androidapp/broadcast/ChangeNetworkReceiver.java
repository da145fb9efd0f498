/*
 * Logs connectivity changes from a connectivity broadcast, telling mobile apart from other
 * non-WiFi networks; it changes no state.
 */
package com.fenteno.androidapp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ChangeNetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "ChangeNetworkReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the NetworkInfo from the EXTRA_NETWORK_INFO extra; an intent without it leaves
        // networkInfo null and the next line throws NullPointerException.
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        boolean isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        boolean isMobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

        if(networkInfo.isConnected()){
            Log.i(TAG, "Connected");
            // WiFi connections get no further log line
            if(!isWiFi){
                if(isMobile){
                    Log.i(TAG, "Connected to MOBILE");

                }else
                    Log.i(TAG, "Connected to OTHER");
            }
        }else {
            Log.i(TAG, "Not Connected to Network");
        }
    }

    /**
     * Formats an int as a dotted IPv4 string with the most significant byte first: 0xC0A80001
     * gives 192.168.0.1. The & 0xFF masks keep each part in 0–255 despite sign extension from >>.
     */
    public String intToIp(int addr) {
        return  (((addr >> 24) & 0xFF) + "." +
                ((addr >> 16) & 0xFF) + "." +
                ((addr >> 8) & 0xFF) + "." +
                (addr & 0xFF));
    }
}
