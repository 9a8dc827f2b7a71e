/*
 * Attaches four devices to the shadow UsbManager and checks which ones a UsbDeviceFilter built
 * from an XML resource matches. teslong_filter picks two devices that have no interfaces, so it
 * matches by vendor and product id; device_filter picks only the device with interface class 14.
 * Both the static search over attached devices and the single-device matchesHostDevice are
 * checked.
 */
package com.evnotor.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.evnotor.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceFilterTest {

    /** A device as the host attaches it; interfaceClass -1 gives it no interface. */
    static UsbDevice device(int number, int vendorId, int productId, int deviceClass, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 250);
        // A negative interfaceClass leaves the configuration with no interfaces, so such a device
        // can match only by its ids.
        configuration.setInterfaces(interfaceClass < 0 ? new UsbInterface[0]
                : new UsbInterface[] {new UsbInterface(0, 0, "video", interfaceClass, 1, 0)});
        // The number keeps device names and serials distinct: for example, 3 gives
        // /dev/bus/usb/001/003 and SN3. Only single digits keep the path at three digits.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + number, vendorId, productId, deviceClass, 0, 0,
                "Maker", "Scope", "1.0", new UsbConfiguration[] {configuration}, "SN" + number,
                false, false, false, false, true).build(new IUsbSerialReader.Default());
    }

    /**
     * Devices are compared as a set of names, so neither order nor object identity matters.
     */
    private static Set<String> names(List<UsbDevice> devices) {
        Set<String> names = new HashSet<>();
        for (UsbDevice device : devices) {
            names.add(device.getDeviceName());
        }
        return names;
    }

    @Test
    public void matchesAttachedDevicesByIdsOrVideoClass() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice teslong = device(1, 11036, 2, 0, -1);
        UsbDevice scope = device(2, 7119, 8706, 0, -1);
        // uvc shares vendor 11036 with teslong but has product 3 and interface class 14:
        // teslong_filter rejects it, device_filter accepts it.
        UsbDevice uvc = device(3, 11036, 3, 0, 14);
        // Interface class 3 is matched by neither filter.
        UsbDevice keyboard = device(4, 1133, 49948, 0, 3);
        for (UsbDevice device : new UsbDevice[] {teslong, scope, uvc, keyboard}) {
            shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        }

        assertEquals(names(List.of(teslong, scope)),
                names(UsbDeviceFilter.getMatchingHostDevices(context, R.xml.teslong_filter)));
        assertEquals(names(List.of(uvc)),
                names(UsbDeviceFilter.getMatchingHostDevices(context, R.xml.device_filter)));

        UsbDeviceFilter filter = new UsbDeviceFilter(context.getResources().getXml(R.xml.teslong_filter));
        assertTrue(filter.matchesHostDevice(teslong));
        assertFalse(filter.matchesHostDevice(uvc));
    }
}
