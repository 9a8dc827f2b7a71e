/*
 * Checks that CameraFragment.connectWifi registers a WPA network with the system Wi-Fi manager.
 * The test grants storage, camera and audio permissions, starts MainActivity, and finds the camera
 * page among the fragment manager's fragments. It then calls connectWifi and polls the shadow
 * WifiManager until a configured network appears.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectWifiTest {

    @Test
    public void connectWifiAddsTheCameraNetwork() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraFragment cameras = null;
        // Keeps the last CameraFragment found among the fragments attached to this activity.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CameraFragment) cameras = (CameraFragment) fragment;
        }
        cameras.connectWifi("Scope_AP", "12345678");

        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // The network may be added off the test thread, so the list is polled every 20 ms for up
        // to 5 s before the assertions run.
        long end = System.currentTimeMillis() + 5000;
        while (wifi.getConfiguredNetworks().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        // WifiConfiguration holds the SSID and the pre-shared key wrapped in double quotes, which
        // is how the platform expects ASCII values.
        assertEquals("\"Scope_AP\"", networks.get(0).SSID);
        assertEquals("\"12345678\"", networks.get(0).preSharedKey);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }
}
