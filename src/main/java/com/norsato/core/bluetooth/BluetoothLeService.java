/*
 * Keeps Bluetooth LE fobs found, paired and connected, acting on action intents and broadcasting
 * what happens to each device. onHandleWakefulIntent dispatches on the action: scan and stop go to
 * the LE scanner, connect stores a PairedDevice through DataModule and opens a GATT connection,
 * unpair tears both down, and read or configure requests reach the peripheral only once it is
 * verified. mPeripherals maps each device address to the VSNorsatoFobPeripheral for its
 * connection. The GATT callback looks that peripheral up by address, forwards each event to it and
 * broadcasts any intent it hands back. A connection counts as usable only after a characteristic
 * write turns the peripheral verified, and that change is announced as VERIFIED.
 */
package com.norsato.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.norsato.core.ConfigureLogging;
import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.LongLastingWakefulIntentService;
import com.norsato.core.data.DataModule;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Scans for, pairs and keeps connected the Bluetooth LE fobs. Each GATT connection has a
 * VSNorsatoFobPeripheral that its callbacks feed; the intents it returns are broadcast. The
 * service does not stop when idle, so the connections live on.
 */
public class BluetoothLeService extends LongLastingWakefulIntentService {

    private final Logger Log = Logger.getLogger(BluetoothLeService.class);
    private final IBinder mBinder = new BluetoothBinder();
    /**
     * Read and written only while synchronized on the map itself, because both the intent handler
     * and the GATT callbacks use it. Entries are added only by connect and removed only on unpair,
     * so a disconnected device keeps its peripheral.
     */
    private final HashMap<String, VSNorsatoFobPeripheral> mPeripherals = new HashMap<>();
    private DataModule mDataModule;
    private BluetoothAdapter mAdapter;

    public BluetoothLeService() {
        super("BluetoothLe");
    }

    @Override
    public void onCreate() {
        ConfigureLogging.configure();
        super.onCreate();
        mDataModule = new DataModule(this);
        // getAdapter gives null on a device without Bluetooth; onHandleWakefulIntent checks for
        // that before acting on any intent.
        mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound callers get a BluetoothBinder, whose getService hands them this instance so they
        // can call getPairedDevices directly.
        return mBinder;
    }

    public ArrayList<PairedDevice> getPairedDevices() {
        return mDataModule.getPairedDevices();
    }

    @Override
    protected void onHandleWakefulIntent(Intent intent) {
        String action = intent.getAction();
        String address = intent.getStringExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS);
        // The peripheral is looked up only when the intent names an address; with no address it
        // stays null, so an unknown action falls to the not-connected branch.
        VSNorsatoFobPeripheral peripheral = address == null ? null : getPeripheral(address);

