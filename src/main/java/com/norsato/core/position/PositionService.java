/*
 * Takes one position fix at a time from the GPS and network providers that the device profile's
 * flags allow. It stores the fix as LastLocation, stamps Stats, and can also queue a position
 * message to NetworkService and ask it to send. getPosition serves both intents and callers bound
 * through PositionBinder. The static sIsLocating and sLastLocation, guarded by LOCATE_LOCK, let a
 * caller that arrives during a fix wait for that fix and share it. locate waits up to a minute,
 * checking each second and broadcasting progress, and it always removes its listener afterwards.
 */
package com.norsato.core.position;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.norsato.core.ConfigureLogging;
import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.activation.DeviceProfile;
import com.norsato.core.activation.DeviceProfileFlags;
import com.norsato.core.data.DataModule;
import com.norsato.core.data.Stats;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkService;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Takes position fixes from the providers the device profile allows, records the last location
 * and sends positions to the backend. Started with GETPOSITION, ACTION_GET_POSITION_WITHOUT_SEND
 * or SCHEDULERIMPULSE; bound by services that need a fix of their own.
 */
public class PositionService extends WakefulIntentService {

    /**
     * How long a fix is waited for.
     */
    private static final long FIX_TIME_LIMIT_MS = 60 * 1000;

    /**
     * Network message type of a position.
     */
    private static final byte POSITION_MESSAGE_TYPE = 2;

    /**
     * Static, like the two fields it guards, so a fix in progress is shared across service
     * instances.
     */
    private static final Object LOCATE_LOCK = new Object();

    private final Logger Log = Logger.getLogger(PositionService.class);
    private final IBinder mBinder = new PositionBinder();
    private DataModule mDataModule;

    private static boolean sIsLocating = false;
    private static Location sLastLocation;

    public PositionService() {
        super("Position");
    }

