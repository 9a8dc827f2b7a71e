package com.evnotor.camera.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evnotor.camera.app.EvnotorApp;
import com.evnotor.camera.bean.DeviceFilterLX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xutils.ex.DbException;

/**
 * Maintains a list of USB devices that should be handled by your application.
 * An instance of this class is constructed from an XmlPullParser over a filter
 * XML resource containing usb-device entries.
 * To check if a UsbDevice matches any of these devices, call:
 *  filter.matchesHostDevice(usbDevice)
 * Alternatively, you can call the static method (see comments below):
 *  UsbDeviceFilter.getMatchingHostDevices()
 * to get the list of all UsbDevices attached to the system that match the
 * filters it is configured with.
 */
public class UsbDeviceFilter {

    /**
     * This list is static, so every constructor call replaces it. matchesHostDevice on any
     * instance uses the most recently parsed filters.
     */
    private static List<DeviceFilterLX> hostDeviceFilters;

    private static Context       mContext;
    private static int iscount=0;

    /**
     * Walks the whole document and reads every usb-device start tag through DeviceFilterLX.read.
     * Other tags are skipped, and the parser ends at END_DOCUMENT.
     */
    public UsbDeviceFilter(XmlPullParser parser) throws XmlPullParserException, IOException {
        hostDeviceFilters = new ArrayList<>();
        int  eventType = parser.getEventType();
        while (eventType!=XmlPullParser.END_DOCUMENT){
            // getName() is null for text events, so comparing against the literal first avoids a
            // NullPointerException.
            if ("usb-device".equals(parser.getName())&& parser.getEventType()==XmlPullParser.START_TAG) {
                hostDeviceFilters.add(DeviceFilterLX.read(parser));
            }
            eventType=parser.next();
        }
    }

    /**
     * Check if a UsbDevice matches any of the filters in this UsbDeviceFilter
     * @param device - The UsbDevice to check for match.
     * @return - true: A match was found, false otherwise.
     */
    public boolean matchesHostDevice(UsbDevice device) {
        for (DeviceFilterLX deviceFilter: hostDeviceFilters) {
            if (deviceFilter.matches(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the matching DeviceFilterLX for the given UsbDevice.
     * @param device - The UsbDevice to check for match.
     * @return - The DeviceFilterLX matching a device, otherwise null (no match).
     */
    public DeviceFilterLX matchesHostDeviceFilter(UsbDevice device) {
        // The first filter that matches, in XML order, wins.
        for (DeviceFilterLX deviceFilter: hostDeviceFilters) {
            if (deviceFilter.matches(device)) {
                return deviceFilter;
            }
        }
        return null;
    }

    /**
     * Returns the first filter stored in the table that SplashActivity fills from the XML, with
     * the default resolution saved there, that matches the device; null when none matches.
     */
    public static DeviceFilterLX matchesStoredFilter(UsbDevice device) throws DbException {
        for (DeviceFilterLX deviceFilter : EvnotorApp.dbManager.findAll(DeviceFilterLX.class)) {
            if (deviceFilter.matches(device)) {
                return deviceFilter;
            }
        }
        return null;
    }

    /**
     * To get the list of all UsbDevices that match the USB filter defined in the given XML resource.
     * @param context - The context within which to retrieve the list of usb devices.
     * @param deviceXmlId - The resource ID of the filter XML.
     * @return - The list of UsbDevices that match the USB filter.
     */
    public static  ArrayList<UsbDevice> getMatchingHostDevices(Context context, int deviceXmlId ) throws XmlPullParserException, IOException {
        // Build a Usb Device Filter from XML.
        mContext = context;
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        XmlResourceParser xmlParse = context.getResources().getXml(deviceXmlId);
        UsbDeviceFilter filter;
        // The parser is closed even when parsing throws.
        try {
            filter = new UsbDeviceFilter(xmlParse);
        } finally {
            xmlParse.close();
        }

        // Create an array list for the results.
        ArrayList<UsbDevice> matchingUsbDevices = new ArrayList<UsbDevice>();

        // Scan currently attached devices.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Check if the usb device matches any of the usb-device filters we have,
            // And add them to our list
            if (filter.matchesHostDevice(device)) {
                matchingUsbDevices.add(device);
            }
        }

        // Return the list
        return matchingUsbDevices;
    }

    /**
     * Parses usb-device entries the same way as the constructor, but saves them through dbManager.
     * Any exception returns false, and nothing is saved if it happens before save.
     */
    public static boolean GetUsbDeviceXML(Context context, int deviceXmlId)  {
            XmlResourceParser xmlParse=null;
            try {
                xmlParse=context.getResources().getXml(deviceXmlId);
                List<DeviceFilterLX> filterLXList =new  ArrayList<>();
                int eventType=xmlParse.getEventType();
                while (eventType!=XmlPullParser.END_DOCUMENT){
                    if ("usb-device".equals(xmlParse.getName())&& xmlParse.getEventType()==XmlPullParser.START_TAG) {
                        filterLXList.add(DeviceFilterLX.read(xmlParse));
                    }
                    eventType=xmlParse.next();
                }
                EvnotorApp.dbManager.save(filterLXList);
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }finally {
                if (xmlParse!=null) {
                    xmlParse.close();
                }
            }
        return true;
    }
}
