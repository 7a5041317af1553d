/*
 * Drives one connected BLE key fob through an Android BluetoothGatt. After service discovery it
 * writes a verification key and queues configuration writes built from the paired device's stored
 * properties. It also reads battery and settings on request, and turns detection notifications
 * into panic service starts. Every GATT operation goes through a FIFO queue so that one is
 * outstanding at a time: the queue methods enqueue, processTxQueue sends the next item, and the
 * write, descriptor and read callbacks, which the owner must forward here, advance it. Read and
 * change callbacks return an Intent describing the new value, or null, and leave sending it to the
 * caller.
 */
package com.norsato.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.data.DataModule;
import com.norsato.core.panic.PanicService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * Handles all actions and callbacks for the Fob peripheral.
 */
public class VSNorsatoFobPeripheral {
    private final Logger Log = Logger.getLogger(VSNorsatoFobPeripheral.class);

    // Local Variables
    private Semaphore mCommandLock = new Semaphore(1, true);
    /**
     * Last decoded battery value. It stays 0 until a battery read or notification arrives, and
     * getBatteryLevel returns it widened to double.
     */
    private int mBatteryLevel = 0;
    private HashMap<String, String> mReadDeviceProperties = new HashMap<String, String>();
    /**
     * Set true only by a successful write to the verification characteristic; startDevice,
     * stopDevice and closeConnection clear it.
     */
    private boolean mVerified = false;
    private DataModule mDataModule;
    private Context mContext;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set when a stealth mode write is sent. The next detection notification is then discarded
     * instead of acted on, and the flag is cleared.
     */
    private boolean changingNotification = false;

    // TX Queue
    private enum TxQueueItemType {
        WriteDescriptor,
        ReadCharacteristic,
        WriteCharacteristic,
        CloseConnection
    }
    /**
     * Pending GATT operations in request order, filled by addToTxQueue and drained by
     * processTxQueue.
     */
    private Queue<TxQueueItem> txQueue = new LinkedList<TxQueueItem>();
    /**
     * True while an operation has been handed to the stack and its callback has not yet advanced
     * the queue. While it is true, new items only wait in the queue.
     */
    private boolean txQueueProcessing = false;

    // Constructor
    public VSNorsatoFobPeripheral(Context context, BluetoothGatt bluetoothGatt) {
        mContext = context;
        mBluetoothGatt = bluetoothGatt;
    }

    // Public getters & setters
    public boolean getVerified() {
        return mVerified;
    }
    public void setVerified(Boolean value) {
        mVerified = value;
    }

    /**
     * Created on first use and then reused for this peripheral.
     */
    private DataModule getDataModule() {
        if (mDataModule == null) {
            mDataModule = new DataModule(mContext);
        }
        return mDataModule;
    }

    /**
     * Returns the stored string, or defaultVal when the paired device has no such key. Callers
     * compare the result with "YES", so any other stored value counts as off.
     */
    private String getProperty(PairedDevice pd, String property, String defaultVal) {
        if (pd.hasProperty(property)) {
            return pd.getProperty(property);
        }
        return defaultVal;
    }

    public BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    public BluetoothDevice getDevice() {
        return getGatt().getDevice();
    }

    public String getAddress() {
        return getDevice().getAddress();
    }

    public String getName() {
        return getDevice().getName();
    }

    public double getBatteryLevel() {
        return mBatteryLevel;
    }

    private void setReadDeviceProperty(String key, String value) {
        mReadDeviceProperties.put(key, value);
    }

