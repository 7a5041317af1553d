/*
 * Walks the first-run path: launching before activation, the connection settings and their
 * defaults, activation by invite code or by user name and password, and the Home screen that
 * follows. Tests read the current activity as text through host.screen(), which begins with "== "
 * and the activity's name, and check stored results through data().
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.preference.PreferenceManager;

import com.norsato.TrackingAgent.HomeActivity;
import com.norsato.TrackingAgent.SettingsActivity;
import com.norsato.core.activation.DeviceProfile;
import com.norsato.core.data.DataModule;

import org.junit.Test;

/** J1 start and routing, J2 settings, J3 and J4 activation, J5 home, J28 the backend's pushes. */
public class StartAndActivationTest extends AppTestBase {

    @Test
    public void startShowsActivationUntilActivatedThenHome() {
        String screen = host.launch().screen();
        assertTrue(screen, screen.startsWith("== ActivateActivity"));
        assertTrue(screen, screen.contains("(x) Invite code") && screen.contains("( ) User name and password"));
        assertTrue(screen, screen.contains("[Activate]") && screen.contains("[Settings]"));
        AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
        // The scheduler alarm must already exist right after launch, before any activation.
        assertNotNull("scheduler alarm", shadowOf(alarms).getNextScheduledAlarm());

        activate();
        assertTrue(host.activity() instanceof HomeActivity);
    }

    @Test
    public void settingsShowTheConnectionPreferencesWithTheirDefaults() {
        // Clearing the default preferences first makes the dialogs below show the defaults.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().clear().commit();
        host.launch().tap("Settings");
        String screen = host.screen();
        assertTrue(screen, host.activity() instanceof SettingsActivity);
        assertTrue(screen, screen.contains("Server address") && screen.contains("Use SSL | (x)")
                && screen.contains("HTTP port") && screen.contains("HTTPS port"));

        // Each preference opens an edit dialog whose current value the screen shows in quotes.
        host.tap("HTTPS port");
        assertTrue(host.screen(), host.screen().contains("\"443\""));
        // Cancel closes the port dialog unchanged before the address dialog is opened.
        host.tap("Cancel").tap("Server address");
        assertTrue(host.screen(), host.screen().contains("\"api.server.example\""));
        // Typing into the dialog's "edit" field and pressing OK must store the value under
        // pref_server_address.
        host.type("edit", "127.0.0.1").tap("OK");
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(host.app).getString("pref_server_address", null));
    }

    @Test
    public void inviteCodeActivatesAndHomeShowsPersonMenuAndTheme() {
        // activate() returns the host, so the Home screen can be read at once.
        String screen = activate().screen();
        assertTrue(screen, screen.startsWith("== HomeActivity: Acme Safety"));
        assertTrue(screen, screen.contains("Alice Example") && screen.contains("No location yet"));
        assertTrue(screen, screen.contains("- Locate now") && screen.contains("- Check in") && screen.contains("- Messages"));

        // The device profile, check-in definitions, theme colour and point-radius fences checked
        // here come from the persistent messages the backend sends right after the activation
        // reply.
        DataModule data = data();
        DeviceProfile profile = data.getDeviceProfile();
        assertEquals("Field staff", profile.getName());
        assertEquals(3, data.getCheckinDefinitionCount());
        assertEquals("#0C3766", data.getTheme().getPrimaryColor());
        assertEquals(1, data.getPointRadiusGeofenceDefinitions(0).size());
        // The avatar bytes carried in the activation reply must reach the image view as a
        // drawable.
        assertNotNull(host.<android.widget.ImageView>view("uiAvatarImage").getDrawable());
        // The persistent pushes are acknowledged and the push token sent
        assertTrue(backendLog(), backendLog().contains("ack 6") && backendLog().contains("ack 1") && backendLog().contains("token"));
    }

    @Test
    public void refusedAndEmptyCodesSayWhy() {
        host.launch().tap("Activate");
        // An empty code must give this error on screen.
        assertTrue(host.screen(), host.screen().contains("! Please specify an invite code"));

        // The backend answers an unknown code with its reason text, which must appear under
        // "Activation failed" while the stored activation stays invalid.
        host.type("uiInviteCode", "WRONG").tap("Activate");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Activation failed") && screen.contains("The invite code is not valid."));
        assertFalse(data().getActivationDetails().isIsValid());
    }

    @Test
    public void userNameAndPasswordActivate() {
        host.launch().tap("User name and password");
        // The backend checks the password only after finding the user, so a known user with a
        // wrong password gets the password reason, not the unknown-user one.
        host.type("uiUsername", "alice").type("uiPassword", "wrong").tap("Activate");
        assertTrue(host.screen(), host.screen().contains("The password is not correct."));

        // The user leaves while the activation runs and comes back to its result
        host.tap("OK").type("uiPassword", "secret").tapAndLeave("Activate").settle().comeBack().tap("OK");
        // Once the result is dismissed, the person's name on screen shows the second attempt
        // activated the device.
        assertTrue(host.screen(), host.screen().contains("Alice Example"));
    }
}
