/*
 * Tests the outgoing message queue. Messages are added with NetworkService's QUEUENETMESSAGE
 * action and flushed with SENDMESSAGES; settle after each lets the service finish, and the store's
 * message count is read back. Setting pref_http_port to 1 makes sending fail, so messages stay in
 * the queue until the real port is restored.
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkService;

import org.junit.Test;

import java.util.Date;

/** J29 the message queue: kept until sent, sent with the next payload, expired and transient ones dropped. */
public class MessageQueueTest extends AppTestBase {

    /**
     * Each message carries byte 6 and a date, which the backend logs as "fix 6"; expiry and flags
     * come from the arguments. An expiry of Date(0) is not treated as expired: in the second test
     * such a message survives the pruning that drops one a second past its expiry.
     */
    private NetworkMessage privateFix(Date expiry, int flags) {
        NetworkMessage message = new NetworkMessage(0, new Date(), expiry, (byte) 2, flags, new byte[0]);
        message.writeByte((byte) 6);
        message.writeDate(new Date());
        return message;
    }

    private void queue(NetworkMessage message) {
        host.app.startService(new Intent(host.app, NetworkService.class).setAction("com.norsato.intent.action.QUEUENETMESSAGE").putExtra("Message", message));
        host.settle();
    }

    private void send() {
        host.app.startService(new Intent(host.app, NetworkService.class).setAction("com.norsato.intent.action.SENDMESSAGES"));
        host.settle();
    }

    @Test
    public void queuedMessagesWaitForTheBackendAndLeaveOnceSent() {
        activate();
        int port = backend.server.getAddress().getPort();
        // Port 1 makes the send fail, so the message must still be queued afterwards.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_http_port", "1").commit();
        queue(privateFix(new Date(0), 0));
        send();
        assertEquals(1, data().getMessageCount());

        // With the backend's real port restored, the next SENDMESSAGES must send the message and
        // empty the queue.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_http_port", String.valueOf(port)).commit();
        send();
        assertEquals(0, data().getMessageCount());
        assertTrue(backendLog(), backendLog().contains("fix 6"));
    }

    @Test
    public void expiredAndTransientMessagesAreDroppedWhenTheNextIsQueued() {
        activate();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_http_port", "1").commit();
        queue(privateFix(new Date(System.currentTimeMillis() + 3600_000), 0));
        // The already-expired message is still stored until the next one is queued, so the count
        // is 2 here.
        queue(privateFix(new Date(System.currentTimeMillis() - 1000), 0));
        assertEquals(2, data().getMessageCount());

        // Queueing this one drops the expired message. This message carries flag 0x80000 and is
        // itself dropped when the next message is queued.
        queue(privateFix(new Date(0), 0x80000));
        assertEquals("the expired one is gone", 2, data().getMessageCount());
        queue(privateFix(new Date(0), 0));
        // After the last queue call, the message expiring in an hour is at index 0 and the new
        // flags-0 message is at index 1; the 0x80000 one is gone.
        assertEquals("the transient one is gone", 0, data().getMessages().get(1).getFlags());
    }
}
