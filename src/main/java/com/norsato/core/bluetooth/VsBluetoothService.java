/*
 * Wakeful intent service for Bluetooth work. Its handler creates a DataModule on
 * ACTION_NET_MSG_RECEIVED when none exists yet and ignores every other action.
 */
package com.norsato.core.bluetooth;

import android.content.Intent;

import com.norsato.core.ConfigureLogging;
import com.norsato.core.IntentActions;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.data.DataModule;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class VsBluetoothService
        extends WakefulIntentService
{
    private final Logger Log = Logger.getLogger(VsBluetoothService.class);

    private Boolean isScanningForDevices;

    private ArrayList<Object> discoveredPeripheral = new ArrayList<Object>();
    private ArrayList<Object> connectedPeripherals = new ArrayList<Object>();
    private ArrayList<Object> pairedPeripherals = new ArrayList<Object>();
    private DataModule mDataModule;


    public VsBluetoothService()
    {
        super("VsBluetooth");
    }

    @Override
    public void onCreate()
    {
        // Logging is configured before super.onCreate runs.
        ConfigureLogging.configure();
        super.onCreate();
    }

    @Override
    protected void onHandleWakefulIntent(Intent intent)
    {
        if(IntentActions.ACTION_NET_MSG_RECEIVED.equals(intent.getAction()))
        {
            // Created once and kept for later intents handled by this service instance.
            if(mDataModule == null)
            {
                mDataModule = new DataModule(this);
            }
        }
    }

    private void StartDeviceScan()
    {
    }

    private void StopDeviceScan()
    {
    }
}
