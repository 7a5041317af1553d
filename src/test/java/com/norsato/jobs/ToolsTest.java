/*
 * Covers the Tools screen and what it opens: the Play services status, deactivation, log
 * submission, the contact list, video streaming and privacy mode. Each test activates through
 * AppTestBase, then taps labelled controls through host. It checks the activity shown, stored
 * data, toasts, the backend's log, or the intents handed to other apps, which host.external()
 * lists in the order they were started.
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.norsato.TrackingAgent.ActivateActivity;
import com.norsato.TrackingAgent.BluetoothDevicesActivity;
import com.norsato.TrackingAgent.ContactListActivity;
import com.norsato.TrackingAgent.SubmitLogsActivity;
import com.norsato.core.activation.ActivationService;
import com.norsato.core.net.NetworkMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

/** J20 tools, J21 submit logs, J25 contact list, J26 video streaming, J15 privacy switches. */
public class ToolsTest extends AppTestBase {

    @Test
    public void toolsShowPlayServicesAndOpenTheirScreens() {
        activate().tap("Tools");
        String screen = host.screen();
        // The Tools screen must show the unavailable status with its error text and an unchecked
        // privacy switch.
        assertTrue(screen, screen.contains("Unavailable") && screen.contains("Google Play services are not available (code 9)."));
        assertTrue(screen, screen.contains("( ) Privacy mode"));

        host.tap("Bluetooth devices");
        assertTrue(host.activity() instanceof BluetoothDevicesActivity);
        // back() returns to Tools so the next entry can be tapped from there.
        host.back().tap("Send log");
        assertTrue(host.activity() instanceof SubmitLogsActivity);
    }

    @Test
    public void deactivateClearsEverythingAndReturnsToActivation() {
        // The first Deactivate opens the confirmation; the tap below hits the dialog's button of
        // the same label.
        activate().tap("Tools").tap("Deactivate");
        assertTrue(host.screen(), host.screen().contains("Are you sure you want to deactivate this device?"));
        host.tap("Deactivate");
        assertTrue(host.screen(), host.activity() instanceof ActivateActivity);
        // Deactivation must wipe activation, check-in definitions and the theme's title, not just
        // return to the activation screen.
        assertFalse(data().getActivationDetails().isIsValid());
        assertEquals(0, data().getCheckinDefinitionCount());
        assertEquals(null, data().getTheme().getTitle());
    }

    @Test
    public void submitLogsZipsTheLogAndOpensAnEmailChooser() throws Exception {
        activate().tap("Tools").tap("Send log");
        // The log file's size picks the expected label: below 1000 bytes the exact count,
        // otherwise any " kB" value; e.g. a 640-byte log must show "640 B".
        long size = new File(Environment.getExternalStorageDirectory(), "norsato.log").length();
        assertTrue(size > 0);
        assertTrue(host.screen(), host.screen().contains(size < 1000 ? size + " B" : " kB"));

        host.tap("Submit logs");
        // The entry's uncompressed size must equal the file's, so the whole log went into the
        // archive.
        try (ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), "logs.zip"))) {
            assertEquals(size, zip.getEntry("norsato.log").getSize());
        }
        // The first external intent is a chooser wrapping the email, whose body must list the
        // person's name field.
        Intent chooser = host.external().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@norsato.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("personName = Alice Example"));
    }

    @Test
    public void contactListDialsAndMails() {
        activate();
        // The contact list is started from the application context, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK.
        host.app.startActivity(new Intent(host.app, ContactListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The two taps record two external intents in order: a dial intent with a tel: URI first,
        // then one wrapping the email.
        host.settle().tap("+1 555 010 0199").tap("desk@acme.example");
        assertTrue(host.screen(), host.screen().contains("Acme Response Desk"));
        assertEquals(Intent.ACTION_DIAL, host.external().get(0).getAction());
        assertEquals("tel:+1 555 010 0199", host.external().get(0).getData().toString());
        Intent email = host.external().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("desk@acme.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void videoStreamingStopsAtTheRefusedLicence() {
        activate().tap("Video streaming");
        // Streaming must fail with this toast before anything is broadcast, so the backend never
        // logs a stream request.
        assertEquals("Failed to initialise video streaming", ShadowToast.getTextOfLatestToast());
        assertFalse(host.screen(), host.screen().contains("Broadcasting"));
        assertFalse(backendLog(), backendLog().contains("stream"));
    }

    @Test
    public void privacySwitchesStoreTheSettingAndAProfileWithoutItTurnsItOff() {
        activate().tap("Tools").tap("Privacy mode");
        // Tapping the Tools switch must store privacy mode as on in the personal settings.
        assertTrue(data().getPersonalSettings().getEnablePrivacyMode());
        host.back();
        assertTrue(host.screen(), host.screen().contains("Privacy mode is on"));

        // The Home panel's switch turns it off and on again
        com.norsato.core.activation.DeviceProfile panel = data().getDeviceProfile();
        // The changed flags are committed before the profile-update broadcast is sent, so whatever
        // handles that broadcast reads them before Privacy is tapped.
        panel.setFlags(panel.getFlags() | 0x10000);
        data().commitDeviceProfile(panel);
        host.broadcast(new Intent("com.norsato.intent.action.DEVICEPROFILEUPDATE")).tap("Privacy");
        assertFalse(data().getPersonalSettings().getEnablePrivacyMode());
        // A second tap turns it back on; the screen must then show both the Enabled state and the
        // mode.
        host.tap("Privacy");
        assertTrue(host.screen(), host.screen().contains("Enabled") && host.screen().contains("Privacy mode is on"));

        // Written field by field in the order of the profile body the backend sends at activation:
        // name, a second string, an int, two bytes, two ints, then a check-in count of zero.
        NetworkMessage profile = new NetworkMessage();
        profile.setType((byte) 6);
        profile.writeString("No privacy");
        profile.writeString("");
        profile.writeInt(0x00F3);
        profile.writeByte((byte) 7);
        profile.writeByte((byte) 19);
        profile.writeInt(15);
        profile.writeInt(60);
        profile.writeInt(0);
        // Delivers the message to ActivationService as a received network message under the
        // "Message" extra.
        host.app.startService(new Intent(host.app, ActivationService.class).setAction("com.norsato.intent.action.NETMSGRECEIVED").putExtra("Message", profile));
        host.settle();
        // After the new profile, privacy mode must be off and notification id 0 must say it was
        // disabled.
        assertFalse(data().getPersonalSettings().getEnablePrivacyMode());
        assertEquals("Privacy mode disabled", shadowOf(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(0)).getContentTitle());
    }
}
