/*
 * Makes a receiver registered from inside an activity see that activity as its onReceive context.
 * On registration, the context shadow looks up the real context's outer context by reflection and
 * records it against the receiver in a static weak map. The nested receiver shadow reads that map
 * on each delivery and passes the recorded context in place of the one Robolectric supplied. Both
 * shadows share the map and lock on it, and a receiver only gets the swap if it was registered
 * through this shadow before the broadcast arrives.
 */
package com.norsato.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As on a device, a receiver registered by an activity gets that activity as the context of
 * onReceive; Robolectric would hand it the sender's context.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class OuterContextReceivers extends ShadowContextImpl {
    /**
     * Weak keys let a receiver that is no longer referenced drop out of the map. The map is static
     * so the two shadow classes can share it.
     */
    private static final Map<BroadcastReceiver, Context> REGISTERED_BY = new WeakHashMap<>();

    @RealObject
    private Context realContext;

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        try {
            // getDeclaredMethod looks only at methods declared on the runtime class itself, so
            // getOuterContext must be declared there; inherited ones are not found.
            Method outer = realContext.getClass().getDeclaredMethod("getOuterContext");
            outer.setAccessible(true);
            synchronized (REGISTERED_BY) {
                REGISTERED_BY.put(receiver, (Context) outer.invoke(realContext));
            }
        } catch (ReflectiveOperationException e) {
            // A missing method or a failing invoke stops registration outright, rather than
            // registering the receiver without its recorded context.
            throw new IllegalStateException(e);
        }
        // The context is recorded first; the registration itself and the returned intent are left
        // to Robolectric's own implementation.
        return super.registerReceiver(receiver, filter, flags);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The overload without flags forwards with flags 0, so both registration paths record the
        // registering context.
        return registerReceiver(receiver, filter, 0);
    }

    /** Hands each registered receiver the context that registered it. */
    @Implements(BroadcastReceiver.class)
    public static class Delivery extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver receiver;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // getOrDefault keeps Robolectric's context for any receiver that was never recorded or
            // has already been dropped from the weak map.
            synchronized (REGISTERED_BY) {
                context = REGISTERED_BY.getOrDefault(receiver, context);
            }
            super.onReceive(context, intent, abort);
        }
    }
}
