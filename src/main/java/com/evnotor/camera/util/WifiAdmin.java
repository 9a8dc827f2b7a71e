/*
 * One shared instance holds the system WifiManager. A caller builds a WifiConfiguration with
 * createWifiInfo and passes it to addNetwork, which registers it and switches to it.
 */
package com.evnotor.camera.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Builds WiFi configurations for a camera's access point and adds them to the system's networks.
 */
public class WifiAdmin {
    private static WifiAdmin instance;
    private WifiManager mWifiManager;

    private WifiAdmin(Context context) {
        // The application context keeps the singleton from holding on to the first caller's
        // activity.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * synchronized, so two first calls cannot create two instances; the context passed on later
     * calls is ignored.
     */
    public static synchronized WifiAdmin getInstance(Context context) {
        if (instance == null) {
            instance = new WifiAdmin(context);
        }
        return instance;
    }

    /**
     * type 3 is a WPA/WPA2-PSK network with the password, any other type an open one. tag names
     * the caller in the log line. SSID and key are wrapped in double quotes, as WifiConfiguration
     * expects.
     */
    public WifiConfiguration createWifiInfo(String ssid, String password, int type, String tag) {
        Mylog.d(tag, "createWifiInfo ssid=" + ssid + " type=" + type);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (type == 3) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /**
     * Adds the network and connects to it. Returns false when the system refuses either step.
     */
    public boolean addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        // addNetwork returns -1 when the system rejects the configuration, and enableNetwork is
        // then not called. Passing true as the second argument disables the other configured
        // networks so the device joins this one.
        return netId != -1 && mWifiManager.enableNetwork(netId, true);
    }
}
