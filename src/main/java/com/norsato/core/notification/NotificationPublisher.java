/*
 * Posts the Notification carried in a received intent's extras through NotificationManager, under
 * the id given in the same intent.
 */
package com.norsato.core.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.core.IntentExtraKeys;

/**
 * Receives a scheduled alarm and posts the Notification it carries under its NotificationId.
 */
public class NotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(IntentExtraKeys.EXTRA_NOTIFICATION);
        // A missing id gives 0, so every notification posted without an id replaces the one before
        // it.
        int id = intent.getIntExtra(IntentExtraKeys.EXTRA_NOTIFICATION_ID, 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