    private BluetoothGattService getService(UUID serviceId) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceId);
        if (service == null) {
            Log.info("Could not find service: " + serviceId);
        }
        return service;
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID serviceId, UUID characteristicId) {
        BluetoothGattCharacteristic characteristic = null;
        BluetoothGattService service = getService(serviceId);
        if (service != null) {
            characteristic = service.getCharacteristic(characteristicId);
            if (characteristic == null) {
                Log.info("Could not find characteristic: " + characteristicId + " in service: " + serviceId);
            }
        }
        return characteristic;
    }

    /**
     * Each lookup level logs and returns null when its item is absent, and the next level passes
     * that null on. A missing service therefore yields a null descriptor without further lookups.
     */
    private BluetoothGattDescriptor getDescriptor(UUID serviceId, UUID characteristicId, UUID descriptorId) {
        BluetoothGattDescriptor descriptor = null;
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId, characteristicId);
        if (characteristic != null) {
            descriptor = characteristic.getDescriptor(descriptorId);
            if (descriptor == null) {
                Log.info("Could not find descriptor: " + descriptorId + " in characteristic: " + characteristicId);
            }
        }
        return descriptor;
    }

    // Beacon Lifecycle
    public void startDevice() {
        // Drops operations left from an earlier session before discovery starts; configuration
        // resumes in onServicesDiscovered.
        txQueue.clear();
        setVerified(false);

        // Start discovering services
        Boolean value = mBluetoothGatt.discoverServices();
        Log.info("Discovered services: " + value);
    }

    /**
     * Queues the reduced button settings and then a close. The close is sent only after those
     * writes have each been sent or failed, one at a time.
     */
    public void stopDevice() {
        // clear verified flag
        setVerified(false);

        // clear buttons
        disableButton();

        // close connection
        queueRequestToCloseConnection();
    }

    private void writeVerificationKey() {
        Log.info("Writing verification key to device " + getName());
        queueWriteDataToCharacteristic(Constants.SERVICE_VSN_SIMPLE_SERVICE, Constants.CHAR_APP_VERIFICATION, Constants.NEW_APP_VERIFICATION_VALUE);
    }

    // Beacon configuration
    private void enableButton() {
        // Reads the stealth and fall detection choices stored for this address, with missing keys
        // falling back to "NO". The four settings are queued in this order and sent one at a time.
        PairedDevice pd = getDataModule().getPairedDevice(getAddress());
        Boolean stealthEnabled = getProperty(pd, "stealth", "NO").equals("YES");
        Boolean fallDetect = getProperty(pd, "fall_detect", "NO").equals("YES");

        enableLinkLossAlerts(true);
        enableStealthMode(stealthEnabled);
        configureDetectionMode(fallDetect);
        enableNotification(true);
    }

    private void disableButton() {
        // Set reduced settings on button for when it is not in use
        enableLinkLossAlerts(false);
        // Passing true writes the stealth value 3, not 0.
        enableStealthMode(true);
        enableNotification(false);
    }

    private void enableLinkLossAlerts(boolean enable) {
        // The alert level byte is 1 when enabled and 0 otherwise.
        byte enableLinkLossAlert = 0;
        if (enable) {
            enableLinkLossAlert = 1;
        }
        queueWriteDataToCharacteristic(Constants.SERVICE_LINK_LOSS, Constants.CHAR_LINK_LOSS_ALERT_LEVEL, enableLinkLossAlert);
    }

    private void enableStealthMode(Boolean enabled) {
        // Writes 3 when enabled and 0 when not. When sent, this write also sets
        // changingNotification.
        int enableValue = 0;
        if (enabled == true) {
            enableValue = 3;
        }
        queueWriteDataToCharacteristic(Constants.SERVICE_VSN_SIMPLE_SERVICE, Constants.CHAR_STEALTH_MODE_CONFIG, (byte) enableValue);
    }

    private void configureDetectionMode(Boolean fallDetect) {
        // Fall detection on writes 6; off writes 2.
        int enableValue = 6;
        if (fallDetect == false) {
            enableValue = 0x02;
        }
        // Set the detection level on the device
        queueWriteDataToCharacteristic(Constants.SERVICE_VSN_SIMPLE_SERVICE, Constants.CHAR_DETECTION_CONFIG, (byte) enableValue);

        // setCharacteristicNotification registers the notification only locally in Android, at
        // once rather than through the queue. The device side is switched by the descriptor write
        // in enableNotification.
        BluetoothGattCharacteristic detectChar = getCharacteristic(Constants.SERVICE_VSN_SIMPLE_SERVICE, Constants.CHAR_DETECTION_NOTIFY);
        mBluetoothGatt.setCharacteristicNotification(detectChar, true);
    }

    public void enableNotification(boolean enable) {
        Log.info("Enable notification detection: " + enable);
        // Picks the enable or disable bytes for the client characteristic configuration descriptor
        // of the detection notify characteristic.
        byte[] notifyValue = Constants.ENABLE_NOTIFICATION_VALUE;
        if (!enable) {
            notifyValue = Constants.DISABLE_NOTIFICATION_VALUE;
        }
        // Turn the device notification on/off
        queueWriteDataToDescriptor(Constants.SERVICE_VSN_SIMPLE_SERVICE, Constants.CHAR_DETECTION_NOTIFY, Constants.CLIENT_CHARACTERISTIC_CONFIG, notifyValue);
    }

    /**
     * Re-sends only the stealth and detection settings from stored properties. Unlike
     * enableButton, it leaves link loss alerts and the notification descriptor unchanged.
     */
    public void applyConfigurationToDevice() {
        PairedDevice pd = getDataModule().getPairedDevice(getAddress());
        Boolean stealthEnabled = getProperty(pd, "stealth", "NO").equals("YES");
        Boolean fallDetect = getProperty(pd, "fall_detect", "NO").equals("YES");

        enableStealthMode(stealthEnabled);
        configureDetectionMode(fallDetect);
    }

    /**
     * Queues three reads; each result arrives later through onCharacteristicRead as a separate
     * Intent.
     */
    public void readCharacteristics() {
        Log.info("read fob characteristics");
        readBattery();
        readActivationMode();
        readStealthMode();
    }

    private void readBattery() {
        // This characteristic id is the same UUID that onCharacteristicRead and
        // onCharacteristicChanged match for battery values.
        queueRequestCharacteristicValue(Constants.SERVICE_BATTERY, Constants.TI_KEYFOB_BATTERY_LEVEL_SERVICE_UUID);
    }

    private void readActivationMode() {
        queueRequestCharacteristicValue(Constants.SERVICE_VSN_SIMPLE_SERVICE, Constants.CHAR_DETECTION_CONFIG);
    }

    private void readStealthMode() {
        queueRequestCharacteristicValue(Constants.SERVICE_VSN_SIMPLE_SERVICE, Constants.CHAR_STEALTH_MODE_CONFIG);
    }

    // BLE characteristic Callbacks
    public Intent onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // Advances the queue first, because this callback completes the read that was outstanding.
        // The next operation is therefore sent before this value is decoded.
        processTxQueue();

        Intent intent = null;
        final UUID uuid = characteristic.getUuid();
        if (uuid.equals(Constants.TI_KEYFOB_BATTERY_LEVEL_SERVICE_UUID)) {
            final byte[] data = characteristic.getValue();
            // Missing or empty battery data yields no intent and leaves mBatteryLevel unchanged.
            if (data != null && data.length > 0) {
                mBatteryLevel = getBatteryCharacteristicValue(characteristic, data);
                intent = getHashMap("battery_level", mBatteryLevel);
            }
        }
        else if (uuid.equals(Constants.CHAR_DETECTION_CONFIG)) {
            // Reports only the first byte of the value, boxed as a Byte.
            intent = getHashMap("activation_mode", characteristic.getValue()[0]);
        }
        else if (uuid.equals(Constants.CHAR_STEALTH_MODE_CONFIG)) {
            intent = getHashMap("stealth", characteristic.getValue()[0]);
        }
        // Null when the UUID is none of the three handled ones.
        return intent;
    }

    /**
     * Handles unsolicited notifications, so unlike onCharacteristicRead it does not advance the
     * transmit queue.
     */
    public Intent onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        Intent intent = null;
        final UUID uuid = characteristic.getUuid();
        if (uuid.equals(Constants.TI_KEYFOB_BATTERY_LEVEL_SERVICE_UUID)) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                mBatteryLevel = getBatteryCharacteristicValue(characteristic, data);
                intent = getHashMap("battery_level", mBatteryLevel);
            }
        }
        else if (uuid.equals(Constants.CHAR_DETECTION_CONFIG)) {
            intent = getHashMap("activation_mode", characteristic.getValue()[0]);
        }
        else if (uuid.equals(Constants.CHAR_STEALTH_MODE_CONFIG)) {
            intent = getHashMap("stealth", characteristic.getValue()[0]);
        }
        else if (uuid.equals(Constants.CHAR_DETECTION_NOTIFY)) {
            // 3 = push button
            // 4 = man down
            byte panic = characteristic.getValue()[0];

            // If we're in the middle of changing notification settings, then just forget about this notification
            if (changingNotification) {
                changingNotification = false;
            }
            else {
                // Only values 3 and 4 start a panic. Any other value is not logged but still
                // schedules the alert clear below.
                if(panic == 3) {
                    Log.info("Button " + this.getName() + " signalled panic push.");
                    invokePanic();
                } else if (panic == 4) {
                    Log.info("Button " + this.getName() + " signalled man down.");
                    invokePanic();
                }
                // Clear the alert on the device after a second
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        clearNotification();
                        timer.cancel();
                    }
                }, 1000);
            }
        }
        return intent;
    }

    public void onServicesDiscovered(int status)
    {
        // The verification key is queued ahead of the button settings, so it is the first write
        // sent. Any exception while queuing is logged, and the peripheral stays connected.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.info("Discovered services for peripheral " + this.getDevice().getName());
            try {
                // write key to authenticate
                this.writeVerificationKey();
                this.enableButton();
            } catch (Exception ex) {
                Log.error("Failed to configure peripheral " + getName(), ex);
            }
        } else {
            // On discovery failure, pending work is dropped and the link is disconnected directly,
            // not through the queue.
            txQueue.clear();
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Chooses the integer format from the characteristic's properties. If the broadcast bit is
     * set, it reads an unsigned 16-bit little-endian value at offset 0; otherwise it reads an
     * unsigned byte. Example: bytes 0x50 0x00 give 80 either way, while 0x2C 0x01 give 300 as
     * UINT16 but 44 as UINT8.
     */
    private int getBatteryCharacteristicValue(
            BluetoothGattCharacteristic characteristic, byte[] data) {
        final StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));

        int flag = 0;
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            flag = BluetoothGattCharacteristic.FORMAT_UINT16;
            Log.info(" format UINT16.");
        } else {
            flag = BluetoothGattCharacteristic.FORMAT_UINT8;
            Log.info("  UINT8.");
        }
        final int newVal = characteristic.getIntValue(flag, 0);
        return newVal;
    }

    @NonNull
    private Intent createConfigurationPropertyReceivedIntent(String propertyName, String propertyValue) {
        Intent intent = new Intent();
        intent.setAction(IntentActions.ACTION_BLUETOOTH_DEVICE_CONFIG_PROPERTY_RECEIVED);
        intent.putExtra(IntentExtraKeys.EXTRA_PROPERTY_NAME, propertyName);
        intent.putExtra(IntentExtraKeys.EXTRA_PROPERTY_VALUE, propertyValue);
        return intent;
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Every write callback advances the queue; a successful verification write also marks the
        // peripheral verified.
        if (characteristic.getUuid().equals(Constants.CHAR_APP_VERIFICATION) && status == BluetoothGatt.GATT_SUCCESS) {
            this.setVerified(true);
        }
        processTxQueue();
    }

    /**
     * Every descriptor write result, success or failure, advances the queue.
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        processTxQueue();
    }

    // Misc + Messaging
    private Intent getHashMap(String key, Serializable v) {
        // Packs the device address, property name and value into a value-updated Intent. The
        // Intent is only built here and returned up through the callbacks.
        Intent intent = new Intent();
        intent.setAction(IntentActions.ACTION_BLUETOOTH_DEVICE_CHARACTERISTIC_VALUE_UPDATED);
        intent.putExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS, mBluetoothGatt.getDevice().getAddress());
        intent.putExtra(IntentExtraKeys.EXTRA_DEVICE_PROPERTY_NAME, key);
        intent.putExtra(IntentExtraKeys.EXTRA_DEVICE_PROPERTY_VALUE, v);
        return intent;
    }

    private void clearNotification() {
        // Queues a write of NO_ALERT_VALUE to the urgent alert characteristic.
        queueWriteDataToCharacteristic(Constants.SERVICE_VSN_SIMPLE_SERVICE, Constants.CHAR_URGENT_ALERT, Constants.NO_ALERT_VALUE);
    }

    private void invokePanic() {
        // Starts PanicService with ACTION_PANIC through startServiceWakeful; both panic push and
        // man down take this same path.
        Intent panicInt = new Intent(mContext, PanicService.class);
        panicInt.setAction(IntentActions.ACTION_PANIC);
        WakefulIntentService.startServiceWakeful(mContext, panicInt);
    }

    // TX queue related
    private class TxQueueItem {
        /**
         * One queued operation. Characteristic writes use the service, characteristic and data;
         * descriptor writes also use descriptorId; reads use only service and characteristic;
         * close uses none.
         */
        public TxQueueItemType type;
        UUID serviceId;
        UUID characteristicId;
        UUID descriptorId;
        byte dataToWrite[];
    }

    private void queueWriteDataToCharacteristic(UUID serviceId, UUID characteristicId, byte val) {
        // Wraps the single byte in a one-element array.
        queueWriteDataToCharacteristic(serviceId, characteristicId , new byte[]{val});
    }

    /**
     * Appends the item and sends it at once when nothing is outstanding. Otherwise it waits until
     * a GATT callback calls processTxQueue.
     */
    private synchronized void addToTxQueue(TxQueueItem txItem) {
        // add to queue
        txQueue.add(txItem);

        // if not operation is in progress, then kick off queue processing
        if (!txQueueProcessing) {
            processTxQueue();
        }
    }

    /**
     * Takes the head item and marks the queue busy. If the item could not be sent, no callback
     * will come, so it clears the flag and recurses to the next item; n failing items recurse n
     * deep. When the queue is empty the flag is cleared, so the next add starts processing.
     */
    private synchronized void processTxQueue() {
        if (txQueue.size() > 0) {
            txQueueProcessing = true;
            TxQueueItem item = txQueue.remove();
            if (!executeItem(item)) {
                // try run next item
                txQueueProcessing = false;
                processTxQueue();
            }
        } else {
            txQueueProcessing = false;
        }
    }

    /**
     * Returns whether the item was dispatched; false makes processTxQueue move straight to the
     * next item.
     */
    private boolean executeItem(TxQueueItem item) {
        boolean success = false;
        switch (item.type) {
            case WriteCharacteristic:
                success = writeDataToCharacteristic(item.serviceId, item.characteristicId, item.dataToWrite);
                break;
            case WriteDescriptor:
                success = writeDataToDescriptor(item.serviceId, item.characteristicId, item.descriptorId, item.dataToWrite);
                break;
            case ReadCharacteristic:
                success = requestCharacteristicValue(item.serviceId, item.characteristicId);
                break;
            case CloseConnection:
                success = closeConnection();
                break;
        }
        return success;
    }

    /**
     * Returns false without writing when the characteristic is missing, its value cannot be set,
     * or the stack refuses the write. True means a write callback is pending.
     */
    public boolean writeDataToCharacteristic(UUID serviceId, UUID charId, byte[] data) {
        // get the characteristic
        BluetoothGattCharacteristic characterstic = getCharacteristic(serviceId, charId);
        if (characterstic == null) {
            Log.info("Could not write to null characteristic");
            return false;
        }
        if (!characterstic.setValue(data)) {
            Log.info("Failed to set value for characteristic: " + characterstic.getUuid());
            return false;
        }

        // Set before writeCharacteristic is called, and left set whether or not that call
        // succeeds.
        if (charId.equals(Constants.CHAR_STEALTH_MODE_CONFIG)) {
            this.changingNotification = true;
        }

        if (!mBluetoothGatt.writeCharacteristic(characterstic)) {
            Log.info("Failed to write characteristic: " + characterstic.getUuid());
            return false;
        }
        return true;
    }

    /**
     * Uses the same three checks as writeDataToCharacteristic, for a descriptor; true means
     * onDescriptorWrite is pending.
     */
    public boolean writeDataToDescriptor(UUID serviceId, UUID charId, UUID descId, byte[] data) {
        // get the descriptor
        BluetoothGattDescriptor descriptor = getDescriptor(serviceId, charId, descId);
        if (descriptor == null) {
            Log.info("Could not read null descriptor");
            return false;
        }
        if (!descriptor.setValue(data)) {
            Log.info("Failed to set value for descriptor: " + descriptor.getUuid());
            return false;
        }
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            Log.info("Failed to write descriptor: " + descriptor.getUuid());
            return false;
        }
        return true;
    }

    /**
     * True means onCharacteristicRead is pending.
     */
    public boolean requestCharacteristicValue(UUID serviceId, UUID charId) {
        BluetoothGattCharacteristic characterstic = getCharacteristic(serviceId, charId);
        if (characterstic == null) {
            Log.info("Could not read null characteristic");
            return false;
        }
        if (!mBluetoothGatt.readCharacteristic(characterstic)) {
            Log.info("Failed to read characteristic: " + characterstic.getUuid());
            return false;
        }
        return true;
    }

    /**
     * Always returns true, so processTxQueue stops here. Any items queued after the close are
     * discarded with the rest.
     */
    public boolean closeConnection() {
        Log.info("Close connection to: " + getAddress());
        setVerified(false);

        // clear queue; the disconnect gives no callback, so nothing is in progress after it
        txQueue.clear();
        txQueueProcessing = false;

        mBluetoothGatt.disconnect();
        return true;
    }

    /**
     * Stores the given array reference; it is written when the item reaches the head of the queue.
     */
    public void queueWriteDataToDescriptor(UUID serviceId, UUID characterUUID, UUID descriptionUUID, byte[] data) {
        TxQueueItem item = new TxQueueItem();
        item.serviceId = serviceId;
        item.characteristicId = characterUUID;
        item.descriptorId = descriptionUUID;
        item.dataToWrite = data;
        item.type = TxQueueItemType.WriteDescriptor;
        this.addToTxQueue(item);
    }

    public void queueWriteDataToCharacteristic(UUID serviceId, UUID characterUUID, byte[] data) {
        TxQueueItem item = new TxQueueItem();
        item.serviceId = serviceId;
        item.characteristicId = characterUUID;
        item.dataToWrite = data;
        item.type = TxQueueItemType.WriteCharacteristic;
        this.addToTxQueue(item);
    }

    /**
     * The read result comes back through onCharacteristicRead, which also advances the queue.
     */
    public void queueRequestCharacteristicValue(UUID serviceId, UUID charId) {
        Log.info("Queue request to read characteristic: " + charId);
        TxQueueItem item = new TxQueueItem();
        item.serviceId = serviceId;
        item.characteristicId = charId;
        item.type = TxQueueItemType.ReadCharacteristic;
        this.addToTxQueue(item);
    }

    /**
     * Queued behind earlier operations, so the disconnect happens only after they have been sent.
     */
    public void queueRequestToCloseConnection() {
        TxQueueItem item = new TxQueueItem();
        item.type = TxQueueItemType.CloseConnection;
        this.addToTxQueue(item);
    }
}
