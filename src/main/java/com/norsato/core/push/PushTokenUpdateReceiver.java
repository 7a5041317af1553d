/*
 * Sends the current Firebase token to the server in two cases: when an activation update arrives
 * with an activation state of true, or when a token-refresh broadcast arrives. The token is packed
 * into a NetworkMessage. Two wakeful intents then go to NetworkService, the first to queue the
 * message and the second to send the queued messages.
 */
package com.norsato.core.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkService;

public class PushTokenUpdateReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "PushTokenUpdateReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        boolean isActivationUpdate = action.equals(IntentActions.ACTION_ACTIVATIONUPDATE);
        // Defaults to false when the extra is missing, so an activation update without this extra
        // sends nothing.
        Boolean activationState = intent.getBooleanExtra(IntentExtraKeys.EXTRA_ACTIVATION_STATE, false);

        if ((isActivationUpdate && activationState) || action.equals(IntentActions.ACTION_FIREBASE_INSTANCE_ID_UPDATE)){
            Log.d(LOG_TAG, "Received intent to update push token");
            String token = FirebaseInstanceId.getInstance().getToken();
            // No token yet: the token update that follows its generation sends it.
            if (token != null)
                sendRegistrationToServer(context, token);
        }

    }

    public void sendRegistrationToServer(Context context, String token) {

        NetworkMessage msg = new NetworkMessage();

        msg.setFlags(0);
        // Firebase token message type
        msg.setType((byte) 10);

        // getBytes uses the platform default charset, which is UTF-8 on Android; the short prefix
        // that follows holds the byte length, not the character count.
        byte[] tokenData = token.getBytes();
        int size = tokenData.length;

        // The message body is a short length followed by exactly that many token bytes.
        msg.writeShort((short)size);
        msg.writeBytes(tokenData, 0, size);

        Intent queueIntent = new Intent(context, NetworkService.class);
        queueIntent.setAction(IntentActions.ACTION_QUEUE_NET_MESSAGE);
        queueIntent.putExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE, msg);

        // The queue intent is started before the send intent, so NetworkService receives the
        // message before the request to send.
        WakefulIntentService.startServiceWakeful(context, queueIntent);

        Intent sendIntent = new Intent(context, NetworkService.class);
        sendIntent.setAction(IntentActions.ACTION_SEND_MESSAGES);

        WakefulIntentService.startServiceWakeful(context, sendIntent);

    }
}
