/*
 * Fetches the confirm messages waiting for this agent from the server and lists them. Each
 * onResume registers a receiver for network-message broadcasts and then asks NetworkService to
 * queue and send a type 14 query. When a ConfirmMessageListResult reply arrives, the receiver
 * decodes it into ConfirmMessageEntry objects, binds them to the list and hides the progress bar.
 * Tapping a row opens ConfirmMessageResponseActivity for that entry's recipient id. The receiver
 * is registered only between onResume and onPause, so replies that arrive while the screen is
 * paused are not shown.
 */
package com.norsato.TrackingAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkService;
import com.norsato.core.net.ServerMessageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConfirmMessagesActivity extends NorsatoActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_confirm_messages);
    }

    @Override
    protected void onResume() {
        // Registering before sendConfirmMessagesRequest runs means the receiver is already
        // listening when the reply is broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION_NET_MSG_RECEIVED);
        // On API 33 and later, runtime receivers must declare whether they are exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.mNetworkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.mNetworkReceiver, filter);
        }

        super.onResume();

        // The query is sent again on every resume, so the list refreshes after the user returns
        // from the response screen.
        sendConfirmMessagesRequest();
    }

    @Override
    protected void onPause() {
        // This balances the registration in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(this.mNetworkReceiver);

        super.onPause();
    }

    // receives intents from background service
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (IntentActions.ACTION_NET_MSG_RECEIVED.equals(intent.getAction())) {
                // Every network reply comes in on the same action, so the message type decides
                // whether this screen handles it; all other types are ignored.
                NetworkMessage msg = intent.getParcelableExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE);
                // 17: confirm messages query results
                if (msg.getType() == ServerMessageTypes.ConfirmMessageListResult) {
                    processConfirmMessagesResults(msg);
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item (Up) navigates back
        onBackPressed();
        return true;
    }

    /**
     * Reads the payload in a fixed sequence: a short count, then for each entry a UUID string,
     * title, message, created date, expiry date and a flag. When the flag is true, a
     * previous-response string and date follow. A count of 0 gives an empty list, and the progress
     * bar is still hidden. UUID.fromString throws IllegalArgumentException on a malformed id.
     */
    private void processConfirmMessagesResults(NetworkMessage message) {
        List<ConfirmMessageEntry> entries = new ArrayList<ConfirmMessageEntry>();

        short count = message.readShort();

        for (int i = 0; i < count; i++) {
            ConfirmMessageEntry entry = new ConfirmMessageEntry();
            entry.setRecipientId(UUID.fromString(message.readString()));
            entry.setTitle(message.readString());
            entry.setMessage(message.readString());
            entry.setCreatedOn(message.readDate());
            entry.setExpiresOn(message.readDate());
            // The response pair is present only when this flag is set; reading it unconditionally
            // would shift every field of the entries that follow.
            boolean hasPreviousResponse = message.readBool();
            if (hasPreviousResponse) {
                entry.setPreviousResponse(message.readString());
                entry.setPreviouslyRespondedOn(message.readDate());
            }

            entries.add(entry);
        }

        ListView listView = (ListView) findViewById(R.id.uiResultsList);
        // The array is sized to count, which equals entries.size() once the loop ends.
        listView.setAdapter(new ConfirmMessageArrayAdapter(this, entries.toArray(new ConfirmMessageEntry[count])));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // getItemAtPosition returns the entry the adapter holds at that row.
                ConfirmMessageEntry selectedEntry = (ConfirmMessageEntry)adapterView.getItemAtPosition(position);
                onConfirmMessageSelected(selectedEntry);
            }
        });

        // This hides the progress bar that sendConfirmMessagesRequest made visible.
        View progressBar = findViewById(R.id.uiProgressBar);
        progressBar.setVisibility(View.GONE);
    }

    private void onConfirmMessageSelected(ConfirmMessageEntry entry) {
        Intent intent = new Intent(this, ConfirmMessageResponseActivity.class);
        // The id travels as a string under the key "recipientId", so the response activity must
        // read that same key.
        intent.putExtra("recipientId", entry.getRecipientId().toString());
        this.startActivity(intent);
    }

    /**
     * Shows the progress bar and then starts NetworkService twice. The first intent queues the
     * query and the second asks the service to send queued messages. The two are started in this
     * order so the query is already queued when the send is requested.
     */
    private void sendConfirmMessagesRequest() {
        View progressBar = this.findViewById(R.id.uiProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        NetworkMessage queryMessage = new NetworkMessage();
        queryMessage.setFlags(0x80000);
        // 14: confirm messages query
        queryMessage.setType((byte) 14);

        // The message travels to the service as a Parcelable extra on the intent.
        Intent intent = new Intent(this, NetworkService.class);
        intent.setAction(IntentActions.ACTION_QUEUE_NET_MESSAGE);
        intent.putExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE, queryMessage);
        WakefulIntentService.startServiceWakeful(this, intent);

        // A fresh intent is needed because this one carries a different action and no message
        // extra.
        intent = new Intent(this, NetworkService.class);
        intent.setAction(IntentActions.ACTION_SEND_MESSAGES);
        WakefulIntentService.startServiceWakeful(this, intent);
    }

}
