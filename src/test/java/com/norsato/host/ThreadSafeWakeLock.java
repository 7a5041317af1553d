package com.norsato.host;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * A wake lock that, as on a device, can be taken from several threads at once: Robolectric's
 * takes the others' lock for all but acquire().
 */
@Implements(PowerManager.WakeLock.class)
public class ThreadSafeWakeLock extends ShadowPowerManager.ShadowWakeLock {
    @Implementation
    @Override
    protected synchronized void acquire() {
        super.acquire();
    }
}
