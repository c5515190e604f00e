/*
 * Keeps the link type in static fields, so one value is shared by the whole process and lasts
 * until setConnectType runs again or the process ends. disconnectFromSsid works on the SSID it is
 * given, not the stored one.
 */
package com.brarovex.qshare.client.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import logging.Logger;

/**
 * Remembers how the link to the receiver was made: after joining the receiver's Wi-Fi (from an
 * NFC tag or BLE, with the SSID joined) or over the network already in use.
 */
public class WifiConnectHelper {
    private static String ssid = "";
    private static boolean joined = false;

    /**
     * ssid is the network joined for this link, "" with joined false when none was.
     */
    public static void setConnectType(String ssid, boolean joined) {
        // A null name is stored as "", so getSsid never returns null.
        WifiConnectHelper.ssid = ssid == null ? "" : ssid;
        WifiConnectHelper.joined = joined;
    }

    public static String getSsid() {
        return ssid;
    }

    public static boolean isConnectedByNfcOrBle() {
        return joined;
    }

    /**
     * Stops routing the app over the joined network and leaves it when it is the current Wi-Fi.
     * Returns whether the Wi-Fi was left.
     */
    public static boolean disconnectFromSsid(Context context, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The process binding is cleared before any check, so it is cleared even when the
            // Wi-Fi is not left.
            cm.bindProcessToNetwork(null);
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no name there is nothing to match, so the Wi-Fi is never left.
        if (wifiManager == null || TextUtils.isEmpty(ssid)) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // getSSID gives the name in double quotes
        if (info == null || !("\"" + ssid + "\"").equals(info.getSSID())) {
            Logger.d("not on %s", ssid);
            return false;
        }
        return wifiManager.disconnect();
    }
}
