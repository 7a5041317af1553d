/*
 * Exercises the app's scheduled work, its boot handling and its point-radius proximity alerts
 * under Robolectric, using the host, activate(), data() and backendLog() helpers of AppTestBase.
 * Each test activates the device, then drives a broadcast, a simulated location or the alarm's
 * PendingIntent. It then settles the host so the queued work finishes before the stored stats, the
 * started services or the backend's log are read.
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.norsato.core.checkin.SafetyTimer;
import com.norsato.core.data.Stats;
import com.norsato.host.ProximityAlerts;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J7 scheduled work, J27 boot, J28 geofences. */
public class SchedulerAndGeofenceTest extends AppTestBase {

    /**
     * Casts Robolectric's shadow of the LocationManager to ProximityAlerts, whose alert count and
     * simulateLocation the tests rely on.
     */
    private ProximityAlerts proximityAlerts() {
        return Shadow.extract(host.app.getSystemService(LocationManager.class));
    }

    /**
     * Returns every service started so far as "short class name, space, action", the form the boot
     * test matches. Services started before the call are included too, so a caller that wants only
     * the broadcast's effect must clear the list first.
     */
    private List<String> startedServicesAfter(Intent broadcast) {
        host.app.sendBroadcast(broadcast);
        // Idling the main looper runs the receivers, and whatever they post, before the started
        // services are read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getAllStartedServices())
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        return started;
    }

    @Test
    public void activationRegistersThePointRadiusFencesAndACrossingSendsAFix() {
        activate();
        // Activation alone must leave exactly one proximity alert registered and a nonzero
        // geofence refresh time in the stats.
        assertEquals(1, proximityAlerts().getProximityAlertCount());
        assertTrue(data().getCurrentStats().getLastGeofenceRefreshTime().getTime() > 0);

        // The host's GPS fix and the simulated crossing share coordinates, so the fix the app
        // sends can be matched exactly in the backend log.
        host.gps(51.5008, -0.1245);
        Location inside = new Location(LocationManager.GPS_PROVIDER);
        inside.setLatitude(51.5008);
        inside.setLongitude(-0.1245);
        proximityAlerts().simulateLocation(inside);
        host.settle();
        // The backend logs a fix as "fix", its type, then "lat,lng", so this expects a type-0 fix
        // at the crossing point.
        assertTrue(backendLog(), backendLog().contains("fix 0 51.5008,-0.1245"));
    }

    @Test
    public void bootStartsTheFourServicesAndRegistersTheFencesAgain() {
        activate();
        host.settle();
        // Clearing first keeps the services started by activation out of the list, so each match
        // below comes from the boot broadcast.
        shadowOf(host.app).clearStartedServices();
        List<String> started = startedServicesAfter(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(started.toString(), started.contains("com.norsato.core.geofence.GeofenceService com.norsato.intent.action.GEOFENCES_REFRESH"));
        assertTrue(started.toString(), started.contains("com.norsato.core.SchedulerService com.norsato.intent.action.CONFIGUREALARM"));
        assertTrue(started.toString(), started.contains("com.norsato.core.bluetooth.BluetoothLeService com.norsato.intent.action.ACTION_BLUETOOTH_CONNECT_PAIRED_DEVICES"));
        assertTrue(started.toString(), started.contains("com.norsato.core.checkin.CheckinService com.norsato.intent.action.RESET_ALARMS"));

        // A second settle lets the refresh run; a count still at one means re-registering left no
        // duplicate alert.
        host.settle();
        assertEquals(1, proximityAlerts().getProximityAlertCount());
    }

    @Test
    public void theImpulseAlarmRunsTheThreeServicesAndSetsTheNextAlarm() throws Exception {
        activate().gps(51.5007, -0.1246);
        AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The next alarm must fall in (3, 4] minutes from now; e.g. an alarm set 240 000 ms ahead
        // and read 10 s later gives 230 000, above 180 000, so it passes.
        long untilAlarm = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("4 minutes: " + untilAlarm, untilAlarm > 3 * 60_000 && untilAlarm <= 4 * 60_000);

        Stats stats = data().getCurrentStats();
        // Zeroing both timestamps makes position and geofences look stale, so only the alarm's run
        // can make the refresh time positive again.
        stats.setLastGeofenceRefreshTime(new Date(0));
        stats.setLastPositionTime(new Date(0));
        data().commitStats(stats);
        // A safety timer that expired a second ago gives the check-in clean-up something to
        // remove.
        SafetyTimer expired = new SafetyTimer();
        expired.setCheckInDefinitionId("c2");
        expired.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
        data().commitSafetyTimer(expired);

        // Sending the captured PendingIntent replays what AlarmManager would deliver when the
        // alarm fires.
        alarm.operation.send();
        host.settle();
        assertTrue("position", data().getLastLocation().isValid());
        assertTrue("geofences", data().getCurrentStats().getLastGeofenceRefreshTime().getTime() > 0);
        assertTrue("check-in clean-up", data().getSafetyTimers().isEmpty());
        // The alarm set by this run must be later than the one just fired.
        assertTrue("next alarm", shadowOf(alarms).getNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime);
    }
}
