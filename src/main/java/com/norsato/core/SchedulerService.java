/*
 * Drives a repeating wakeup cycle built from one-shot alarms. ACTION_CONFIGURE_ALARM arms the
 * alarm. Each ACTION_SCHEDULER_IMPULSE arrives through ImpulseReceiver when the alarm fires; it
 * re-arms the alarm, then starts PositionService, GeofenceService and CheckinService with the same
 * action through wakeful starts. Other actions are ignored.
 */
package com.norsato.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.norsato.core.checkin.CheckinService;
import com.norsato.core.geofence.GeofenceService;
import com.norsato.core.position.PositionService;

public class SchedulerService extends WakefulIntentService {
    private static final String LOG_TAG = "SchedulerService";

    public SchedulerService() {
        super("Scheduler");
    }

    @Override
    protected void onHandleWakefulIntent(Intent intent) {
        final String action = intent.getAction();

        // The constant is the receiver of equals, so an intent with no action matches neither
        // branch.
        if (IntentActions.ACTION_CONFIGURE_ALARM.equals(action)) {
            configureWakeupAlarm();
        }
        else if ( IntentActions.ACTION_SCHEDULER_IMPULSE.equals(action) )
        {
            processImpulse();
        }
    }

    private void configureWakeupAlarm() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, ImpulseReceiver.class);
        intent.setAction(IntentActions.ACTION_SCHEDULER_IMPULSE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        // The same target, action and request code 0 make getBroadcast return a PendingIntent
        // matching any earlier one, so cancel clears a pending alarm and at most one stays armed.
        alarmManager.cancel(pendingIntent);

        int alarmLength = 4;
        alarmLength *= 60; //alarmLength * 60 seconds
        alarmLength *= 1000; //alarmLength * 60 seconds * 1000 miliseconds

        // 4 × 60 × 1000 = 240,000 ms, so the alarm falls due four minutes after now on the wall
        // clock, and RTC_WAKEUP wakes the device for it.
        long nextTrigger = System.currentTimeMillis() + alarmLength;


        // From API 23 the alarm may fire during Doze idle. API 19 to 22 use setExact because set
        // became inexact there, and older releases treat set as exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);

        }else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);

        }else{

            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);

        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
            if( ! powerManager.isIgnoringBatteryOptimizations(getPackageName()) )
            {
                Log.w(LOG_TAG, "Battery optimizations are enabled. The device may not locate effectively!");
            }
        }

        Log.d(LOG_TAG, "Configured wakeup alarm.");
    }

    private void processImpulse() {
        try {
            Log.d(LOG_TAG, "Scheduler fired!");

            // Each alarm fires only once, so re-arming first keeps the cycle alive even if a later
            // start throws.
            configureWakeupAlarm();

            // Send impulse to position service.
            Intent positionIntent = new Intent(this, PositionService.class);
            positionIntent.setAction(IntentActions.ACTION_SCHEDULER_IMPULSE);
            WakefulIntentService.startServiceWakeful(this, positionIntent);

            Intent geofenceIntent = new Intent(this, GeofenceService.class);
            geofenceIntent.setAction(IntentActions.ACTION_SCHEDULER_IMPULSE);
            WakefulIntentService.startServiceWakeful(this, geofenceIntent);

            Intent checkinIntent = new Intent(this, CheckinService.class);
            checkinIntent.setAction(IntentActions.ACTION_SCHEDULER_IMPULSE);
            WakefulIntentService.startServiceWakeful(this, checkinIntent);

        }
        catch(Exception ex){
            // A failure logs and skips the remaining service starts for this impulse only; the
            // next alarm is already set.
            Log.e(LOG_TAG, "An error occurred whilst impulsing the scheduler - " + ex.getMessage());
        }

    }
}
