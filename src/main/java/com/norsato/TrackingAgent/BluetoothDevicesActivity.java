/*
 * Shows two lists of Bluetooth devices: paired devices supplied by BluetoothLeService, and devices
 * found by a scan. onStart binds to the service and registers a receiver, and onStop undoes both;
 * each new connection rebuilds the paired list from the service. Scan, stop-scan and connect
 * requests go to the service as intents through WakefulIntentService, and its detected, paired and
 * unpaired broadcasts add entries or move them between the lists by address. Tapping a paired
 * device stops scanning and opens FobConfigurationActivity, while tapping a scanned device stops
 * scanning and asks the service to connect it.
 */
package com.norsato.TrackingAgent;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.bluetooth.BluetoothLeService;
import com.norsato.core.bluetooth.PairedDevice;
import com.norsato.core.bluetooth.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;

public class BluetoothDevicesActivity extends NorsatoActivity {
    private static final String LOG_TAG = "BluetoothDevicesActivity";
    private PairedDevicesArrayAdapter mPairedDevicesAdapter;
    private BluetoothDevicesArrayAdapter mScannedDevicesAdapter;
    private ListView mPairedDevicesListView;
    private ListView mScannedDevicesListView;
    private HashMap<String,BluetoothDevice> mDiscoveredPeripherals = new HashMap<>();
    /**
     * Set true in onServiceConnected, and set false on disconnect or in onStop.
     */
    private Boolean mBluetoothBound = false;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Assigned only once the binding completes in onServiceConnected.
     */
    private BluetoothLeService mBluetoothService;
    private Handler mHandler;

    private ServiceConnection mBluetoothConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the service's onBind to return its BluetoothBinder.
            BluetoothLeService.BluetoothBinder bluetoothBinder = (BluetoothLeService.BluetoothBinder)binder;
            mBluetoothService = bluetoothBinder.getService();
            mBluetoothBound = true;

            // Clearing first means each new binding (one per onStart) replaces the paired entries
            // with the service's current set.
            mPairedDevicesAdapter.clear();

