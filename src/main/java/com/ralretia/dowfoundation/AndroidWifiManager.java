/*
 * Static Wi-Fi queries for native code through the WifiManager reached from the shared SystemUtils
 * context. Each query falls back to a fixed value (false, "" or 0) when there is no context or
 * WifiManager, and the hostname and address queries also fall back when Wi-Fi is disabled.
 */
package com.ralretia.dowfoundation;

import android.content.Context;
import android.net.wifi.WifiManager;

//===============================================================================================
//  AndroidWifiManager
//===============================================================================================
// To allow access to the WifiManager from the C++ code
public class AndroidWifiManager {
    //-------------------------------------------------------------------------------------------

    public static boolean isEnabled() {
        boolean isEnabled = false;
        if (SystemUtils.getContext() != null) {
            // The system service is taken from the application context rather than the stored
            // context itself.
            WifiManager wifiMgr = (WifiManager)SystemUtils.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {
                isEnabled = wifiMgr.isWifiEnabled();
            }
        }
        return isEnabled;
    }

    //-------------------------------------------------------------------------------------------

    public static String getHostname() {
        // Stays empty when Wi-Fi is off or no context is available.
        String hostname = "";

        if (SystemUtils.getContext() != null) {
            WifiManager wifiMgr = (WifiManager)SystemUtils.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
                int myNetworkId = wifiMgr.getConnectionInfo().getNetworkId();
                // The hostname is built from the network id, not the device, e.g. id 3 gives
                // "com-ralretia-localserver-3"; it is -1 when not connected.
                hostname = "com-ralretia-localserver-" + Integer.toString(myNetworkId);
            }
        }

        return hostname;
    }

    //-------------------------------------------------------------------------------------------

    public static long getIpAddress() {
        long ipAddress = 0;

        if (SystemUtils.getContext() != null) {
            WifiManager wifiMgr = (WifiManager)SystemUtils.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
                // The int address is widened with sign extension, so an int with its high bit set
                // becomes a negative long, not its unsigned value.
                ipAddress = wifiMgr.getConnectionInfo().getIpAddress();
            }
        }

        return ipAddress;
    }
}
//===============================================================================================
