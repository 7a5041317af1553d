/*
 * Tests confirm messages and push. Answers are given on screen and checked in the backend's log
 * and in a toast. Pushes are simulated by starting the Firebase services directly with their event
 * intents, and the resulting notification is read through Robolectric's notification shadow. The
 * token test counts "token" entries in the backend's device log.
 */
package com.norsato.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norsato.TrackingAgent.ConfirmMessageResponseActivity;
import com.norsato.core.push.NorsatoFirebaseInstanceIdService;
import com.norsato.core.push.NorsatoFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J17 confirm-message list, J18 answering a message, J19 push. */
public class MessagesAndPushTest extends AppTestBase {
    /**
     * The push must name a message the backend serves, since the screen the push opens shows that
     * message's answers.
     */
    private static final String RECIPIENT = "0b9e4c1a-6f2d-4d7b-8e35-a1c2d3e4f501";

    @Test
    public void listAnswerAndSeeThePreviousAnswer() {
        activate().tap("Messages");
        String screen = host.screen();
        assertTrue(screen, screen.contains("- Fire drill | Please confirm that you have left the building."));
        assertTrue(screen, screen.contains("Expires"));

        // Tapping the list entry opens the response screen, with one line per answer code.
        host.tap("Fire drill");
        screen = host.screen();
        assertTrue(screen, host.activity() instanceof ConfirmMessageResponseActivity);
        assertTrue(screen, screen.contains("Message from Fire drill") && screen.contains("Choose your answer:"));
        assertTrue(screen, screen.contains("- A | I am safe") && screen.contains("- B | I need help"));

        // Choosing an answer asks for confirmation by its code; Yes sends it, and the backend logs
        // "answer A".
        host.tap("I am safe");
        assertTrue(host.screen(), host.screen().contains("Send the answer A?"));
        host.tap("Yes");
        assertEquals("Your answer has been sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(backendLog(), backendLog().contains("answer A"));

        // When the list is opened again, it shows the answer already given.
        host.tap("Messages");
        assertTrue(host.screen(), host.screen().contains("You answered: I am safe"));
    }

    @Test
    public void aPushOpensTheResponseScreenAndClearsItsNotification() throws Exception {
        activate();
        // The messaging service is started with the messaging event action and the extras a push
        // would carry.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(host.app, NorsatoFirebaseMessagingService.class)
                .putExtra("recipientId", RECIPIENT).putExtra("title", "Fire drill").putExtra("body", "Please confirm.");
        host.app.startService(push);
        host.settle();

        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Please confirm.", shadowOf(notification).getContentText().toString());
        // The notification's first action is labelled Respond.
        assertEquals("Respond", notification.actions[0].title.toString());

        // Sending that action's PendingIntent must open the response screen and remove the
        // notification.
        notification.actions[0].actionIntent.send();
        host.settle();
        assertTrue(host.screen(), host.activity() instanceof ConfirmMessageResponseActivity && host.screen().contains("I need help"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void theTokenIsSentAfterActivationAndOnRefresh() {
        activate();
        // Activation sends the token once. A refresh sends it again, so exactly two log entries
        // equal "token", and the stored token matches the instance id's current one.
        assertTrue(backendLog(), backendLog().contains("token"));
        host.app.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(host.app, NorsatoFirebaseInstanceIdService.class));
        host.settle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.devices().get(0).pushToken);
        assertEquals(2, backend.devices().get(0).log.stream().filter("token"::equals).count());
    }
}
