package com.norsato.core.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.core.WakefulIntentService;
import com.norsato.core.activation.ActivationService;
import com.norsato.core.panic.PanicService;
import com.norsato.core.position.RegionService;

/**
 * Hands each NETMSGRECEIVED broadcast of NetworkService on to the services that handle messages
 * from the backend: activation, profile and theme (ActivationService), geofences (RegionService)
 * and panic cancel (PanicService).
 */
public class NetworkMessageReceiver extends BroadcastReceiver {

    private static final Class<?>[] HANDLERS = {ActivationService.class, RegionService.class, PanicService.class};

    @Override
    public void onReceive(Context context, Intent intent) {
        for (Class<?> handler : HANDLERS) {
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(context, handler);
            WakefulIntentService.startServiceWakeful(context, serviceIntent);
        }
    }
}
