/*
 * Tests locating and location display. Positions are fed through host.gps, and each test checks
 * the screen dump, the stored last location and stats, and the backend's log. Scheduled fixes are
 * driven by starting PositionService with its actions, after editing the stored last-position time
 * to fall inside or outside the interval.
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norsato.core.data.PersonalSettings;
import com.norsato.core.data.Stats;
import com.norsato.core.position.FixType;
import com.norsato.core.position.PositionService;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

/** J6 locate now, J7 scheduled fixes, J8 query current location, J9 location report, J15 privacy. */
public class PositionTest extends AppTestBase {

    @Test
    public void locateNowRecordsAndSendsTheFix() {
        activate();
        // The backend logs the latitude as 51.539, without the trailing zero of 51.5390.
        host.gps(51.5390, -0.1426).tap("Locate now");

        String screen = host.screen();
        assertTrue(screen, screen.contains("Last location") && screen.contains("GPS"));
        assertEquals(FixType.GPS, data().getLastLocation().getFixType());
        assertTrue(backendLog(), backendLog().contains("fix 0 51.539,-0.1426"));
    }

    @Test
    public void locatingShowsProgressAndEndsWithoutAFixAfterTheTimeLimit() {
        activate();
        host.gps(null, null);
        host.service(PositionService.class);
        host.app.startService(new Intent(host.app, PositionService.class).setAction("com.norsato.intent.action.GETPOSITION"));
        // 1.5 seconds into the request, with no fix, the screen still shows Locating.
        host.pause(1500);
        assertTrue(host.screen(), host.screen().contains("Locating"));

        // 61 seconds of simulated time passes the time limit, so the request ends with no valid
        // fix stored.
        host.advance(Duration.ofSeconds(61));
        assertTrue(host.screen(), host.screen().contains("No location yet"));
        assertFalse(data().getLastLocation().isValid());
    }

    @Test
    public void schedulerImpulseLocatesOnlyWhenTheIntervalHasPassed() {
        activate();
        host.gps(51.5007, -0.1246);
        Stats stats = data().getCurrentStats();
        // With the last position time set to now, the interval has not passed, and the impulse
        // must not locate.
        stats.setLastPositionTime(new Date());
        data().commitStats(stats);

        Intent impulse = new Intent(host.app, PositionService.class).setAction("com.norsato.intent.action.SCHEDULERIMPULSE");
        host.app.startService(impulse);
        host.settle();
        assertFalse(data().getLastLocation().isValid());

        // Day and night intervals of the data file are 15 and 60 minutes
        stats.setLastPositionTime(new Date(System.currentTimeMillis() - 61 * 60 * 1000L));
        data().commitStats(stats);
        host.app.startService(impulse);
        host.settle();
        assertTrue(data().getLastLocation().isValid());
    }

    @Test
    public void queryCurrentLocationShowsTheLastFixAndPlace() {
        activate();
        host.gps(51.5007, -0.1246).tap("Locate now").tap("Query current location");

        String screen = host.screen();
        // The marker shows coordinates to six decimals, and the detail line shows the same values
        // with two spaces after the comma.
        assertTrue(screen, screen.contains("Marker 51.500700, -0.124600"));
        assertTrue(screen, screen.contains("51.500700,  -0.124600") && screen.contains("GPS") && screen.contains("Westminster"));
    }

    @Test
    public void locationReportListsTheFixesNewestFirst() {
        activate();
        host.gps(51.5007, -0.1246).tap("Locate now");
        // Greenwich is located second, so it must be listed above Westminster.
        host.gps(51.4826, 0.0077).tap("Locate now").tap("Location report");

        String screen = host.screen();
        assertTrue(screen, screen.indexOf("- Greenwich") >= 0 && screen.indexOf("- Greenwich") < screen.indexOf("- Westminster"));
    }

    @Test
    public void privacyModeHidesTheLocationAndRecordsPrivateFixes() {
        activate();
        PersonalSettings settings = data().getPersonalSettings();
        settings.setEnablePrivacyMode(true);
        data().commitPersonalSettings(settings);
        // Privacy mode is switched on in the store before locating. The fix is then stored as
        // PRIVATE and logged as "fix 6", and the screen must not show Last location.
        host.gps(51.5007, -0.1246).tap("Locate now");

        String screen = host.screen();
        assertTrue(screen, screen.contains("Privacy mode is on") && !screen.contains("Last location"));
        assertEquals(FixType.PRIVATE, data().getLastLocation().getFixType());
        assertTrue(backendLog(), backendLog().contains("fix 6"));

        // Turning privacy mode off from the screen clears the stored setting and shows the last
        // location again.
        host.tap("Turn privacy mode off");
        assertFalse(data().getPersonalSettings().getEnablePrivacyMode());
        assertTrue(host.screen(), host.screen().contains("Last location"));
    }
}
