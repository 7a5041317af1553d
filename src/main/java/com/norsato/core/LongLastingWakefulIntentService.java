/*
 * Keeps the CPU awake with one shared, lazily created, reference-counted partial wake lock, from
 * the moment startServiceWakeful hands work over until the subclass's onHandleWakefulIntent
 * returns. startServiceWakeful acquires the lock before startService. onStartCommand acquires
 * again only when the lock is free or the start is a redelivery. onHandleIntent releases once
 * after each intent.
 */
package com.norsato.core;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class LongLastingWakefulIntentService extends LongLastingIntentService {
    static final String NAME = "com.norsato.TrackingAgent.core.WakefulIntentService";
    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * Synchronized so that concurrent first callers cannot each create their own lock.
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic==null) {
            PowerManager mgr=
                    (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            lockStatic=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
            // Each acquire needs one release: two startServiceWakeful calls raise the count to 2,
            // and the first handled intent drops it to 1 while the lock is still held.
            lockStatic.setReferenceCounted(true);
        }

        return(lockStatic);
    }

    public static void startServiceWakeful(Context context, Intent intent) {
        PowerManager.WakeLock lock=getLock(context.getApplicationContext());

        lock.acquire();
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // Undoes the hold just taken when the start fails, so the count does not stay raised,
            // then rethrows.
            lock.release();
            throw e;
        }
    }

    public static void startServiceWakeful(Context context, Class<?> intentClass) {
        startServiceWakeful(context, new Intent(context, intentClass));
    }

    public LongLastingWakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock=getLock(this.getApplicationContext());

        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }

        super.onStartCommand(intent, flags, startId);

        return(START_STICKY);
    }

    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            onHandleWakefulIntent(intent);
        }
        finally {
            PowerManager.WakeLock lock=getLock(this.getApplicationContext());
            // Releasing a reference-counted lock that is not held throws, hence the isHeld check.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }

    protected abstract void onHandleWakefulIntent(Intent intent);
}
