/*
 * On a Firebase token refresh, logs the refresh and broadcasts ACTION_FIREBASE_INSTANCE_ID_UPDATE.
 * PushTokenUpdateReceiver checks for this action and then fetches the token and sends it to the
 * server.
 */
package com.norsato.core.push;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.norsato.core.IntentActions;

public class NorsatoFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String LOG_TAG ="NorsatoFirebaseInstanceIS";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        Log.i(LOG_TAG, "Refreshed Firebase token");

        sendBroadcast(new Intent()
                .setAction(IntentActions.ACTION_FIREBASE_INSTANCE_ID_UPDATE));

    }
}
