package com.norsato.core.panic;

import android.content.Intent;

import com.norsato.core.ConfigureLogging;
import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.activation.ActivationDetails;
import com.norsato.core.data.DataModule;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.ServerMessageTypes;
import com.norsato.core.position.PositionService;

import org.apache.log4j.Logger;

/**
 * Raises a panic on PANIC: a panic code above zero is stored, which flags every payload sent
 * from then on InPanic, and a fix is sent at once. The backend's PanicCancel ends it.
 */
public class PanicService extends WakefulIntentService {

    private final Logger Log = Logger.getLogger(PanicService.class);

    public PanicService() {
        super("Panic");
    }

    @Override
    public void onCreate() {
        ConfigureLogging.configure();
        super.onCreate();
    }

    @Override
    protected void onHandleWakefulIntent(Intent intent) {
        String action = intent.getAction();

        if (IntentActions.ACTION_PANIC.equals(action)) {
            Log.info("Panic raised.");
            setPanicCode(System.currentTimeMillis());

            // Send a fix straight away; the payload carrying it is flagged InPanic.
            Intent positionIntent = new Intent(this, PositionService.class);
            positionIntent.setAction(IntentActions.ACTION_GET_POSITION);
            WakefulIntentService.startServiceWakeful(this, positionIntent);
        } else if (IntentActions.ACTION_NET_MSG_RECEIVED.equals(action)) {
            NetworkMessage message = intent.getParcelableExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE);
            if (message.getType() == ServerMessageTypes.PanicCancel) {
                Log.info("Panic cancelled by the server.");
                setPanicCode(0);
            }
        }
    }

    private void setPanicCode(long panicCode) {
        DataModule dataModule = new DataModule(this);
        ActivationDetails details = dataModule.getActivationDetails();
        if (!details.isIsValid()) {
            Log.warn("Not activated; panic code not changed.");
            return;
        }
        details.setPanicCode(panicCode);
        dataModule.commitActivationDetails(details);

        sendBroadcast(new Intent(IntentActions.ACTION_PANIC_UPDATED));
    }
}
