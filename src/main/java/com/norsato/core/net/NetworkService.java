package com.norsato.core.net;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.activation.ActivationDetails;
import com.norsato.core.data.DataModule;
import com.norsato.core.data.Stats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Network service - queues up messages destined for the backend.
 * Expects an extra to have been added to the intent where the key is "Message" and the value is a NetworkMessage
 */
public class NetworkService extends WakefulIntentService {

    private final Logger Log = Logger.getLogger(NetworkService.class);

    private static final byte PROTOCOL_NUM = 16;

    private static final Object MESSAGE_PROCESS_LOCK = new Object();
    private static final Object MESSAGE_QUEUE_LOCK = new Object();

    private final IBinder mBinder = new NetworkBinder();

    private DataModule mDataModule;

    private boolean mIsSending = false;

    public NetworkService() {

        super("Network");

    }

    @Override
    public void onCreate() {

        super.onCreate();

        if (mDataModule == null)
            mDataModule = new DataModule(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public int getMessageCount() {

        synchronized (MESSAGE_QUEUE_LOCK) {
            return mDataModule.getMessageCount();
        }
    }

    public int addMessage(NetworkMessage message) {

        int messageId;

        if (message == null)
            throw new NullPointerException();

        synchronized (MESSAGE_QUEUE_LOCK) {

            // Remove any expired messages
            removeExpiredNetworkMessages();

            Log.debug("Adding a message to the message queue.");

            // Get the message id
            Stats messageStats = mDataModule.getCurrentStats();
            messageId = messageStats.getLastMessageId();

            if (messageId == Integer.MAX_VALUE)
                messageStats.setLastMessageId(0);
            else
                messageStats.setLastMessageId(messageId + 1);

            mDataModule.commitStats(messageStats);

            Log.debug("Adding a message to the message queue.");

            message.setMessageId(messageId);

            mDataModule.commitNetworkMessage(message);
        }

        return messageId;
    }

    public void clearMessages() {
        synchronized (MESSAGE_QUEUE_LOCK) {
            mDataModule.deleteAllNetworkMessages();
        }
    }

    public void removeMessage(int id) {
        synchronized (MESSAGE_QUEUE_LOCK) {
            mDataModule.deleteNetworkMessageById(id);
        }
    }

    public void removeExpiredNetworkMessages() {
        synchronized (MESSAGE_QUEUE_LOCK) {
            mDataModule.deleteExpiredNetworkMessages();
        }
    }

    public ArrayList<NetworkMessage> messagesInQueue() {

        // Wait for the message queue to not be in use
        synchronized (MESSAGE_QUEUE_LOCK) {
            return mDataModule.getMessages();
        }
    }

    @Override
    protected void onHandleWakefulIntent(Intent intent) {

        // Do not reuse connections
        System.setProperty("http.keepAlive", "false");

        if (intent.getAction().equals(IntentActions.ACTION_QUEUE_NET_MESSAGE))
            addMessage(intent.getParcelableExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE));

        if (intent.getAction().equals(IntentActions.ACTION_SEND_MESSAGES)) {

            NetworkMessage message = intent.getParcelableExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE);
            ArrayList<NetworkMessage> messages = null;

            if (message != null) {
                messages = new ArrayList<>();
                message.setMessageId(999999);
                messages.add(message);
            }

            sendMessages(messages);

        }

    }

    private void sendMessages(ArrayList<NetworkMessage> messages) {

        // Only one send may be in progress at a time
        synchronized (MESSAGE_PROCESS_LOCK) {

            if (mIsSending) {
                Log.warn("Attempted to sent a payload whilst a send is already in progress. Ignoring.");
                return;
            } else
                mIsSending = true;
        }

        try {

            // Get messages
            Log.debug("Sending a network payload.");

            if (messages == null)
                messages = messagesInQueue();

            if (messages.size() > 0) {

                Log.debug(String.format("Sending %d message(s) to server.", messages.size()));

                // Get the payload id
                int payloadId = nextPayloadId();

                NetworkPayload payload = new NetworkPayload();

                payload.setPayloadId(payloadId);
                payload.setProtocol(PROTOCOL_NUM);

                ActivationDetails activationDetails = mDataModule.getActivationDetails();

                // Set panic flag
                if (activationDetails.getPanicCode() > 0)
                    payload.setFlags(PayloadFlags.InPanic);
                else
                    payload.setFlags(PayloadFlags.None);

                payload.setAllocationId(activationDetails.getAllocationId());
                payload.setDeviceKey(activationDetails.getDeviceKey());
                payload.getMessages().addAll(messages);

                sendNetworkPayload(payload);

            } else {
                Log.info("There are no messages to send - not sending a payload.");
            }
        } finally {

            synchronized (MESSAGE_PROCESS_LOCK) {
                mIsSending = false;
            }
        }

    }

