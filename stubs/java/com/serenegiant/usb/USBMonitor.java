/*
 * Stand-in for com.serenegiant.usb.USBMonitor of the UVC camera driver library, which is not
 * available here. It watches Android's UsbManager: devices that match the filters are reported
 * to the listener when the monitor is registered and when they are attached or detached, and
 * requestPermission connects a device the UsbManager allows. Listener calls run on the main
 * thread, after the call that caused them has returned.
 */
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    private static final String TAG = "USBMonitor";

    public interface OnDeviceConnectListener {
        /** A matching device is attached (or was attached when the monitor was registered). */
        void onAttach(UsbDevice device);

        /** A matching device was detached. */
        void onDettach(UsbDevice device);

        /** Permission is granted; createNew is false when the device was already connected. */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        /** A connected device went away. */
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        /** Permission for the device was refused. */
        void onCancel(UsbDevice device);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<DeviceFilter> mFilters = new ArrayList<DeviceFilter>();
    /** Connected devices by device name. */
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<String, UsbControlBlock>();
    private BroadcastReceiver mReceiver;
    private volatile boolean mDestroyed;

    public USBMonitor(final Context context, final OnDeviceConnectListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("OnDeviceConnectListener should not be null");
        }
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    /**
     * Starts listening to the attach and detach broadcasts and reports every matching device
     * already attached through onAttach. Registering twice does nothing.
     */
    public synchronized void register() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    if (matches(device)) {
                        dispatchAttach(device);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    onDetached(device);
                }
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        for (UsbDevice device : getDeviceList(mFilters)) {
            dispatchAttach(device);
        }
    }

    /** Stops listening; reports not yet delivered are dropped. */
    public synchronized void unregister() {
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "receiver was not registered", e);
            }
            mReceiver = null;
        }
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /** Replaces the filters; none (or null) lets every device through. */
    public synchronized void setDeviceFilter(final List<DeviceFilter> filters) {
        mFilters.clear();
        if (filters != null) {
            mFilters.addAll(filters);
        }
    }

    /** The attached devices that match any of the filters (all of them for no filter), by name. */
    public List<UsbDevice> getDeviceList(final List<DeviceFilter> filters) {
        final List<UsbDevice> result = new ArrayList<UsbDevice>();
        if (mUsbManager == null) {
            return result;
        }
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (matches(filters, device)) {
                result.add(device);
            }
        }
        Collections.sort(result, new Comparator<UsbDevice>() {
            @Override
            public int compare(UsbDevice a, UsbDevice b) {
                return a.getDeviceName().compareTo(b.getDeviceName());
            }
        });
        return result;
    }

    /**
     * Connects the device when the UsbManager grants access to it (onConnect with its control
     * block), otherwise reports onCancel.
     */
    public synchronized void requestPermission(final UsbDevice device) {
        if (mDestroyed || device == null) {
            return;
        }
        if (mUsbManager != null && mUsbManager.hasPermission(device)) {
            UsbControlBlock ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
            final boolean createNew = ctrlBlock == null;
            if (createNew) {
                ctrlBlock = new UsbControlBlock(device);
                mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
            }
            final UsbControlBlock block = ctrlBlock;
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConnect(device, block, createNew);
                }
            });
        } else {
            // Without permission this stub reports onCancel at once. The library's USBMonitor
            // instead asks the UsbManager for permission and reports onConnect or onCancel from
            // the user's answer.
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onCancel(device);
                }
            });
        }
    }

    /** Unregisters and closes every connection; the monitor cannot be used again. */
    public synchronized void destroy() {
        unregister();
        for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
        mDestroyed = true;
    }

    private synchronized boolean matches(final UsbDevice device) {
        return matches(mFilters, device);
    }

    private static boolean matches(final List<DeviceFilter> filters, final UsbDevice device) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void onDetached(final UsbDevice device) {
        final UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
        if (ctrlBlock != null) {
            ctrlBlock.close();
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDisconnect(device, ctrlBlock);
                }
            });
        }
        if (ctrlBlock != null || matches(device)) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDettach(device);
                }
            });
        }
    }

    private void dispatchAttach(final UsbDevice device) {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onAttach(device);
            }
        });
    }

    private void post(final Runnable report) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    report.run();
                }
            }
        });
    }

    /** One connection to a device, handed to onConnect and opened by UVCCamera. */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;
        private volatile boolean mClosed;

        UsbControlBlock(final UsbDevice device) {
            mDevice = device;
        }

        UsbDevice getDevice() {
            return mDevice;
        }

        boolean isClosed() {
            return mClosed;
        }

        /**
         * Here closing only sets the flag. The library's UsbControlBlock holds a
         * UsbDeviceConnection opened through the UsbManager and closes it.
         */
        void close() {
            mClosed = true;
        }
    }
}
