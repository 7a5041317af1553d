package com.norsato.core.activation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norsato.core.ConfigureLogging;
import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.R;
import com.norsato.core.SchedulerService;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.checkin.CheckinService;
import com.norsato.core.data.DataModule;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkService;
import com.norsato.core.net.ServerMessageTypes;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Service that handles activation.
 */
public class ActivationService extends WakefulIntentService {

    /**
     * Handles activation intents one at a time on the IntentService worker thread, under the wake
     * lock held by WakefulIntentService.
     */
    private final Logger    Log                     = Logger.getLogger(ActivationService.class);
    /**
     * Created on the first handled intent and reused afterwards. Every helper below assumes it is
     * non-null.
     */
    private DataModule      mDataModule;

    public ActivationService() {
        super("Activation");
    }

    @Override
    public void onCreate() {
        // Configure logging
        ConfigureLogging.configure();
        super.onCreate();
    }

    /**
     * Actions not matched below are ignored. A missing ActivationType extra reads as 0, which is
     * INVITE_CODE; any other value takes the credentials path.
     */
    @Override
    protected void onHandleWakefulIntent(Intent intent) {
        if (mDataModule == null) {
            // Initialise the data module if needed
            mDataModule = new DataModule(this);
        }

        // Determine which intent has been received
        if (intent.getAction().equals(IntentActions.ACTION_ACTIVATE)) {
            // The intent details vary based on the activation type selected
            if (intent.getIntExtra(IntentExtraKeys.EXTRA_ACTIVATION_TYPE, ActivationType.INVITE_CODE) == ActivationType.INVITE_CODE) {
                // Load details
                String inviteCode = intent.getStringExtra(IntentExtraKeys.EXTRA_INVITE_CODE);
                // Activate with the server
                activateWithInviteCode(inviteCode);
            } else {
                // Load details
                String username = intent.getStringExtra(IntentExtraKeys.EXTRA_USERNAME);
                String password = intent.getStringExtra(IntentExtraKeys.EXTRA_PASSWORD);
                // Activate with the server
                activateWithCredentials(username, password);
            }
        } else if (intent.getAction().equals(IntentActions.ACTION_DEACTIVATE)) {
            // Deactivate
            deactivate("Deactivated by user", true, true);
        } else if (intent.getAction().equals(IntentActions.ACTION_NET_MSG_RECEIVED)) {
            // Receive the new message and handle it
            onIncomingNetworkMessage(intent.getParcelableExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE));
        }
    }

    //region "Helper Functions"

    /**
     * Creates the activation request message, and posts it to the network service. This does
     * not initiate a check-in.
     * @param inviteCode - The invite code.
     */
    private void activateWithInviteCode(String inviteCode) {
        // Ensure the device is deactivated first
        deactivate("User requested activation.", false);

        // Prepare the network message and send it off
        NetworkMessage activationMessage = new NetworkMessage();
        // Set the properties
        activationMessage.setType((byte)3);
        // Both activation requests use type 3 and these flags, and the reply is recognised by type
        // 3 in onIncomingNetworkMessage. Local state was already cleared above without a
        // broadcast, so listeners are not told of a deactivation during a new activation.
        activationMessage.setFlags(524288);

        // Payload
        activationMessage.writeByte((byte) ActivationType.INVITE_CODE);
        // Field order is part of the wire format: a mode byte (0 for invite code, matching
        // ActivationType), an empty string, the code, then manufacturer, model, OS release and the
        // fixed "Norsato".
        activationMessage.writeString("");
        activationMessage.writeString(inviteCode);
        activationMessage.writeString(Build.MANUFACTURER);
        activationMessage.writeString(Build.MODEL);
        activationMessage.writeString("Android " + Build.VERSION.RELEASE);
        activationMessage.writeString("Norsato");

        // Send it out
        Intent networkServiceIntent = new Intent(this, NetworkService.class);
        networkServiceIntent.setAction(IntentActions.ACTION_SEND_MESSAGES);
        networkServiceIntent.putExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE, activationMessage);
        // The send is asynchronous. The server's reply comes back later as a NETMSGRECEIVED
        // intent.
        WakefulIntentService.startServiceWakeful(this, networkServiceIntent);
    }

    /**
     * Creates the activation request message, and posts it to the network service. This does
     * not initiate a check-in.
     * @param username - The user name.
     * @param password - The password.
     */
    private void activateWithCredentials(String username, String password) {
        // Ensure the device is deactivated first
        deactivate("User requested activation.", false);

        // Prepare the network message and send it off
        NetworkMessage activationMessage = new NetworkMessage();
        // Set the properties
        activationMessage.setType((byte)3);
        activationMessage.setFlags(524288);

        // Payload
        activationMessage.writeByte((byte) ActivationType.LOGIN);
        // Same layout as the invite path, but with mode byte 1 and username plus password in place
        // of the code.
        activationMessage.writeString("");
        activationMessage.writeString(username);
        activationMessage.writeString(password);
        activationMessage.writeString(Build.MANUFACTURER);
        activationMessage.writeString(Build.MODEL);
        activationMessage.writeString("Android " + Build.VERSION.RELEASE);
        activationMessage.writeString("Norsato");

        // Send it out
        Intent networkServiceIntent = new Intent(this, NetworkService.class);
        networkServiceIntent.setAction(IntentActions.ACTION_SEND_MESSAGES);
        networkServiceIntent.putExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE, activationMessage);
        WakefulIntentService.startServiceWakeful(this, networkServiceIntent);
    }

    /**
     * Handles any pending activation-related network messages
     * @param message - The message
     */
    private void onIncomingNetworkMessage(NetworkMessage message) {
        // Each branch reads fields in the exact order they were written. Skipping or reordering
        // one read shifts every later field. Types other than 3, 6 and 1 are ignored.
        if (message.getType() == ServerMessageTypes.ActivationDetails) {
            // Check result of activation
            boolean activationResult = message.readBool();
            // Check for successful activation
            if(activationResult) {
                // Delete any previous activation details
                mDataModule.deleteActivationDetails();
                // Prepare new instance
                ActivationDetails details = new ActivationDetails();
                // Activation succeeded, let's extract the details from the message
                details.setPersonId(message.readString());
                details.setAllocationId(message.readInt());
                details.setStartDate(message.readDate());
                // The end date is optional: a bool comes first, and when it is false the epoch is
                // stored instead.
                if (message.readBool()) {
                    details.setEndDate(message.readDate());
                } else {
                    details.setEndDate(new Date(0));
                }
                details.setPersonName(message.readString());
                details.setPersonEmailAddress(message.readString());
                details.setPersonDescription(message.readString());
                details.setDeviceKey(message.readInt());

                // Generate the device secret
                byte[] deviceNum = message.readBytes(32);
                // Secret layout: bytes 0–31 come from the server and bytes 32–63 from
                // SecureRandom. Arrays.copyOf pads deviceNum to 64 bytes with zeros, and arraycopy
                // then fills the upper half.
                byte[] secretKey = new SecureRandom().generateSeed(32);
                // Concatenate together
                byte[] c = Arrays.copyOf(deviceNum, deviceNum.length + secretKey.length);
                System.arraycopy(secretKey, 0, c, deviceNum.length, secretKey.length);
                // Store in object
                details.setDeviceSecret(c);

                // Panic code
                details.setPanicCode(0);
                // Length-prefixed: an int byte count, then that many bytes.
                details.setAvatar(message.readBytes(message.readInt()));
                // Store the activation details
                mDataModule.commitActivationDetails(details);

                // Fire off an activation update broadcast message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(IntentActions.ACTION_ACTIVATIONUPDATE);
                broadcastIntent.putExtra(IntentExtraKeys.EXTRA_ACTIVATION_STATE, true);
                sendBroadcast(broadcastIntent);

                // Reset alarm
                Intent schedulerIntent = new Intent(this, SchedulerService.class);
                schedulerIntent.setAction(IntentActions.ACTION_CONFIGURE_ALARM);
                WakefulIntentService.startServiceWakeful(this, schedulerIntent);
            } else {
                // Activation failed
                // Fetch error string
                String error = message.readString();
                Log.warn(String.format("Failed to activate with server. Reason - %s.", error));
                // Deactivate
                deactivate(error);
            }
        } else if (message.getType() == ServerMessageTypes.DeviceProfile) {

            Log.info("Received new device profile.");

            // Device profile stuff
            mDataModule.deleteDeviceProfile();
            DeviceProfile profile = new DeviceProfile();
            profile.setAppliedOn(new Date());
            profile.setName(message.readString());
            profile.setDescription(message.readString());
            profile.setFlags(message.readInt());
            // Hours arrive as single bytes. DeviceProfile treats start as inclusive and end as
            // exclusive.
            profile.setDayStartHour(message.readByte());
            profile.setDayEndHour(message.readByte());
            profile.setDayFixInterval(message.readInt());
            profile.setNightFixInterval(message.readInt());
            // Fetch the current privacy mode setting
            boolean wasNightModeEnabled = mDataModule.getPersonalSettings().getEnablePrivacyMode();
            mDataModule.commitDeviceProfile(profile);

            // Check if we need a warning
            if (wasNightModeEnabled && !mDataModule.getPersonalSettings().getEnablePrivacyMode()) {
                // Privacy mode was just disabled, warn the user
                // Build the notification
                Notification n = new Notification.Builder(this)
                        .setContentTitle("Privacy mode disabled")
                        .setContentText("The device profile has changed.")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();

                // Get instance of Notification Manager
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Issue the notification
                mNotificationManager.notify(0, n);
            }

            // Reads the rest of the message, so it must come after the profile fields above.
            CheckinService.parseCheckinDefinitions(this, message);

            // Fire off a device profile update broadcast message
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(IntentActions.ACTION_DEVICE_PROFILE_UPDATE);
            sendBroadcast(broadcastIntent);
            Log.info("Saved new device profile.");

        } else if (message.getType() == ServerMessageTypes.ThemeDefinition) {
            Log.info("Received new theme.");
            boolean hasTheme = message.readBool();
            if (hasTheme) {
                // So there is a theme set
                // Prepare new instance
                Theme theme = new Theme();
                // Read and set the properties
                theme.setTitle(message.readString());
                theme.setPrimaryColor(message.readString());
                theme.setSecondaryColor(message.readString());
                theme.setBackgroundColor(message.readString());
                theme.setTextColor(message.readString());

                // Check for logo
                if (message.readBool()) {
                    // The logo is optional: a bool, then a length-prefixed byte block.
                    byte[] data = message.readBytes(message.readInt());
                    theme.setLogo(data);
                }

                mDataModule.commitTheme(theme);
            } else {
                // No theme
                mDataModule.deleteTheme();
            }

            // Fire off a theme update broadcast message
            Intent broadcastIntent = new Intent();
            // Sent whether the theme was stored or deleted.
            broadcastIntent.setAction(IntentActions.ACTION_THEME_UPDATE);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Deactivates the device
     */
    private void deactivate(String reason) {
        // Defaults: broadcast true, userInvoked false.
        deactivate(reason, true);
    }

    /**
     * Deactivates the device
     * @param reason - The reason for the deactivation
     * @param broadcast - Whether to broadcast the activation and theme updates
     */
    private void deactivate(String reason, boolean broadcast) {
        deactivate(reason, broadcast, false);
    }

    /**
     * Delete the activation details
     */
    private void deactivate(String reason, boolean broadcast, boolean userInvoked) {
        // Log the deactivation
        Log.info(String.format("Deactivating device (reason: %s)...", reason));

        // Clear database
        mDataModule.deleteActivationDetails();
        // Deletes every stored record, not only the activation details. Broadcasts follow, so
        // receivers see the emptied store.
        mDataModule.deleteDeviceProfile();
        mDataModule.deleteAllNetworkMessages();
        mDataModule.deleteStats();
        mDataModule.deleteLastLocation();
        mDataModule.deleteTelemetryEntries();
        mDataModule.deleteAllCheckinDefinitions();
        mDataModule.deleteAllSafetyTimers();
        mDataModule.deleteTheme();

        // With broadcast false, neither the activation update nor the theme update is sent.
        if (broadcast) {
            // Fire off an activation update broadcast message
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(IntentActions.ACTION_ACTIVATIONUPDATE);
            broadcastIntent.putExtra(IntentExtraKeys.EXTRA_ACTIVATION_STATE, false);
            broadcastIntent.putExtra(IntentExtraKeys.EXTRA_WAS_USER_INVOKED, userInvoked);
            broadcastIntent.putExtra(IntentExtraKeys.EXTRA_REASON, reason);
            sendBroadcast(broadcastIntent);

            // Fire off a theme update broadcast message
            broadcastIntent = new Intent();
            broadcastIntent.setAction(IntentActions.ACTION_THEME_UPDATE);
            sendBroadcast(broadcastIntent);
        }

        Log.info("Device deactivated.");
    }
    //endregion
}
