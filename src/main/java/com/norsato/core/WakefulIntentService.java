/*
 * Keeps the CPU awake from the moment a caller starts a service until that service's subclass
 * handler finishes. All subclasses share one static, reference-counted partial wake lock.
 * startServiceWakeful acquires it, onStartCommand takes it again after a redelivery, and
 * onHandleIntent releases it once onHandleWakefulIntent returns or throws.
 */
package com.norsato.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public abstract class WakefulIntentService extends IntentService {
    private static final String LOG_TAG = "WakefulIntentService";
    static final String NAME = "com.norsato.TrackingAgent.core.WakefulIntentService";
    private static volatile PowerManager.WakeLock lockStatic = null;

    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
            // Reference counted, so each acquire needs its own release before the lock is actually
            // dropped.
            lockStatic.setReferenceCounted(true);
        }

        return lockStatic;
    }

    public static void startServiceWakeful(Context context, Intent service) {
        Log.d(LOG_TAG, "Acquiring wake lock (startServiceWakeful).");
        PowerManager.WakeLock wakeLock = getLock(context.getApplicationContext());
        wakeLock.acquire();
        try {
            context.startService(service);
        } catch (RuntimeException e) {
            wakeLock.release();
            throw e;
        }
    }

    public static void startServiceWakeful(Context context, Class<?> service) {
        startServiceWakeful(context, new Intent(context, service));
    }

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock wakeLock = getLock(getApplicationContext());

        // After a process restart the static lock is new and not held, and a redelivered intent
        // had no matching acquire in this process.
        if (!wakeLock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            Log.d(LOG_TAG, "Acquiring wake lock (onStartCommand).");
            wakeLock.acquire();
        }

        super.onStartCommand(intent, flags, startId);
        // Together with setIntentRedelivery in the constructor, this makes the system hand an
        // unfinished intent back to a killed process.
        return (START_REDELIVER_INTENT);
    }

    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            onHandleWakefulIntent(intent);
        } finally {
            PowerManager.WakeLock wakeLock = getLock(getApplicationContext());

            if (wakeLock.isHeld()) {
                Log.d(LOG_TAG, "Releasing wake lock.");
                wakeLock.release();
            }
        }
    }

    abstract protected void onHandleWakefulIntent(Intent intent);
}
