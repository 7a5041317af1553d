/*
 * Receives the scheduler alarm broadcast and, only for ACTION_SCHEDULER_IMPULSE, starts
 * SchedulerService through WakefulIntentService.startServiceWakeful; any other action is ignored.
 */
package com.norsato.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ImpulseReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "ImpulseReceiver";

    public ImpulseReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String intentAction = intent.getAction();
        if(intentAction.equals(IntentActions.ACTION_SCHEDULER_IMPULSE))
        {
            Log.d(LOG_TAG, "Received intent from scheduled alarm.");
            Intent schedulerIntent = new Intent(context, SchedulerService.class);
            schedulerIntent.setAction(IntentActions.ACTION_SCHEDULER_IMPULSE);
            // The action is copied onto the service intent because SchedulerService chooses
            // processImpulse by that action.
            WakefulIntentService.startServiceWakeful(context, schedulerIntent);
        }
    }
}
