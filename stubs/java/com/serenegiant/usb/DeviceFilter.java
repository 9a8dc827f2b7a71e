/*
 * Stand-in for com.serenegiant.usb.DeviceFilter of the UVC camera driver library, which is not
 * available here. One filter is one usb-device entry of an XML resource (as in
 * res/xml/device_filter.xml); USBMonitor uses the list to pick the devices it reports.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    private static final String TAG = "DeviceFilter";

    // -1 (or null for the names) matches any value
    private final int mVendorId;
    private final int mProductId;
    private final int mClass;
    private final int mSubclass;
    private final int mProtocol;
    private final String mManufacturerName;
    private final String mProductName;
    private final String mSerialNumber;

    private DeviceFilter(int vendorId, int productId, int clasz, int subclass, int protocol,
                         String manufacturer, String product, String serialNumber) {
        mVendorId = vendorId;
        mProductId = productId;
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
        mManufacturerName = manufacturer;
        mProductName = product;
        mSerialNumber = serialNumber;
    }

    /**
     * Reads every usb-device element of the XML resource. Attributes: vendor-id, product-id,
     * class, subclass, protocol (decimal, or hex with 0x), manufacturer-name, product-name,
     * serial-number; a missing attribute matches anything, other attributes are ignored.
     * A resource that cannot be read gives the entries read so far.
     */
    public static List<DeviceFilter> getDeviceFilters(final Context context, final int deviceFilterXmlId) {
        final List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
        final XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(read(parser));
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "reading device filters failed", e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private static DeviceFilter read(final XmlPullParser parser) {
        int vendorId = -1, productId = -1, clasz = -1, subclass = -1, protocol = -1;
        String manufacturer = null, product = null, serial = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            if ("vendor-id".equals(name)) {
                vendorId = parseInt(value);
            } else if ("product-id".equals(name)) {
                productId = parseInt(value);
            } else if ("class".equals(name)) {
                clasz = parseInt(value);
            } else if ("subclass".equals(name)) {
                subclass = parseInt(value);
            } else if ("protocol".equals(name)) {
                protocol = parseInt(value);
            } else if ("manufacturer-name".equals(name)) {
                manufacturer = value;
            } else if ("product-name".equals(name)) {
                product = value;
            } else if ("serial-number".equals(name)) {
                serial = value;
            }
        }
        return new DeviceFilter(vendorId, productId, clasz, subclass, protocol, manufacturer, product, serial);
    }

    private static int parseInt(final String value) {
        final String v = value.trim();
        if (v.startsWith("0x") || v.startsWith("0X")) {
            return Integer.parseInt(v.substring(2), 16);
        }
        return Integer.parseInt(v);
    }

    private boolean matches(final int clasz, final int subclass, final int protocol) {
        return (mClass == -1 || clasz == mClass)
                && (mSubclass == -1 || subclass == mSubclass)
                && (mProtocol == -1 || protocol == mProtocol);
    }

    /**
     * True when vendor, product and names agree (where set) and the device, or one of its
     * interfaces, has the class, subclass and protocol asked for.
     */
    boolean matches(final UsbDevice device) {
        if (mVendorId != -1 && device.getVendorId() != mVendorId) {
            return false;
        }
        if (mProductId != -1 && device.getProductId() != mProductId) {
            return false;
        }
        if (mManufacturerName != null && !mManufacturerName.equals(device.getManufacturerName())) {
            return false;
        }
        if (mProductName != null && !mProductName.equals(device.getProductName())) {
            return false;
        }
        if (mSerialNumber != null && !mSerialNumber.equals(device.getSerialNumber())) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "DeviceFilter[vendorId=" + mVendorId + ",productId=" + mProductId + ",class=" + mClass
                + ",subclass=" + mSubclass + ",protocol=" + mProtocol + ",manufacturer=" + mManufacturerName
                + ",product=" + mProductName + ",serial=" + mSerialNumber + "]";
    }
}
