/*
 * Tests the app against a simulated fob. pairFob is the shared setup: it creates the fob,
 * activates the app, scans, and pairs the fob. The tests then check three things through the
 * screen dump, the DataModule store and the fob's own state: that settings changes reach both the
 * store and the fob, that fob signals raise panics, and that a fresh host reconnects to a paired
 * fob.
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norsato.TrackingAgent.BluetoothDevicesActivity;
import com.norsato.core.bluetooth.Constants;
import com.norsato.host.AppHost;
import com.norsato.host.Fob;

import org.junit.Test;

/** J22 Bluetooth devices, J23 fob configuration, J24 fob alarm. */
public class BluetoothTest extends AppTestBase {

    private Fob pairFob() {
        // The fob is created before the scan so that the scan can find it. The 87 passed here
        // shows up later on the status screen as uiBatteryLevel 87.
        Fob fob = new Fob(host.app, 87);
        activate().tap("Tools").tap("Bluetooth devices").tap("Scan for devices");
        assertTrue(host.screen(), host.screen().contains("- " + Fob.NAME + " | " + Fob.ADDRESS));
        // Tapping the found fob pairs it and leaves the app on the Bluetooth devices screen.
        host.tap(Fob.NAME);
        return fob;
    }

    @Test
    public void scanPairAndConfigureTheFob() {
        Fob fob = pairFob();
        String screen = host.screen();
        // The fob's line must sit after the "Paired devices" heading and before "Found devices",
        // which places it in the paired section.
        assertTrue(screen, screen.indexOf("- " + Fob.NAME) > screen.indexOf("Paired devices") && screen.indexOf("- " + Fob.NAME) < screen.indexOf("Found devices"));
        assertEquals(1, data().getPairedDevices().size());
        assertTrue(fob.connected());

        host.tap(Fob.NAME);
        screen = host.screen();
        assertTrue(screen, screen.contains("Device Status") && screen.contains("(uiBatteryLevel 87)"));
        // Pairing applied the stored (default) settings: sound on, fall detection off
        assertTrue(screen, screen.contains("( ) Fall detection") && screen.contains("(x) Sound"));

        // Each tap toggles one setting: turning Sound off stores stealth as YES. Each change must
        // reach both the stored properties and the fob's characteristics.
        host.tap("Sound").tap("Fall detection");
        assertEquals("YES", data().getPairedDevice(Fob.ADDRESS).getProperty("stealth"));
        assertEquals("YES", data().getPairedDevice(Fob.ADDRESS).getProperty("fall_detect"));
        assertEquals(3, fob.value(Constants.CHAR_STEALTH_MODE_CONFIG));
        assertEquals(6, fob.value(Constants.CHAR_DETECTION_CONFIG));

        host.tap("Unpair");
        // Unpairing returns to the device list, with no trace of the fob on screen or in the
        // store.
        assertTrue(host.activity() instanceof BluetoothDevicesActivity);
        assertTrue(host.screen(), !host.screen().contains(Fob.NAME));
        assertNull(data().getPairedDevice(Fob.ADDRESS));
    }

    @Test
    public void theFobsButtonAndManDownRaiseAPanic() {
        Fob fob = pairFob();
        // settle lets the asynchronous handling finish before the panic code is read. The second
        // signal must produce a code greater than the first, so each panic gets a new, larger
        // code.
        fob.signal(3);
        host.settle();
        long first = data().getActivationDetails().getPanicCode();
        assertTrue(first > 0);

        fob.signal(4);
        host.settle();
        assertTrue(data().getActivationDetails().getPanicCode() > first);
    }

    @Test
    public void pairedFobsReconnectOnBootAndOnHomeStart() {
        // The pairing is persisted, so later hosts in this test find it in the store.
        pairFob();
        // A new host is a new process, as after a restart of the device
        host = new AppHost();
        Fob fob = new Fob(host.app, 50);
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(fob.connected());

        // Launching the app must also reconnect a paired fob, checked here with a new fob and
        // host.
        host = new AppHost().useBackend(backend.server.getAddress().getPort());
        fob = new Fob(host.app, 50);
        host.launch();
        assertTrue(fob.connected());
    }
}
