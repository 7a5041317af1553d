/*
 * Configures one paired Bluetooth fob, chosen by the device address in the launching intent.
 * onCreate registers a broadcast receiver and switch handlers. Each onResume loads the
 * PairedDevice from DataModule, shows its stored settings with the switches disabled, and asks
 * BluetoothLeService for the device's detailed info. The receiver ignores other addresses and
 * applies the battery, activation-mode and stealth values as they arrive, enabling each switch
 * once its value is reported. Switch taps store the new setting, commit it through DataModule and
 * tell the service the configuration changed. The receiver stays registered from onCreate until
 * onDestroy.
 */
package com.norsato.TrackingAgent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.bluetooth.BluetoothLeService;
import com.norsato.core.bluetooth.PairedDevice;
import com.norsato.core.data.DataModule;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class FobConfigurationActivity extends NorsatoActivity
{
    private static final String LOG_TAG = "FobConfigurationActivity";

    /**
     * This address is read from the intent in initializeProperties and filters incoming broadcasts
     * to this device.
     */
    private String mAddress;
    /**
     * Property keys on PairedDevice; the stored values are the strings "YES" or "NO".
     */
    private static final String fallDetectPropertyKey = "fall_detect";
    private static final String stealthPropertyKey = "stealth";
    private final Logger Log = org.apache.log4j.Logger.getLogger(FobConfigurationActivity.class);

    private Switch mFallDetectionSwitch;
    private Switch mSoundSwitch;
    private TextView mStatusTextView;

    private BroadcastReceiver mReceiver;
    private DataModule mDataModule;
    /**
     * Counts property updates since the last request. When it reaches exactly 3, the status text
     * changes; later updates don't set it again.
     */
    private int mLoadedPropertiesCount = 0;
    private boolean mUpdatingFromDevice;
    private PairedDevice mPairedDevice;

    /**
     * Each view is looked up once and then cached. This only works after setContentView, which
     * onCreate calls before initializeHandlers.
     */
    private Switch getFallDetectionSwitch() {
        if (mFallDetectionSwitch == null) {
            mFallDetectionSwitch = (Switch) findViewById(R.id.uiEnableFallDetection);
        }
        return mFallDetectionSwitch;
    }

    private Switch getSoundSwitch() {
        if (mSoundSwitch == null) {
            mSoundSwitch = (Switch) findViewById(R.id.uiEnableSound);
        }
        return mSoundSwitch;
    }

    private TextView getStatusTextView() {
        if (mStatusTextView == null) {
            mStatusTextView = (TextView) findViewById(R.id.uiStatusText);
        }
        return mStatusTextView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_fob_configuration);

        // Registered here and unregistered in onDestroy, so device broadcasts are still handled
        // while the activity is stopped.
        initializeReceiver();
        // Must run after setContentView, because it fetches the switches by id.
        initializeHandlers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This must come before initializeUi and requestDeviceInfoIntent, since both read
        // mPairedDevice.
        initializeProperties();
        initializeUi();

        requestDeviceInfoIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clearing the field after unregistering prevents a second unregisterReceiver call, which
        // would throw IllegalArgumentException.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item (Up) navigates back
        onBackPressed();
        return true;
    }

    private void initializeProperties() {
        mUpdatingFromDevice = false;
        mAddress = getIntent().getStringExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS);

        // A new DataModule is created and the PairedDevice is reloaded on every resume, so
        // settings committed elsewhere are picked up.
        mDataModule = new DataModule(this);
        mPairedDevice = mDataModule.getPairedDevice(mAddress);
    }

    private void initializeUi() {
        // The battery bar shows 0 until a battery_level update arrives.
        setProgressBarValue(0);

        initializeEnableFallDetectionSwitch();
        initializeEnableSoundSwitch();
    }

    private void initializeReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String deviceAddress = intent.getStringExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS);
                // Broadcasts for any other paired device return here without touching this screen.
                if (!deviceAddress.equals(mAddress)) {
                    return;
                }

                if (action.equals(IntentActions.ACTION_BLUETOOTH_DEVICE_CHARACTERISTIC_VALUE_UPDATED)) {
                    String propertyName = intent.getStringExtra(IntentExtraKeys.EXTRA_DEVICE_PROPERTY_NAME);
                    final Serializable value = intent.getSerializableExtra(IntentExtraKeys.EXTRA_DEVICE_PROPERTY_VALUE);

                    if (propertyName.equals("battery_level")) {
                        // The serialized value's type depends on the property: battery_level
                        // carries an Integer, and activation_mode and stealth carry a Byte.
                        int batteryLevel = ((Integer) value).intValue();

                        setProgressBarValue(batteryLevel);

                        mLoadedPropertiesCount++;
                    } else if (propertyName.equals("activation_mode")) {
                        byte activationMode = ((Byte) value).byteValue();

                        // Only bit 2 counts. For example, a mode of 5 gives 5 & 4 = 4, so the
                        // switch is on; a mode of 3 gives 3 & 4 = 0, so it is off.
                        boolean fallDetectionValue = (activationMode & 4) == 4;

                        Switch fallDetectionSwitch = getFallDetectionSwitch();
                        fallDetectionSwitch.setChecked(fallDetectionValue);
                        fallDetectionSwitch.setEnabled(true);

                        mLoadedPropertiesCount++;
                    } else if (propertyName.equals("stealth")) {
                        byte stealth = ((Byte) value).byteValue();

                        // Inverted
                        boolean stealthValue = stealth == 0;

                        // A stealth byte of 0 leaves the sound switch checked; any nonzero byte
                        // unchecks it.
                        Switch soundSwitch = getSoundSwitch();
                        soundSwitch.setChecked(stealthValue);
                        soundSwitch.setEnabled(true);

                        mLoadedPropertiesCount++;
                    }

                    if (mLoadedPropertiesCount == 3) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getStatusTextView().setText("Device Status");
                            }
                        });
                    }
                } else if (action.equals(IntentActions.ACTION_BLUETOOTH_DEVICE_NOT_CONNECTED)) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getStatusTextView().setText("Device not connected");
                        }
                    });
                } else if (action.equals(IntentActions.ACTION_BLUETOOTH_DEVICE_NOT_VERIFIED)) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getStatusTextView().setText("Connecting device");
                        }
                    });
                } else if (action.equals(IntentActions.ACTION_BLUETOOTH_DEVICE_VERIFIED)) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getStatusTextView().setText("Device connected - reading details");
                        }
                    });

                    // Once the device is verified, the details are requested again, which also
                    // resets the loaded-property count.
                    requestDeviceInfoIntent();
                } else if (action.equals(IntentActions.ACTION_BLUETOOTH_DEVICE_UNPAIRED)) {
                    // The screen closes as soon as the service reports that this device was
                    // unpaired.
                    finish();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentActions.ACTION_BLUETOOTH_DEVICE_CHARACTERISTIC_VALUE_UPDATED);
        intentFilter.addAction(IntentActions.ACTION_BLUETOOTH_DEVICE_NOT_CONNECTED);
        intentFilter.addAction(IntentActions.ACTION_BLUETOOTH_DEVICE_UNPAIRED);
        intentFilter.addAction(IntentActions.ACTION_BLUETOOTH_DEVICE_NOT_VERIFIED);
        intentFilter.addAction(IntentActions.ACTION_BLUETOOTH_DEVICE_VERIFIED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Resets the counter before each request so the status text can change again after the next
     * three updates.
     */
    private void requestDeviceInfoIntent() {
        mLoadedPropertiesCount = 0;
        Intent intent = new Intent(this, BluetoothLeService.class);
        intent.setAction(IntentActions.ACTION_READ_DEVICE_DETAILED_INFO);
        intent.putExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS, mPairedDevice.getAddress());
        WakefulIntentService.startServiceWakeful(this, intent);
    }

    /**
     * Sends the config-changed action to BluetoothLeService for this device after a switch change
     * has been committed.
     */
    private void broadcastDevicePropertiesChanged() {
        Intent intent = new Intent(this, BluetoothLeService.class);
        intent.setAction(IntentActions.ACTION_BLUETOOTH_DEVICE_CONFIG_CHANGED);
        intent.putExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS, mPairedDevice.getAddress());
        WakefulIntentService.startServiceWakeful(this, intent);
    }


    /**
     * A stored value of exactly "YES" means stealth is on, which shows the sound switch off. A
     * missing or different value shows it on. The switch stays disabled until the device reports
     * its stealth value.
     */
    private void initializeEnableSoundSwitch() {
        final String property = mPairedDevice.getProperty(stealthPropertyKey);
        Boolean stealth = "YES".equals(property);
        Boolean value = !stealth;

        Switch soundSwitch = getSoundSwitch();
        soundSwitch.setChecked(value);
        soundSwitch.setEnabled(false);
    }

    private void initializeEnableFallDetectionSwitch() {
        final String property = mPairedDevice.getProperty(fallDetectPropertyKey);

        // Only an exact "YES" turns fall detection on; a null or any other value leaves the switch
        // off.
        Boolean value = "YES".equals(property);

        Switch fallDetectionSwitch = getFallDetectionSwitch();
        fallDetectionSwitch.setChecked(value);
        fallDetectionSwitch.setEnabled(false);
    }

    private void initializeHandlers() {
        final Switch soundSwitch = getSoundSwitch();
        soundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled by the time onClick runs, so isChecked returns
                // the new state.
                boolean newSoundSetting = soundSwitch.isChecked();

                // The stored value is inverted: sound on saves stealth as "NO", and sound off
                // saves "YES".
                mPairedDevice.setProperty(stealthPropertyKey, newSoundSetting ? "NO" : "YES");

                // commit the new setting to the database
                mDataModule.commitPairedDeviceProperty(mPairedDevice, stealthPropertyKey);

                broadcastDevicePropertiesChanged();
            }
        });

        final Switch fallDetectionSwitch = getFallDetectionSwitch();
        fallDetectionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean activeValue = fallDetectionSwitch.isChecked();

                mPairedDevice.setProperty(fallDetectPropertyKey, activeValue ? "YES" : "NO");

                // Commits only the fall-detection key, leaving the device's other stored
                // properties as they are.
                mDataModule.commitPairedDeviceProperty(mPairedDevice, fallDetectPropertyKey);

                broadcastDevicePropertiesChanged();
            }
        });
    }

    private void setProgressBarValue(int batteryLevel) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.uiBatteryLevel);

        // The battery level is passed to the bar unchanged.
        progressBar.setProgress(batteryLevel);
    }

    /**
     * Asks BluetoothLeService to unpair this device. The screen closes only when the receiver
     * later gets ACTION_BLUETOOTH_DEVICE_UNPAIRED for this address.
     */
    public void onUnpairButtonClicked(View view) {
        Log.info("onUnpairButtonClicked");

        Intent intent = new Intent(this, BluetoothLeService.class);
        intent.setAction(IntentActions.ACTION_BLUETOOTH_UNPAIR_DEVICE);
        intent.putExtra(IntentExtraKeys.EXTRA_DEVICE_ADDRESS, mPairedDevice.getAddress());
        WakefulIntentService.startServiceWakeful(this, intent);
    }
}