    /**
     * Takes the next payload id from the stored stats, under the queue lock, so two sends never
     * share one.
     */
    private int nextPayloadId() {
        synchronized (MESSAGE_QUEUE_LOCK) {
            Stats payloadStats = mDataModule.getCurrentStats();
            int payloadId = payloadStats.getLastPayloadId() + 1;
            payloadStats.setLastPayloadId(payloadId);
            mDataModule.commitStats(payloadStats);
            return payloadId;
        }
    }

    public NetworkPayload sendNetworkMessagesImmediate(ArrayList<NetworkMessage> messages) {

        // Get the payload id
        int payloadId = nextPayloadId();

        NetworkPayload payload = new NetworkPayload();

        payload.setFlags(PayloadFlags.Immediate);
        payload.setPayloadId(payloadId);
        payload.setProtocol(PROTOCOL_NUM);
        payload.getMessages().addAll(messages);

        ActivationDetails activationDetails = mDataModule.getActivationDetails();

        // Set panic flag, keeping the immediate flag
        if (activationDetails.getPanicCode() > 0)
            payload.setFlags(PayloadFlags.Immediate | PayloadFlags.InPanic);
        else
            payload.setFlags(PayloadFlags.Immediate);

        payload.setAllocationId(activationDetails.getAllocationId());
        payload.setDeviceKey(activationDetails.getDeviceKey());

        // Submit
        HttpURLConnection connection = null;
        URL url;

        try {

            StringBuilder urlB = new StringBuilder();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            if (sp.getBoolean("pref_use_ssl", true))
                urlB.append("https://");
            else
                urlB.append("http://");

            urlB.append(sp.getString("pref_server_address", "api.server.example"));
            urlB.append(":");

            if (sp.getBoolean("pref_use_ssl", true))
                urlB.append(sp.getString("pref_https_port", "443"));
            else
                urlB.append(sp.getString("pref_http_port", "80"));

            // Add url
            urlB.append("/");

            url = new URL(urlB.toString());

        } catch (MalformedURLException e) {
            Log.error("Unable to create URL to the server. Payload will not be sent.", e);
            return null;
        }

        try {

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            byte[] bytes;

            try {
                bytes = payload.getBytes(connectionInfo(), generateIV());
            } catch (Exception ex) {
                Log.error("Error whilst creating payload", ex);
                return null;
            }

            connection.setDoOutput(true);

            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(bytes.length);

            // Write data
            OutputStream os = connection.getOutputStream();
            os.write(bytes);
            os.flush();

            // Read in response
            InputStream is = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int c;
            ByteArrayOutputStream outs = new ByteArrayOutputStream();

            while ((c = is.read(buffer)) != -1) {
                outs.write(buffer, 0, c);
            }

            Log.debug(String.format("Parsing network payload of %d bytes.", outs.size()));

            NetworkPayload result;

            try {
                result = new NetworkPayload(outs.toByteArray(), connectionInfo());
            } catch (Exception ex) {
                Log.error("Error whilst parsing payload.", ex);
                return null;
            }

            return result;

        } catch (IOException e) {
            Log.error("An error occurred whilst sending data to the server.", e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return null;
    }

    private void sendNetworkPayload(NetworkPayload payload) {

        HttpURLConnection connection = null;
        URL url;

        try {

            StringBuilder urlB = new StringBuilder();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            if (sp.getBoolean("pref_use_ssl", true))
                urlB.append("https://");
            else
                urlB.append("http://");

            urlB.append(sp.getString("pref_server_address", "api.server.example"));
            urlB.append(":");

            if (sp.getBoolean("pref_use_ssl", true))
                urlB.append(sp.getString("pref_https_port", "443"));
            else
                urlB.append(sp.getString("pref_http_port", "80"));

            // Add url
            urlB.append("/");

            url = new URL(urlB.toString());

        } catch (MalformedURLException e) {
            Log.error("Unable to create URL to the server. Payload will not be sent.", e);
            return;
        }

        try {

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            byte[] bytes;

            try {
               bytes = payload.getBytes(connectionInfo(), generateIV());
            } catch (Exception ex) {
                Log.error("Error generating payload.", ex);
                return;
            }

            connection.setDoOutput(true);

            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(bytes.length);

            // Write data
            OutputStream os = connection.getOutputStream();
            os.write(bytes);
            os.flush();

            // Read in response
            InputStream is = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int c;
            ByteArrayOutputStream outs = new ByteArrayOutputStream();

            while ((c = is.read(buffer)) != -1) {
                outs.write(buffer, 0, c);
            }

            Log.debug(String.format("Parsing network payload of %d bytes.", outs.size()));

            NetworkPayload result;

            try {
                result = new NetworkPayload(outs.toByteArray(), connectionInfo());
            } catch (Exception ex) {
                Log.error("Error parsing payload.", ex);
                return;
            }

            Log.debug(String.format("Received network payload of %d bytes.", outs.size()));

            // Process messages in the response
            Intent messageIntent;
            NetworkMessage ack;

            for (int i = 0; i < result.getMessages().size(); i++) {

                NetworkMessage message = result.getMessages().get(i);
                ack = null;

                // If the message contains persistent data, acknowledge it with its type and date
                if ((message.getFlags() & 0x10) > 0) {
                    byte pType = message.readByte();
                    Date timestamp = message.readDate();

                    Log.info(String.format("Received network message containing persistent data (type = %d, date = %s).",
                            pType, timestamp.toString()));

                    ack = new NetworkMessage();
                    ack.setType(message.getType());
                    ack.setFlags(24);
                    ack.writeByte(pType);
                    ack.writeDate(timestamp);

                }

                // Fire intent
                messageIntent = new Intent();

                if ((message.getFlags() & 8) > 0)
                    messageIntent.setAction(IntentActions.ACTION_NET_ACK_MSG_RECEIVED);
                else
                    messageIntent.setAction(IntentActions.ACTION_NET_MSG_RECEIVED);

                messageIntent.putExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE, message);
                messageIntent.setPackage(getPackageName());

                // Deliver both as a global broadcast within this application and as a local broadcast
                sendBroadcast(messageIntent);
                LocalBroadcastManager.getInstance(this).sendBroadcastSync(messageIntent);

                // If flag 0x01 is set and no ack has been created yet, create an auto ack
                if (ack == null && (message.getFlags() & 1) > 0) {
                    ack = new NetworkMessage();
                    ack.setType(message.getType());
                    ack.setFlags(8);
                }

                // Queue ack if required
                if (ack != null)
                    mDataModule.commitNetworkMessage(ack);

            }

            // Remove the messages from the queue that have been sent successfully
            for (int i = 0; i < payload.getMessages().size(); i++) {
                NetworkMessage message = payload.getMessages().get(i);
                mDataModule.deleteNetworkMessageById(message.getMessageId());
            }


        } catch (Exception ex) {
            Log.error("An error occurred whilst sending/receiving data.", ex);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

    }

    private byte[] generateIV() {

        // Random 16-byte IV
        SecureRandom random = new SecureRandom();

        return random.generateSeed(16);

    }

    private byte[] connectionInfo() {

        ActivationDetails activationDetails = mDataModule.getActivationDetails();

        if (!activationDetails.isIsValid())
            return null;

        // Return the device secret if available
        byte[] deviceSecret = activationDetails.getDeviceSecret();

        if (deviceSecret != null) {
            byte[] outBytes = new byte[32];
            System.arraycopy(deviceSecret, 0, outBytes, 0, 32);
            return outBytes;
        }

        // Otherwise derive the key from the person id
        String personId = activationDetails.getPersonId();
        byte[] keyBytes;
        byte[] messageBytes;

        try {
            keyBytes = "REPLACE_WITH_HMAC_KEY".getBytes(StandardCharsets.UTF_8);
            messageBytes = personId.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.error("Unable to encode parameter.");
            return null;
        }

        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(keyBytes, "HmacSHA256");

            sha256_HMAC.init(secret_key);

            return sha256_HMAC.doFinal(messageBytes);

        } catch (Exception e) {

            Log.error("Error processing parameters.");

        }

        return null;
    }

    public class NetworkBinder extends Binder {
        public NetworkService getService() {
            return NetworkService.this;
        }
    }

}