    @Override
    public void onCreate() {
        ConfigureLogging.configure();
        super.onCreate();
        mDataModule = new DataModule(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleWakefulIntent(Intent intent) {
        String action = intent.getAction();

        if (IntentActions.ACTION_GET_POSITION.equals(action)) {
            // Requested fixes broadcast progress; fixes from the scheduler do not.
            getPosition(true, true);
        } else if (IntentActions.ACTION_GET_POSITION_WITHOUT_SEND.equals(action)) {
            getPosition(true, false);
        } else if (IntentActions.ACTION_SCHEDULER_IMPULSE.equals(action)) {
            DeviceProfile profile = mDataModule.getDeviceProfile();
            // Fix intervals are in minutes; an interval of 0 turns scheduled fixes off.
            int interval = profile.isNightMode() ? profile.getNightFixInterval() : profile.getDayFixInterval();
            // Intervals are in minutes: with 15, the threshold is 900,000 ms, so a last position
            // 16 minutes ago (960,000 ms) leads to a fix.
            long sinceLast = new Date().getTime() - mDataModule.getCurrentStats().getLastPositionTime().getTime();

            // With an invalid profile nothing is done, whatever the interval is.
            if (profile.isValid() && interval > 0 && sinceLast >= interval * 60 * 1000L) {
                Log.info("Fix interval has passed, locating.");
                getPosition(false, true);
            }
        }
    }

    /**
     * Whether a fix is being taken.
     */
    public boolean isLocating() {
        synchronized (LOCATE_LOCK) {
            return sIsLocating;
        }
    }

    /**
     * The result of the last fix taken, or null if it found nothing.
     */
    public Location getLastLocation() {
        // Also null after a fix taken in privacy mode, because the location returned for it stays
        // null.
        return sLastLocation;
    }

    /**
     * Takes one fix. A caller that comes while a fix is in progress waits for it and shares it.
     *
     * @param reportProgress Whether to broadcast POSITIONUPDATE while waiting for the fix.
     * @param send Whether to send the position to the backend.
     * @return The location, or null if none came within the time limit or privacy mode is on.
     */
    public Location getPosition(boolean reportProgress, boolean send) {
        synchronized (LOCATE_LOCK) {
            if (sIsLocating) {
                // A waiting caller returns the shared result and never sends it itself, whatever
                // its send argument is. An interrupted wait returns null.
                while (sIsLocating) {
                    try {
                        LOCATE_LOCK.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                return sLastLocation;
            }
            // The flag is set under the lock, but the fix itself is taken outside it. That way
            // waiters can block in wait() and isLocating never stalls for the length of a fix.
            sIsLocating = true;
        }

        Location location = null;
        try {
            if (mDataModule.getPersonalSettings().getEnablePrivacyMode()) {
                // A private fix tells the time only.
                Location privateFix = new Location("private");
                privateFix.setTime(new Date().getTime());
                // getFixType maps the "private" provider to PRIVATE, so the message carries only
                // the type and the time. The stored latitude and longitude are the Location's
                // defaults of 0.
                recordFix(privateFix, send);
            } else {
                location = locate(reportProgress);
                if (location != null)
                    recordFix(location, send);
            }
        } finally {
            // In a finally block, so the flag is cleared and waiters are woken even when locate or
            // recordFix throws.
            synchronized (LOCATE_LOCK) {
                sLastLocation = location;
                sIsLocating = false;
                LOCATE_LOCK.notifyAll();
            }
            sendBroadcast(new Intent(IntentActions.ACTION_POSITION_COMPLETE));
        }
        return location;
    }

    private Location locate(boolean reportProgress) {
        int flags = mDataModule.getDeviceProfile().getFlags();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final Location[] result = new Location[1];

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                synchronized (result) {
                    result[0] = location;
                    result.notifyAll();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        boolean requested = false;
        if ((flags & DeviceProfileFlags.ALLOW_GPS_FIXES) != 0 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Updates come on the main looper, so the listener can run while this thread blocks on
            // result below.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
            requested = true;
        }
        if ((flags & DeviceProfileFlags.ALLOW_GEOLOCATION_FIXES) != 0 && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
            requested = true;
        }
        if (!requested) {
            Log.warn("No location provider is allowed and enabled.");
            return null;
        }

        long start = SystemClock.elapsedRealtime();
        try {
            synchronized (result) {
                long elapsed;
                // elapsed is measured on each pass, and progress is its share of the limit: after
                // 30,000 ms that is 30,000 × 100 / 60,000 = 50.
                while (result[0] == null && (elapsed = SystemClock.elapsedRealtime() - start) < FIX_TIME_LIMIT_MS) {
                    if (reportProgress) {
                        Intent progress = new Intent(IntentActions.ACTION_POSITION_UPDATE);
                        progress.putExtra(IntentExtraKeys.EXTRA_LOCATION_PROGRESS, (int) (elapsed * 100 / FIX_TIME_LIMIT_MS));
                        sendBroadcast(progress);
                    }
                    // wait releases the lock so the listener can store a fix; each one-second
                    // timeout goes round again and sends fresh progress.
                    result.wait(1000);
                }
                // The first fix from any requested provider wins.
                return result[0];
            }
        } catch (InterruptedException e) {
            return null;
        } finally {
            // Runs on success, timeout and interrupt alike, so no listener stays registered.
            locationManager.removeUpdates(listener);
        }
    }

    private void recordFix(Location location, boolean send) {
        LastLocation lastLocation = new LastLocation();
        lastLocation.setFixType(getFixType(location));
        lastLocation.setFixTime(new Date(location.getTime()));
        lastLocation.setLatitude(location.getLatitude());
        lastLocation.setLongitude(location.getLongitude());
        lastLocation.setAccuracy(location.getAccuracy());
        mDataModule.commitLastLocation(lastLocation);

        Stats stats = mDataModule.getCurrentStats();
        // Set to the time of recording, not the fix time; the scheduler's interval check measures
        // from this value.
        stats.setLastPositionTime(new Date());
        mDataModule.commitStats(stats);

        Log.info(String.format("Recorded fix of type %d.", lastLocation.getFixType()));

        if (send) {
            NetworkMessage message = new NetworkMessage();
            message.setType(POSITION_MESSAGE_TYPE);
            // The body is a 1-byte fix type, an 8-byte time, then two doubles and an int, 29 bytes
            // in all; a private fix has only the first 9 bytes.
            generateNetworkMessageForLocation(location, message);

            Intent queueIntent = new Intent(this, NetworkService.class);
            queueIntent.setAction(IntentActions.ACTION_QUEUE_NET_MESSAGE);
            queueIntent.putExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE, message);
            // The message is queued with one intent and sending is asked for with a second one.
            WakefulIntentService.startServiceWakeful(this, queueIntent);

            Intent sendIntent = new Intent(this, NetworkService.class);
            sendIntent.setAction(IntentActions.ACTION_SEND_MESSAGES);
            WakefulIntentService.startServiceWakeful(this, sendIntent);
        }
    }

    private static byte getFixType(Location location) {
        switch (location.getProvider()) {
            case LocationManager.GPS_PROVIDER:
                return FixType.GPS;
            case LocationManager.NETWORK_PROVIDER:
                return FixType.GEOLOCATION;
            case "private":
                return FixType.PRIVATE;
            default:
                return FixType.UNKNOWN;
        }
    }

    /**
     * Appends a location to a message: fix type, fix time and, unless the fix is private,
     * latitude, longitude and accuracy in metres.
     */
    public void generateNetworkMessageForLocation(Location location, NetworkMessage message) {
        byte fixType = getFixType(location);
        message.writeByte(fixType);
        message.writeDate(new Date(location.getTime()));
        if (fixType != FixType.PRIVATE) {
            message.writeDouble(location.getLatitude());
            message.writeDouble(location.getLongitude());
            // The accuracy is cut to whole metres: 12.7 becomes 12.
            message.writeInt((int) location.getAccuracy());
        }
    }

    public class PositionBinder extends Binder {
        public PositionService getService() {
            return PositionService.this;
        }
    }
}