        // Every action is dropped here while the adapter is missing or switched off, unpair
        // included, so stored pairings stay as they are in that state.
        if (mAdapter == null || !mAdapter.isEnabled()) {
            Log.warn("Bluetooth is not available; ignoring " + action);
        } else if (IntentActions.ACTION_BLUETOOTH_DEVICE_SCAN.equals(action)) {
            mAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        } else if (IntentActions.ACTION_BLUETOOTH_STOP_SCANNING.equals(action)) {
            mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        } else if (IntentActions.ACTION_BLUETOOTH_CONNECT_DEVICE.equals(action)) {
            BluetoothDevice device = mAdapter.getRemoteDevice(address);
            PairedDevice pairedDevice = new PairedDevice();
            pairedDevice.setAddress(address);
            pairedDevice.setName(device.getName());
            // The pairing is stored before connecting, so a later CONNECT_PAIRED_DEVICES finds it.
            // PAIRED is broadcast as soon as the connection is requested, before any GATT callback
            // arrives.
            mDataModule.commitPairedDevice(pairedDevice);
            connect(address);

            Intent paired = new Intent(IntentActions.ACTION_BLUETOOTH_DEVICE_PAIRED);
            paired.putExtra(IntentExtraKeys.EXTRA_DEVICE_NAME, device.getName());
            paired.putExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS, address);
            sendBroadcast(paired);
        } else if (IntentActions.ACTION_BLUETOOTH_CONNECT_PAIRED_DEVICES.equals(action)) {
            // connect skips addresses that already have a peripheral, so sending this intent again
            // opens no second connection for the same device.
            for (PairedDevice pairedDevice : getPairedDevices()) {
                connect(pairedDevice.getAddress());
            }
        } else if (IntentActions.ACTION_BLUETOOTH_UNPAIR_DEVICE.equals(action)) {
            if (peripheral != null) {
                // Once the entry is removed, GATT callbacks for this address find no peripheral
                // and return without doing anything.
                peripheral.stopDevice();
                synchronized (mPeripherals) {
                    mPeripherals.remove(address);
                }
            }
            PairedDevice pairedDevice = mDataModule.getPairedDevice(address);
            if (pairedDevice != null)
                mDataModule.deletePairedDevice(pairedDevice);

            // UNPAIRED is broadcast even when the address was neither connected nor stored.
            sendDeviceBroadcast(IntentActions.ACTION_BLUETOOTH_DEVICE_UNPAIRED, address);
        } else if (peripheral == null || !peripheral.getVerified()) {
            // Reading or configuring needs a verified connection; make one and say so.
            sendDeviceBroadcast(peripheral == null ? IntentActions.ACTION_BLUETOOTH_DEVICE_NOT_CONNECTED
                    : IntentActions.ACTION_BLUETOOTH_DEVICE_NOT_VERIFIED, address);
            // Only a stored pairing is connected here, so an unknown address gets a broadcast and
            // nothing else. The read or configure request itself is not kept; it has to be sent
            // again after VERIFIED is broadcast.
            if (peripheral == null && mDataModule.getPairedDevice(address) != null)
                connect(address);
        } else if (IntentActions.ACTION_READ_DEVICE_DETAILED_INFO.equals(action)) {
            // Reached only with a verified peripheral; a verified peripheral with any other action
            // does nothing.
            peripheral.readCharacteristics();
        } else if (IntentActions.ACTION_BLUETOOTH_DEVICE_CONFIG_CHANGED.equals(action)) {
            peripheral.applyConfigurationToDevice();
        }
    }

    private VSNorsatoFobPeripheral getPeripheral(String address) {
        synchronized (mPeripherals) {
            return mPeripherals.get(address);
        }
    }

    private void connect(String address) {
        // The check and the insert happen under one lock, so two calls for the same address cannot
        // both open a connection. Holding the lock across connectGatt also means a callback that
        // arrives early waits in getPeripheral until the peripheral is in the map. With
        // autoConnect set to true, the platform keeps trying to reconnect whenever the device is
        // in range.
        synchronized (mPeripherals) {
            if (mPeripherals.containsKey(address))
                return;
            Log.info("Connecting to " + address);
            BluetoothGatt gatt = mAdapter.getRemoteDevice(address).connectGatt(this, true, mGattCallback);
            mPeripherals.put(address, new VSNorsatoFobPeripheral(this, gatt));
        }
    }

    private void sendDeviceBroadcast(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS, address);
        sendBroadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The peripheral's handlers return null when they have nothing to report, and nothing is
        // broadcast in that case.
        if (intent != null)
            sendBroadcast(intent);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Every scan result is broadcast as it comes, repeats for the same device included.
            Intent detected = new Intent(IntentActions.ACTION_BLUETOOTH_DEVICE_DETECTED);
            detected.putExtra(IntentExtraKeys.EXTRA_BLUETOOTH_DEVICE, result.getDevice());
            sendBroadcast(detected);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            VSNorsatoFobPeripheral peripheral = getPeripheral(address);
            if (peripheral == null)
                return;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A fresh link always starts out unverified; startDevice then hands the setup of
                // the link to the peripheral.
                sendDeviceBroadcast(IntentActions.ACTION_BLUETOOTH_DEVICE_NOT_VERIFIED, address);
                peripheral.startDevice();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The peripheral stays in the map, so until the link is back, read and configure
                // requests are answered with NOT_VERIFIED rather than NOT_CONNECTED. Connecting
                // and disconnecting states are ignored.
                peripheral.setVerified(false);
                sendDeviceBroadcast(IntentActions.ACTION_BLUETOOTH_DEVICE_NOT_CONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            VSNorsatoFobPeripheral peripheral = getPeripheral(gatt.getDevice().getAddress());
            if (peripheral != null)
                peripheral.onServicesDiscovered(status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            VSNorsatoFobPeripheral peripheral = getPeripheral(gatt.getDevice().getAddress());
            if (peripheral != null)
                broadcast(peripheral.onCharacteristicRead(characteristic));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            VSNorsatoFobPeripheral peripheral = getPeripheral(gatt.getDevice().getAddress());
            if (peripheral == null)
                return;

            // The state is compared before and after the write so that VERIFIED is broadcast once,
            // on the change from false to true, and not on every later write.
            boolean wasVerified = peripheral.getVerified();
            peripheral.onCharacteristicWrite(gatt, characteristic, status);
            if (!wasVerified && peripheral.getVerified())
                sendDeviceBroadcast(IntentActions.ACTION_BLUETOOTH_DEVICE_VERIFIED, peripheral.getAddress());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            VSNorsatoFobPeripheral peripheral = getPeripheral(gatt.getDevice().getAddress());
            if (peripheral != null)
                peripheral.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            VSNorsatoFobPeripheral peripheral = getPeripheral(gatt.getDevice().getAddress());
            if (peripheral != null)
                broadcast(peripheral.onCharacteristicChanged(characteristic));
        }
    };

    /**
     * Lets bound clients call the running service directly.
     */
    public class BluetoothBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
