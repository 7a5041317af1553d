/*
 * Keeps the platform's proximity alerts in step with the point-radius geofences stored in
 * DataModule, and turns a crossing into a position fix. A refresh runs on GEOFENCES_REFRESH, or on
 * a scheduler impulse once the last refresh is more than a day old. It removes every alert
 * registered under request codes 0 to 99, registers up to 100 stored fences, records the time in
 * Stats and broadcasts GEOFENCES_UPDATED. Each alert fires a PendingIntent back to this service
 * with GEOFENCE_TRANSITION, which logs the crossing and starts PositionService with
 * ACTION_GET_POSITION.
 */
package com.norsato.core.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.norsato.core.ConfigureLogging;
import com.norsato.core.IntentActions;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.data.DataModule;
import com.norsato.core.data.Stats;
import com.norsato.core.position.GeofenceDefinition;
import com.norsato.core.position.PositionService;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Registers the stored point-radius geofences with the platform LocationManager as proximity
 * alerts. A crossing comes back here as GEOFENCE_TRANSITION and sends a fix.
 */
public class GeofenceService extends WakefulIntentService {

    /**
     * The most fences registered at once; each takes the request code of its place in the list.
     */
    private static final int MAX_GEOFENCES = 100;

    /**
     * Fences registered longer ago than this are registered again on an impulse.
     */
    private static final long REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    private final Logger Log = Logger.getLogger(GeofenceService.class);

    public GeofenceService() {
        super("Geofence");
    }

    @Override
    public void onCreate() {
        ConfigureLogging.configure();
        super.onCreate();
    }

    @Override
    protected void onHandleWakefulIntent(Intent intent) {
        String action = intent.getAction();
        // A new DataModule is made for each intent.
        DataModule dataModule = new DataModule(this);

        if (IntentActions.ACTION_GEOFENCES_REFRESH.equals(action)) {
            refreshGeofences(dataModule);
        } else if (IntentActions.ACTION_SCHEDULER_IMPULSE.equals(action)) {
            long lastRefresh = dataModule.getCurrentStats().getLastGeofenceRefreshTime().getTime();
            // A stored time of 0 refreshes at once. Otherwise, for example, a refresh 25 hours ago
            // is 90,000,000 ms old, which is more than 86,400,000, so it runs again; one 23 hours
            // ago is skipped.
            if (lastRefresh == 0 || new Date().getTime() - lastRefresh > REFRESH_INTERVAL_MS) {
                refreshGeofences(dataModule);
            }
        } else if (IntentActions.GEOFENCE_TRANSITION.equals(action)) {
            // Entering and leaving a fence both lead to the same fix; the direction only goes into
            // the log.
            boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            Log.info(String.format("Geofence %s %s.", intent.getData(), entering ? "entered" : "exited"));

            Intent positionIntent = new Intent(this, PositionService.class);
            positionIntent.setAction(IntentActions.ACTION_GET_POSITION);
            WakefulIntentService.startServiceWakeful(this, positionIntent);
        }
    }

    private PendingIntent getTransitionIntent(int requestCode, int flags) {
        Intent intent = new Intent(this, GeofenceService.class);
        intent.setAction(IntentActions.GEOFENCE_TRANSITION);
        intent.setData(android.net.Uri.parse("geofence://" + requestCode));
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    private void refreshGeofences(DataModule dataModule) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Remove the fences registered before
        for (int i = 0; i < MAX_GEOFENCES; i++) {
            // All 100 codes are probed because how many fences were registered last time is not
            // stored. FLAG_NO_CREATE returns null for a code with nothing registered, and cancel
            // makes sure the next probe finds nothing for a code already cleared.
            PendingIntent previous = getTransitionIntent(i, PendingIntent.FLAG_NO_CREATE);
            if (previous != null) {
                locationManager.removeProximityAlert(previous);
                previous.cancel();
            }
        }

        // Capped at MAX_GEOFENCES so every index used below is one the removal loop will probe
        // next time.
        ArrayList<GeofenceDefinition> fences = dataModule.getPointRadiusGeofenceDefinitions(MAX_GEOFENCES);
        for (int i = 0; i < fences.size(); i++) {
            GeofenceDefinition fence = fences.get(i);
            // Only the first point of each fence is used, as the centre. An expiration of -1 keeps
            // the alert until it is removed, and FLAG_UPDATE_CURRENT reuses the slot's
            // PendingIntent.
            locationManager.addProximityAlert(
                    fence.getPoints().get(0).getPosition().latitude,
                    fence.getPoints().get(0).getPosition().longitude,
                    (float) fence.getRadius(),
                    -1,
                    getTransitionIntent(i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Log.info(String.format("Registered %d geofence(s).", fences.size()));

        Stats stats = dataModule.getCurrentStats();
        stats.setLastGeofenceRefreshTime(new Date());
        dataModule.commitStats(stats);

        sendBroadcast(new Intent(IntentActions.ACTION_GEOFENCES_UPDATED));
    }
}
