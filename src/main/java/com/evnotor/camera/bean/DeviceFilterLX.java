/*
 * Describes a USB device filter that is both a row of the xUtils DeviceFilterLX table and a value
 * parsed from XML attributes. read builds a filter from the parser's current element, and matches
 * tests a UsbDevice against it. A value of -1 in any numeric match criterion acts as a wildcard.
 * The resolution, defaultR and type values are stored and returned but play no part in matching.
 */
package com.evnotor.camera.bean;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "DeviceFilterLX")
public class DeviceFilterLX {
    // USB Vendor ID (or -1 for unspecified)
    @Column(name="mVendorId")
    private int mVendorId;

    // USB Product ID (or -1 for unspecified)
    @Column(name="mProductId")
    private int mProductId;

    // USB device or interface class (or -1 for unspecified)
    @Column(name="mClass")
    private int mClass;

    // USB device subclass (or -1 for unspecified)
    @Column(name="mSubclass")
    private int mSubclass;

    // USB device protocol (or -1 for unspecified)
    @Column(name="mProtocol")
    private int mProtocol;
    
    

    /**
     * Set to the empty string when read() finds no resolution attribute.
     */
    @Column(name="mResolution")
    private String mResolution;
    
    /**
     * Set to -1 when read() finds no defaultR attribute.
     */
    @Column(name="mDefaultR")
    private int mDefaultR;

    @Column(name="mType")
    private int mType;
    
    
    
    

    
    /**
     * Primary key column of the table; read() never sets it, so parsed filters keep 0 until the
     * caller assigns one.
     */
    @Column(name="id",isId=true)
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setmVendorId(int mVendorId) {
        this.mVendorId = mVendorId;
    }

    public void setmProductId(int mProductId) {
        this.mProductId = mProductId;
    }

    public void setmClass(int mClass) {
        this.mClass = mClass;
    }

    public void setmSubclass(int mSubclass) {
        this.mSubclass = mSubclass;
    }

    public void setmProtocol(int mProtocol) {
        this.mProtocol = mProtocol;
    }

    public void setmResolution(String mResolution) {
        this.mResolution = mResolution;
    }

    public void setmDefaultR(int mDefaultR) {
        this.mDefaultR = mDefaultR;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public int getmVendorId() {
        return mVendorId;
    }

    public int getmProductId() {
        return mProductId;
    }

    public int getmClass() {
        return mClass;
    }

    public int getmSubclass() {
        return mSubclass;
    }

    public int getmProtocol() {
        return mProtocol;
    }

    public String getmResolution() {
        return mResolution;
    }

    public int getmDefaultR() {
        return mDefaultR;
    }

    public int getmType() {
        return mType;
    }

    @Override
    public String toString() {
        return "DeviceFilter [mVendorId=" + mVendorId + ", mProductId=" + mProductId + ", mClass="
                + mClass + ", mSubclass=" + mSubclass + ", mProtocol=" + mProtocol + ", mResolution=" + mResolution + ", mDefaultR=" + mDefaultR + ", mType=" + mType + "]";
    }
    
    /**
     * Reads only the attributes of the current element and does not move the parser. If the parser
     * is not on a start tag, getAttributeCount returns -1, the loop is skipped and every field
     * keeps its default.
     */
    public static  DeviceFilterLX read(XmlPullParser parser) {
        int count = parser.getAttributeCount();
        int vendorId = -1;
        int productId = -1;
        int deviceClass = -1;
        int deviceSubclass = -1;
        int deviceProtocol = -1;
        int Type = -1;
        String Resolution = "";
        int DefaultR = -1;

        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);

            // Unknown attribute names are ignored, and a repeated name overwrites the earlier
            // value. Numeric attributes must be decimal integers; otherwise Integer.parseInt
            // throws NumberFormatException and no filter is returned.
            if ("vendor-id".equals(name)) {
                vendorId = Integer.parseInt(value);
            } else if ("product-id".equals(name)) {
                productId = Integer.parseInt(value);
            } else if ("class".equals(name)) {
                deviceClass = Integer.parseInt(value);
            } else if ("subclass".equals(name)) {
                deviceSubclass = Integer.parseInt(value);
            } else if ("protocol".equals(name)) {
                deviceProtocol = Integer.parseInt(value);
            } else if ("type".equals(name)) {
                Type = Integer.parseInt(value);
            } else if ("resolution".equals(name)) {
                Resolution = value;
            }else if ("defaultR".equals(name)) {
                DefaultR = Integer.parseInt(value);
            }
        }
        
        DeviceFilterLX df = new DeviceFilterLX();
        df.setmClass(deviceClass);
        df.setmDefaultR(DefaultR);
        df.setmProductId(productId);
        df.setmVendorId(vendorId);
        df.setmProtocol(deviceProtocol);
        df.setmResolution(Resolution);
        df.setmSubclass(deviceSubclass);
        df.setmType(Type);
        
        return df;
    }

    // Returns true if the specified interface matches all of the fields
    private boolean matches(int clasz, int subclass, int protocol) {
        // Each field set to -1 accepts any value, so a filter with all three at -1 matches
        // everything. For example, mClass 5 with the other two at -1 accepts (5, 2, 9) but rejects
        // (6, 2, 9).
        return ((mClass == -1 || clasz == mClass) &&
                (mSubclass == -1 || subclass == mSubclass) &&
                (mProtocol == -1 || protocol == mProtocol));
    }

    // Returns true if the specified device matches any of our vendor/product IDs
    // or if one of the interfaces matches class, subclass and protocol.
    public boolean matches(UsbDevice device) {
        // Vendor and product IDs are mandatory gates: when a gate is set, the device must have
        // exactly that value before any class check runs.
        if (mVendorId != -1 && device.getVendorId() != mVendorId)
            return false;
        if (mProductId != -1 && device.getProductId() != mProductId)
            return false;

        // check device class/subclass/protocol
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(),
                device.getDeviceProtocol())) {
            return true;
        }

        // if device doesn't match, check the interfaces
        int count = device.getInterfaceCount();
        // This loop runs only after the device-level triple has failed, and the first matching
        // interface ends the search. For example, a filter of class 5 rejects a device whose own
        // class is 0, but accepts it if its second interface reports class 5.
        for (int i = 0; i < count; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (matches(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                    usbInterface.getInterfaceProtocol())) {
                return true;
            }
        }

        // Reached when neither the device nor any interface matches, which includes a device with
        // zero interfaces.
        return false;
    }
}
