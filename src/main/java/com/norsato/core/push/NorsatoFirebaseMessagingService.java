/*
 * Turns each received Firebase data message into a system notification. Tapping the notification
 * or its action button opens an activity with ACTION_CONFIRM_INSTANCE_RESPONSE, which carries the
 * message's recipientId and a random notification id. The title and body are taken from the
 * payload keys title and body.
 */
package com.norsato.core.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norsato.core.IntentActions;
import com.norsato.core.R;

import java.util.Map;
import java.util.Random;
import java.util.Set;

public class NorsatoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "NorsatoFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        logData(data);

        // The random id usually gives each notification its own slot rather than replacing the
        // last one; the same id is also placed in the intent extras.
        int notificationId = getUniqueMessageId();

        Intent answerIntent = new Intent();
        answerIntent.setAction(IntentActions.ACTION_CONFIRM_INSTANCE_RESPONSE);
        // PendingIntents are matched by action and data, not by extras, so a URI unique to each
        // recipient keeps the PendingIntent of each recipient separate even though all share
        // request code 0.
        answerIntent.setData(Uri.parse("norsato://confirminstanceresponse/" + data.get("recipientId")));
        answerIntent.putExtra("recipientId", data.get("recipientId"));
        answerIntent.putExtra("notificationId", notificationId);

        // FLAG_ONE_SHOT makes this PendingIntent usable once, and the content tap and the action
        // button share it, so only the first of the two takes effect.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                answerIntent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .addAction(0, getString(R.string.press_to_respond), pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());

    }

    private int getUniqueMessageId() {
        Random r = new Random();
        // nextInt(MAX_VALUE - 1) yields a value from 0 to MAX_VALUE - 2; adding 1 shifts the range
        // to 1 through MAX_VALUE - 1, so the result is never 0.
        return r.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    private void logData(Map<String, String> data) {
        // With a null or empty map, only the log prefix is written.
        String notification = "";
        if (data != null) {
            Set<Map.Entry<String, String>> entrySet = data.entrySet();
            for (Map.Entry<String, String> entry:entrySet) {
                // Entries are concatenated with no separator between them.
                notification += entry;
            }
        }

        Log.i(LOG_TAG, "Firebase message received: " + notification);
    }
}
