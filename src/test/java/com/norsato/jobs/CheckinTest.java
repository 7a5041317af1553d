/*
 * Tests the check-in flows through the host helper. Results are read from the screen dump, the
 * backend's log, the DataModule store, and Robolectric's alarm and notification shadows.
 * checkInWithTimer is the shared setup: it activates, sets a fixed GPS point, opens the Lone work
 * definition, enters a message and a safety timer, and submits. Later tests change stored
 * definitions, timers or profile flags directly, then start CheckinService actions to check how
 * timers and their alarms are kept or removed.
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.NumberPicker;

import com.norsato.core.checkin.CheckinDefinition;
import com.norsato.core.checkin.CheckinService;
import com.norsato.core.checkin.SafetyAlarmType;
import com.norsato.core.checkin.SafetyTimer;
import com.norsato.core.checkin.SafetyTimerAlarm;
import com.norsato.core.data.DataModule;
import com.norsato.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J10 check-in list, J11 check in, J12 check out, J13 safety-timer notifications, J14 quick check-in. */
public class CheckinTest extends AppTestBase {

    /**
     * The hour and minute pickers are set directly by value, not by scrolling; the final tap on
     * Check in submits the form.
     */
    private AppHost checkInWithTimer(int hours, int minutes) {
        activate();
        host.gps(51.5007, -0.1246).tap("Check in").tap("Lone work");
        host.type("uiEnterMessageText", "Working alone");
        host.<NumberPicker>view("uiSafetyTimerHours").setValue(hours);
        host.<NumberPicker>view("uiSafetyTimerMinutes").setValue(minutes);
        return host.tap("Check in");
    }

