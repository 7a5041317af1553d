package com.norsato.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.core.bluetooth.BluetoothLeService;
import com.norsato.core.checkin.CheckinService;
import com.norsato.core.geofence.GeofenceService;
import com.norsato.core.panic.PanicService;

import org.apache.log4j.Logger;

//region "About"
/*
    On boot the StartupReceiver class does the following:
    - asks the GeofenceService to refresh the geofences
    - asks the SchedulerService to configure its alarm
    - asks the BluetoothLeService to connect the paired devices
    - asks the CheckinService to reset its alarms
    On a panic intent it starts the PanicService.
 */
//endregion

public class StartupReceiver extends BroadcastReceiver {

    private static final String         LOG_TAG         = "StartupReceiver";
    private final Logger                Log             = Logger.getLogger(StartupReceiver.class);

    /**
     * Handles only the boot-completed action and the app's panic action. Any other action falls
     * through and nothing is started.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Configure logging
            ConfigureLogging.configure();

            Log.info("Startup Receiver onReceive");

            // Reload geofences
            Intent geofenceService = new Intent(context, GeofenceService.class);
            geofenceService.setAction(IntentActions.ACTION_GEOFENCES_REFRESH);
            // Every start here goes through startServiceWakeful, which takes the shared partial
            // wake lock before startService, so the device stays awake until the service receives
            // the intent. The four services are started independently, and none waits for another.
            WakefulIntentService.startServiceWakeful(context, geofenceService);

            // Start up the scheduler service
            Intent schedulerIntent = new Intent(context, SchedulerService.class);
            schedulerIntent.setAction(IntentActions.ACTION_CONFIGURE_ALARM);
            WakefulIntentService.startServiceWakeful(context, schedulerIntent);

            // Reconnect the Bluetooth devices
            Intent reconnectIntent = new Intent(context, BluetoothLeService.class);
            reconnectIntent.setAction(IntentActions.ACTION_BLUETOOTH_CONNECT_PAIRED_DEVICES);
            WakefulIntentService.startServiceWakeful(context, reconnectIntent);

            // Reset the check-in alarms
            Intent checkinIntent = new Intent(context, CheckinService.class);
            checkinIntent.setAction(IntentActions.ACTION_RESET_ALARMS);
            WakefulIntentService.startServiceWakeful(context, checkinIntent);

            Log.info("Started scheduler service.");
        } else if (intent.getAction().equals(IntentActions.ACTION_PANIC)) {
            Log.info("Received panic intent.");
            // Start up the panic service
            Intent panicService = new Intent(context, PanicService.class);
            // The panic service receives the same action string that reached this receiver.
            panicService.setAction(IntentActions.ACTION_PANIC);
            WakefulIntentService.startServiceWakeful(context, panicService);
            Log.info("Started panic service.");
        }
    }
}
