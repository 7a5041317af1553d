/*
 * Tests each way to raise a panic, and the backend's cancel. Native graphics mode is used so the
 * avatar bitmap's pixels can be read, which is how ringShown tells whether the panic ring is
 * drawn. A panic code above 0 means a panic is active, and each new panic must have a larger code
 * than the one before.
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.norsato.TrackingAgent.HomePanicPanelFragment;
import com.norsato.core.activation.DeviceProfile;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** J16 panic from Home, Tools, the panic panel and a PANIC broadcast, and the backend's cancel. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanicTest extends AppTestBase {

    /**
     * Samples one pixel, centred horizontally and one row down from the top of the avatar bitmap,
     * and compares it with the ring colour.
     */
    private boolean ringShown() {
        Bitmap avatar = ((BitmapDrawable) host.<ImageView>view("uiAvatarImage").getDrawable()).getBitmap();
        return avatar.getPixel(avatar.getWidth() / 2, 1) == 0xffb60008;
    }

    private long panicCode() {
        return data().getActivationDetails().getPanicCode();
    }

    @Test
    public void holdingThePanicRowRaisesAPanicThatTheBackendCancels() {
        activate().gps(51.5007, -0.1246);
        // 1000 ms is short of the 3 seconds the row asks for, so nothing is raised; 3600 ms is
        // enough.
        host.hold("Panic (hold for 3 seconds)", 1000);
        assertEquals("released early", 0, panicCode());

        host.hold("Panic (hold for 3 seconds)", 3600);
        assertTrue(panicCode() > 0);
        assertTrue(ringShown());
        assertTrue(backendLog(), backendLog().contains("panic") && backendLog().contains("-0.1246 in panic"));

        // cancelPanics returns how many panics it cancelled. The next Locate now brings the cancel
        // back to the app, and a second Locate now sends the acknowledgment.
        assertEquals(1, backend.cancelPanics());
        host.tap("Locate now");
        assertEquals(0, panicCode());
        assertTrue(!ringShown());
        host.tap("Locate now");
        assertTrue("the cancel is acknowledged: " + backendLog(), backendLog().contains("ack 9"));
    }

    @Test
    public void withoutPermissionToPanicADialogSaysSo() {
        activate();
        DeviceProfile profile = data().getDeviceProfile();
        // Clearing flag bit 0x10 removes permission to panic, so a full hold brings up the "Cannot
        // panic" dialog instead.
        profile.setFlags(profile.getFlags() & ~0x10);
        data().commitDeviceProfile(profile);
        host.hold("Panic (hold for 3 seconds)", 3600);
        assertTrue(host.screen(), host.screen().contains("Cannot panic"));
        assertEquals(0, panicCode());
    }

    @Test
    public void toolsPanelAndBroadcastRaiseItToo() {
        // The hold ends with ACTION_CANCEL after 1 second, and the 3-second pause checks that no
        // late panic follows.
        activate().gps(51.5007, -0.1246).tap("Tools").hold("Panic (hold for 3 seconds)", 1000, MotionEvent.ACTION_CANCEL).pause(3000).settle();
        assertEquals("cancelled", 0, panicCode());
        host.hold("Panic (hold for 3 seconds)", 3600);
        assertTrue(panicCode() > 0);
        long first = panicCode();

        // The panic panel fragment is added to the current activity with commitNow, so its button
        // is present before it is held.
        host.activity().getFragmentManager().beginTransaction().add(android.R.id.content, new HomePanicPanelFragment()).commitNow();
        host.hold("uiPanicButton", 3600).pause(500).settle();
        assertTrue(panicCode() > first);
        long second = panicCode();

        // The PANIC broadcast raises a further panic with a larger code.
        host.broadcast(new Intent("com.norsato.intent.action.PANIC"));
        assertTrue(panicCode() > second);
    }
}