    /**
     * Keeps only the scheduled alarms whose PendingIntent targets a class ending in
     * NotificationPublisher, so other alarms the app schedules are not counted.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> notificationAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("NotificationPublisher"))
                alarms.add(alarm);
        return alarms;
    }

    @Test
    public void listShowsLabelsInOrder() {
        activate().tap("Check in");
        String screen = host.screen();
        // The labels must appear in the order Arrived, Lone work, Leaving.
        assertTrue(screen, screen.indexOf("- Arrived") < screen.indexOf("- Lone work") && screen.indexOf("- Lone work") < screen.indexOf("- Leaving"));
    }

    @Test
    public void checkInWithMessageTimerAndLocationGivesReceiptAndAlarms() {
        String screen = checkInWithTimer(0, 30).screen();
        assertTrue(screen, screen.contains("Check-in complete") && screen.contains("Receipt Number: R"));
        // c2 is the id under which the Lone work check-in is logged and stored, as the later
        // getSafetyTimerAlarms("c2") calls show.
        assertTrue(backendLog(), backendLog().contains("immediate") && backendLog().contains("checkin c2 R") && backendLog().contains("\"Working alone\" timer 0h30m"));
        assertTrue(backendLog(), backendLog().contains("fix 0 51.5007,-0.1246"));

        SafetyTimer timer = data().getSafetyTimers().get(0);
        // Integer division rounds down. A 30-minute timer read a few seconds after check-in has
        // 29.9 minutes left, which gives 29, so both 29 and 30 are accepted.
        long minutesLeft = (timer.getExpiryDate().getTime() - System.currentTimeMillis()) / 60000;
        assertTrue("about 30 minutes: " + minutesLeft, minutesLeft >= 29 && minutesLeft <= 30);
        // A 30-minute timer gets two stored alarms, and both are also scheduled as notification
        // alarms.
        assertEquals(2, data().getSafetyTimerAlarms("c2").size());
        assertEquals(2, notificationAlarms().size());

        // The list shows the countdown
        host.tap("OK");
        // (?s) lets .* match across line breaks; the countdown is shown as HH:MM:SS.
        assertTrue(host.screen(), host.screen().matches("(?s).*Lone work \\| 00:(29|30):\\d\\d.*"));
    }

    @Test
    public void shortTimersGetOnlyAnExpiryAlarmAndZeroBecomesOneMinute() {
        // A 0h0m timer is sent as 0h1m, and a timer this short gets only the expiry alarm.
        checkInWithTimer(0, 0);
        List<SafetyTimerAlarm> alarms = data().getSafetyTimerAlarms("c2");
        assertEquals(1, alarms.size());
        assertEquals(SafetyAlarmType.Expiry, alarms.get(0).getAlarmType());
        assertTrue(backendLog(), backendLog().contains("timer 0h1m"));
    }

    @Test
    public void checkOutCancelsTheTimerAndItsAlarms() {
        // With a running timer, tapping the label opens the status screen instead of the entry
        // form, so the message and picker views must be absent.
        checkInWithTimer(1, 0).tap("OK").tap("Lone work");
        assertTrue(host.screen(), host.screen().contains("Check-in status") && host.screen().contains("Time remaining"));
        assertFalse(host.screen(), host.screen().contains("uiEnterMessageText") || host.screen().contains("uiSafetyTimerHours"));

        // The user leaves while checking out and comes back before the result
        host.tapAndLeave("Check out and cancel the safety timer").comeBack().settle();
        assertTrue(host.screen(), host.screen().contains("Safety Timer Cancelled. Receipt Number: R"));
        assertTrue(data().getSafetyTimers().isEmpty());
        assertTrue(data().getSafetyTimerAlarms("c2").isEmpty());
        assertTrue(notificationAlarms().isEmpty());
    }

    @Test
    public void alarmsPostTheWarningThenTheExpiryNotification() throws Exception {
        checkInWithTimer(0, 20);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = notificationAlarms();
        // Sorted by trigger time, the warning comes first and fires exactly 5 minutes before the
        // expiry alarm.
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        assertEquals(5 * 60 * 1000L, alarms.get(1).triggerAtTime - alarms.get(0).triggerAtTime);

        // Each alarm is fired by sending its PendingIntent directly rather than by advancing the
        // clock; settle lets the notification be posted.
        alarms.get(0).operation.send();
        host.settle();
        assertEquals("The safety timer of Lone working runs out in 5 minutes.", notificationText());
        alarms.get(1).operation.send();
        host.settle();
        assertEquals("The safety timer of Lone working has run out.", notificationText());
    }

    private String notificationText() {
        List<Notification> notifications = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Returns the text of the most recently posted notification.
        return shadowOf(notifications.get(notifications.size() - 1)).getContentText().toString();
    }

    @Test
    public void failuresSayWhy() {
        activate();
        DataModule data = data();
        // c9 is unknown to the backend, so submitting it must fail at the server.
        CheckinDefinition unknown = new CheckinDefinition();
        unknown.setId("c9");
        unknown.setLabel("Unknown to the backend");
        unknown.setOptions(0);
        data.commitCheckinDefinition(unknown);
        host.tap("Check in").tap("Unknown to the backend").tap("Check in");
        assertTrue(host.screen(), host.screen().contains("Check-in failed") && host.screen().contains("Failed to send check-in to server."));

        // Close the dialog and go back twice before adding the second definition.
        host.tap("OK").back().back();
        CheckinDefinition needsLocation = new CheckinDefinition();
        needsLocation.setId("c8");
        needsLocation.setLabel("Needs location");
        needsLocation.setOptions(3);
        data.commitCheckinDefinition(needsLocation);
        // gps(null, null) leaves no fix, so a definition with options 3 fails with the location
        // reason.
        host.gps(null, null).tap("Check in").tap("Needs location").tap("Check in");
        assertTrue(host.screen(), host.screen().contains("Reason: Failed to get location."));
    }

    @Test
    public void timerRulesOnResetProfileChangeAndImpulse() {
        checkInWithTimer(0, 30);
        DataModule data = data();
        AlarmManager alarmManager = host.app.getSystemService(AlarmManager.class);

        // RESET_ALARMS schedules the stored alarms again
        for (ShadowAlarmManager.ScheduledAlarm alarm : notificationAlarms())
            alarmManager.cancel(alarm.operation);
        host.app.startService(new Intent(host.app, CheckinService.class).setAction("com.norsato.intent.action.RESET_ALARMS"));
        host.settle();
        assertEquals(2, notificationAlarms().size());

        // Alarms whose definition is gone are skipped on a reset
        CheckinDefinition definition = data.getCheckInDefinition("c2");
        // The definition is saved in a local and committed again after the reset, so the later
        // steps can use it.
        data.deleteAllCheckinDefinitions();
        host.app.startService(new Intent(host.app, CheckinService.class).setAction("com.norsato.intent.action.RESET_ALARMS"));
        host.settle();
        data.commitCheckinDefinition(definition);

        // An expired timer goes on the next impulse
        SafetyTimer timer = data.getSafetyTimers().get(0);
        // One second past expiry is enough for the next SCHEDULERIMPULSE to remove the timer.
        timer.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
        data.commitSafetyTimer(timer);
        host.app.startService(new Intent(host.app, CheckinService.class).setAction("com.norsato.intent.action.SCHEDULERIMPULSE"));
        host.settle();
        assertTrue(data.getSafetyTimers().isEmpty());

        // A definition that no longer allows timers loses its timer and alarms on a profile update
        timer.setExpiryDate(new Date(System.currentTimeMillis() + 3600_000));
        data.commitSafetyTimer(timer);
        data.deleteAllCheckinDefinitions();
        definition.setOptions(5);
        data.commitCheckinDefinition(definition);
        host.app.startService(new Intent(host.app, CheckinService.class).setAction("com.norsato.intent.action.DEVICEPROFILEUPDATE"));
        host.settle();
        assertTrue(data.getSafetyTimers().isEmpty());
        assertTrue(data.getSafetyTimerAlarms("c2").isEmpty());
    }

    @Test
    public void quickCheckInFromTheHomePanel() {
        activate();
        com.norsato.core.activation.DeviceProfile profile = data().getDeviceProfile();
        // Once this flag bit is set and the profile update is broadcast, Home's Check in submits
        // directly, logged as definition c1, instead of opening the list.
        profile.setFlags(profile.getFlags() | 0x10000);
        data().commitDeviceProfile(profile);
        host.broadcast(new Intent("com.norsato.intent.action.DEVICEPROFILEUPDATE"));
        host.gps(51.5007, -0.1246).tap("Check in");
        assertTrue(host.screen(), host.screen().contains("Check-in submitted successfully.") && host.screen().contains("Receipt Number: R"));
        assertTrue(backendLog(), backendLog().contains("checkin c1 R") && backendLog().contains("Checked in from front screen"));

        // A result that comes while the user is away shows on return
        host.tap("OK").tapAndLeave("Check in").settle().comeBack();
        assertTrue(host.screen(), host.screen().contains("Check-in submitted successfully."));

        host.tap("OK");
        // With no definitions stored, the Home button reports a failure instead of sending
        // anything.
        data().deleteAllCheckinDefinitions();
        host.tap("Check in");
        assertTrue(host.screen(), host.screen().contains("Check-in failed") && host.screen().contains("No check-in defintions are available."));
    }
}
