package com.norsato.core.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a Bluetooth scan, with the name shown for it.
 */
public class ScannedDevice {
    private final BluetoothDevice mDevice;
    private String mDisplayName;

    public ScannedDevice(BluetoothDevice device) {
        mDevice = device;
        mDisplayName = device.getName();
    }

    public BluetoothDevice getDevice() { return mDevice; }
    public String getDeviceAddress() { return mDevice.getAddress(); }

    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String displayName) { mDisplayName = displayName; }
}