            for (PairedDevice pairedDevice: mBluetoothService.getPairedDevices()){
                mPairedDevicesAdapter.update(pairedDevice);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService, which is why onStop also clears the flag.
            mBluetoothBound = false;
        }

    };

    private BroadcastReceiver mBluetoothDeviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Detected devices go to the scanned list, where update matches entries by address, so
            // a repeated report does not add a second row.
            if (intent.getAction().equals(IntentActions.ACTION_BLUETOOTH_DEVICE_DETECTED)) {

                BluetoothDevice device = intent.getParcelableExtra(IntentExtraKeys.EXTRA_BLUETOOTH_DEVICE);

                mScannedDevicesAdapter.update(device);
            }
            else if (intent.getAction().equals(IntentActions.ACTION_BLUETOOTH_DEVICE_PAIRED)) {
                String deviceName  = intent.getStringExtra(IntentExtraKeys.EXTRA_DEVICE_NAME);
                String deviceAddress  = intent.getStringExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS);
                // A newly paired device is taken out of the scanned list by address and added to
                // the paired list with the broadcast's name and address.
                mScannedDevicesAdapter.remove(deviceAddress);
                PairedDevice device = new PairedDevice();
                device.setAddress(deviceAddress);
                device.setName(deviceName);
                mPairedDevicesAdapter.update(device);

            } else if (intent.getAction().equals(IntentActions.ACTION_BLUETOOTH_DEVICE_UNPAIRED)) {
                String deviceAddress  = intent.getStringExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS);

                mPairedDevicesAdapter.remove(deviceAddress);

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selecting the up arrow reaches onOptionsItemSelected, which treats any item as Back.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_bluetooth_devices);

        mHandler = new Handler();

        TextView scanForBluetoothDevicesButton = (TextView)findViewById(R.id.uiScanForBluetoothDevices);

        scanForBluetoothDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScanning();
            }
        });

        mPairedDevicesAdapter = new PairedDevicesArrayAdapter(this, R.layout.bluetooth_device_item, new ArrayList<PairedDevice>());

        mPairedDevicesListView = (ListView)findViewById(R.id.uiPairedDevicesList);
        mPairedDevicesListView.setAdapter(mPairedDevicesAdapter);
        mPairedDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                PairedDevice device = (PairedDevice) mPairedDevicesAdapter.getItem(position);
                if (device != null) {
                    // Scanning is stopped before the screen is left for configuration or a connect
                    // request.
                    stopScanning();
                    openDeviceConfiguration(device);
                }
            }
        });

        mScannedDevicesAdapter = new BluetoothDevicesArrayAdapter(this, R.layout.bluetooth_device_item, new ArrayList<ScannedDevice>());

        mScannedDevicesListView = (ListView)findViewById(R.id.uiFoundDevicesList);
        mScannedDevicesListView.setAdapter(mScannedDevicesAdapter);
        mScannedDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ScannedDevice device = (ScannedDevice) mScannedDevicesAdapter.getItem(position);
                if(device != null) {
                    stopScanning();
                    connectDevice(device);
                }
            }
        });

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binding is asynchronous, so the paired list fills only later in onServiceConnected;
        // BIND_AUTO_CREATE creates the service if needed.
        bindService(new Intent(this,BluetoothLeService.class), mBluetoothConnection, Context.BIND_AUTO_CREATE);
        // Pairs with the unregisterReceiver in onStop, so broadcasts update the lists only while
        // the screen is started.
        registerReceivers();

    }
    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }
    @Override
    protected void onStop() {
        super.onStop();
        stopScanning();
        // Registered and bound again in onStart
        unregisterReceiver(mBluetoothDeviceReceiver);
        unbindService(mBluetoothConnection);
        // Cleared here because an explicit unbind does not trigger onServiceDisconnected.
        mBluetoothBound = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Empties the scanned list so only devices reported by this scan appear; results arrive later
     * as ACTION_BLUETOOTH_DEVICE_DETECTED broadcasts.
     */
    private void startScanning() {
        mScannedDevicesAdapter.clear();

        Intent scan = new Intent(this, BluetoothLeService.class);
        scan.setAction(IntentActions.ACTION_BLUETOOTH_DEVICE_SCAN);
        WakefulIntentService.startServiceWakeful(this, scan);
    }

    private void stopScanning() {

        Intent stop = new Intent(this, BluetoothLeService.class);
        stop.setAction(IntentActions.ACTION_BLUETOOTH_STOP_SCANNING);
        WakefulIntentService.startServiceWakeful(this, stop);
    }

    /**
     * Nothing comes back here; if the device then pairs, the service's
     * ACTION_BLUETOOTH_DEVICE_PAIRED broadcast moves it into the paired list.
     */
    private void connectDevice(ScannedDevice device) {

        Intent connect = new Intent(this, BluetoothLeService.class);
        connect.setAction(IntentActions.ACTION_BLUETOOTH_CONNECT_DEVICE);
        connect.putExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS, device.getDeviceAddress());
        WakefulIntentService.startServiceWakeful(this, connect);
    }

    /**
     * Only the device address is passed to the configuration screen.
     */
    private void openDeviceConfiguration(PairedDevice device) {
        Intent i = new Intent(BluetoothDevicesActivity.this, FobConfigurationActivity.class);
        i.putExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS, device.getAddress());
        startActivity(i);
    }

    /**
     * Every menu item, including the up arrow, is handled as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }


    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION_BLUETOOTH_DEVICE_DETECTED);
        filter.addAction(IntentActions.ACTION_BLUETOOTH_DEVICE_PAIRED);
        filter.addAction(IntentActions.ACTION_BLUETOOTH_DEVICE_UNPAIRED);
        registerReceiver(mBluetoothDeviceReceiver, filter);
    }

}
