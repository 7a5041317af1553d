package com.norsato.core.bluetooth;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * GATT services, characteristics and values of the fob. The link loss, alert level, battery and
 * client configuration entries are the Bluetooth SIG's standard ones; the rest belong to the fob's
 * own service.
 */
public final class Constants {

    private static UUID sig(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    private static UUID fob(int shortId) {
        return UUID.fromString(String.format("4e53%04x-7a0c-4b1e-9d2f-6e6f72736174", shortId));
    }

    // Standard services and characteristics
    public static final UUID SERVICE_LINK_LOSS = sig(0x1803);
    public static final UUID CHAR_LINK_LOSS_ALERT_LEVEL = sig(0x2A06);
    public static final UUID SERVICE_BATTERY = sig(0x180F);
    public static final UUID TI_KEYFOB_BATTERY_LEVEL_SERVICE_UUID = sig(0x2A19);
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = sig(0x2902);

    // The fob's own service
    public static final UUID SERVICE_VSN_SIMPLE_SERVICE = fob(0x0000);
    public static final UUID CHAR_APP_VERIFICATION = fob(0x0001);
    public static final UUID CHAR_STEALTH_MODE_CONFIG = fob(0x0002);
    public static final UUID CHAR_DETECTION_CONFIG = fob(0x0003);
    public static final UUID CHAR_DETECTION_NOTIFY = fob(0x0004);
    public static final UUID CHAR_URGENT_ALERT = fob(0x0005);

    // Values
    public static final byte[] NEW_APP_VERIFICATION_VALUE = {0x4e, 0x53, 0x41, 0x01};
    public static final byte[] ENABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    public static final byte[] DISABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
    public static final byte NO_ALERT_VALUE = 0;
}
