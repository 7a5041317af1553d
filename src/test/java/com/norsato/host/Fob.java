package com.norsato.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norsato.core.bluetooth.Constants;

import java.util.UUID;

/**
 * A stand-in for the panic fob, played under Robolectric's Bluetooth shadows: it advertises, takes
 * GATT connections, answers reads of its battery, detection mode and stealth mode, keeps what is
 * written to it, and can press its button.
 */
public class Fob {
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    public static final String NAME = "Panic fob";

    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private byte announcedStealth = 3;
    private final BluetoothGattService simpleService = new BluetoothGattService(Constants.SERVICE_VSN_SIMPLE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService = new BluetoothGattService(Constants.SERVICE_BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService linkLossService = new BluetoothGattService(Constants.SERVICE_LINK_LOSS, BluetoothGattService.SERVICE_TYPE_PRIMARY);

    public Fob(Context context, int batteryLevel) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);

        add(batteryService, Constants.TI_KEYFOB_BATTERY_LEVEL_SERVICE_UUID, (byte) batteryLevel);
        add(linkLossService, Constants.CHAR_LINK_LOSS_ALERT_LEVEL, (byte) 0);
        add(simpleService, Constants.CHAR_APP_VERIFICATION, (byte) 0);
        add(simpleService, Constants.CHAR_STEALTH_MODE_CONFIG, (byte) 3);
        add(simpleService, Constants.CHAR_DETECTION_CONFIG, (byte) 2);
        add(simpleService, Constants.CHAR_URGENT_ALERT, (byte) 0);
        add(simpleService, Constants.CHAR_DETECTION_NOTIFY, (byte) 0)
                .addDescriptor(new BluetoothGattDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(gatt).addDiscoverableService(batteryService);
            shadowOf(gatt).addDiscoverableService(linkLossService);
            shadowOf(gatt).addDiscoverableService(simpleService);
            // The link comes up a moment after the app asks for it.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, byte value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(new byte[]{value});
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The last value the app wrote to, or the fob holds in, a characteristic of its own service. */
    public byte value(UUID characteristic) {
        return simpleService.getCharacteristic(characteristic).getValue()[0];
    }

    /** Whether the app holds a connection to the fob. */
    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Signals a detection: 3 is the button, 4 man down. */
    public void signal(int detection) {
        // A change of stealth mode is announced with a notification of its own before anything else.
        if (value(Constants.CHAR_STEALTH_MODE_CONFIG) != announcedStealth) {
            announcedStealth = value(Constants.CHAR_STEALTH_MODE_CONFIG);
            notify(0);
        }
        notify(detection);
    }

    private void notify(int detection) {
        BluetoothGattCharacteristic notify = simpleService.getCharacteristic(Constants.CHAR_DETECTION_NOTIFY);
        notify.setValue(new byte[]{(byte) detection});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }
}
