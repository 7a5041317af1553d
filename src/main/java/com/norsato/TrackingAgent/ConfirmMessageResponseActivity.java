/*
 * Shows one confirm message to its recipient and sends the chosen answer back to the server.
 * onCreate reads the recipient id, clears the matching notification and binds NetworkService. Once
 * the service connects, a data request goes out. Every request runs in SendNetworkMessageTask, and
 * its reply is dispatched by message type. Message data fills the title, text and option list.
 * Picking an option asks for confirmation before sending the response, whose result shows a toast
 * and returns to MainActivity.
 */
package com.norsato.TrackingAgent;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.TrackingAgent.controls.ThemedListView;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkPayload;
import com.norsato.core.net.NetworkService;
import com.norsato.core.net.ServerMessageTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

public class ConfirmMessageResponseActivity extends NorsatoActivity
{
	private static final String LOG_TAG = "ConfirmMessageResponse";
    /**
     * Parsed in onCreate; UUID.fromString throws if the extra is missing or is not a UUID, so the
     * activity must be started with it.
     */
    private UUID mRecipientId;
    /**
     * Set in onServiceConnected; SendNetworkMessageTask calls it, so requests go out only after
     * the connection callback.
     */
    private NetworkService mNetworkService;
    private boolean mNetworkBound;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_confirm_message_response);

        Intent startIntent = getIntent();
        mRecipientId = UUID.fromString(startIntent.getStringExtra("recipientId"));

        Intent networkIntent = new Intent(this, NetworkService.class);
        // Binding is asynchronous, so the first request is sent from onServiceConnected rather
        // than here.
        bindService(networkIntent, mNetworkConnection, Context.BIND_AUTO_CREATE);

        // A missing extra defaults to 0, which skips the cancel; only positive ids are cleared.
        int notificationId = startIntent.getIntExtra("notificationId", 0);

        if( notificationId > 0 )
        {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

    /**
     * Bound in onCreate, so unbound whether or not the connection was made.
     */
    @Override
    protected void onDestroy()
    {
        unbindService(mNetworkConnection);
        mNetworkBound = false;

        super.onDestroy();
    }

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Every menu item, not only Up, acts as Back.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item)
	{
		onBackPressed();
		return true;
	}
	
	/**
	 * Asks the user to confirm the chosen alpha code. Only Yes sends the response; No just closes
	 * the dialog.
	 */
	private void onConfirmMessageOptionSelected(final ConfirmMessageOptionEntry entry)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_answer));
		builder.setMessage(String.format(getString(R.string.confirm_answer_question), entry.getAlphaCode()));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				sendConfirmMessageResponse(entry);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.show();		
	}

    /**
     * Shows the progress bar and sends the recipient id followed by the option id as strings, in
     * that order. The reply is handled by processServerResponse.
     */
    private void sendConfirmMessageResponse(ConfirmMessageOptionEntry entry)
    {
        Log.d(LOG_TAG, "Sending confirm message option: " + entry.getId() + " Raw Option: " + entry.getAlphaCode() + " Recipient: " + mRecipientId);

        // Show the Progress Bar
        findViewById(R.id.uiProgressBar).setVisibility(View.VISIBLE);

        NetworkMessage message = new NetworkMessage();
        message.setFlags(524288);
        message.setType((byte)17);
        message.writeString(mRecipientId.toString());
        message.writeString(entry.getId().toString());

        new SendNetworkMessageTask().execute(message);
    }

    /**
     * Requests the message content for this recipient; the reply fills the screen in
     * processConfirmMessageData.
     */
    private void sendConfirmMessageDataRequest()
    {
        // Show the Progress Bar
        findViewById(R.id.uiProgressBar).setVisibility(View.VISIBLE);

        NetworkMessage message = new NetworkMessage();
        message.setFlags(524288);
        message.setType((byte)15);
        message.writeString(mRecipientId.toString());

        new SendNetworkMessageTask().execute(message);
    }

    /**
     * Returns early on a null payload without touching the UI. Otherwise each message is handled
     * by its type, and other types are ignored.
     */
    private void processServerResponse( NetworkPayload payload )
    {
        if( payload == null )
        {
            return;
        }

        Log.d(LOG_TAG, "Received network payload from server in response to confirm message response");

        ArrayList<NetworkMessage> messages = payload.getMessages();

        for( int msgIndex = 0; msgIndex < messages.size(); msgIndex++ )
        {
            NetworkMessage message = messages.get(msgIndex);

            // 19: confirm message response result, 18: confirm message data
            if( message.getType() == ServerMessageTypes.ConfirmMessageResponseResult )
            {
                processConfirmMessageResponseResult(message);
            }
            else if( message.getType() == ServerMessageTypes.ConfirmMessageData )
            {
                processConfirmMessageData(message);
            }
        }
    }

    /**
     * Reads the success flag, and an error string only on failure. Either outcome shows a toast,
     * opens MainActivity and finishes this screen.
     */
    private void processConfirmMessageResponseResult( NetworkMessage message )
    {
        Boolean success = message.readBool();

        if( !success )
        {
            String errorMessage = message.readString();

            Log.d(LOG_TAG, "Failed to submit option for recipient: " + mRecipientId + " Message: " + errorMessage);

            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Log.d(LOG_TAG, "Successfully submitted option for recipient: " + mRecipientId);

            Toast.makeText(this, R.string.response_submitted_success, Toast.LENGTH_SHORT).show();
        }

        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);

        finish();
    }

    /**
     * Reads must follow the server's field order: the success flag, then the recipient id, title,
     * text, created date, expiry date and option count, and then id, alpha code and text for each
     * option.
     */
    private void processConfirmMessageData( NetworkMessage message )
    {
        ArrayList<ConfirmMessageEntry> messages = new ArrayList<>();

        Boolean success = message.readBool();

        // On failure it shows a toast, starts HomeActivity and returns before the progress bar is
        // hidden; this activity is not finished.
        if( !success )
        {
            String errorMessage = message.readString();

            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
            return;
        }
        else
        {
            // Recipient id, validated as a UUID
            UUID.fromString(message.readString());
            String title = message.readString();
            String text = message.readString();
            Date createdDate = message.readDate();
            // The expiry date is read so the stream reaches the option count, even though it is
            // not displayed.
            Date expiresDate = message.readDate();
            Byte optionCount = message.readByte();

            ((TextView)findViewById(R.id.uiTitle)).setText(getString(R.string.message_from, title));
            CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(createdDate.getTime(),
                                                                                            System.currentTimeMillis(),
                                                                                            DateUtils.SECOND_IN_MILLIS,
                                                                                            DateUtils.FORMAT_ABBREV_ALL);
            ((TextView)findViewById(R.id.uiCreatedOn)).setText(getString(R.string.received, relativeTimeSpanString));
            ((TextView)findViewById(R.id.uiMessage)).setText(text);

            // The instruction text is set only when there is at least one option to pick.
            if( optionCount > 0 )
            {
                ((TextView)findViewById(R.id.uiInstruction)).setText(getString(R.string.message_instruction));
            }

            ArrayList<ConfirmMessageOptionEntry> options = new ArrayList<>();

            for( int idx = 0; idx < optionCount; ++idx )
            {
                ConfirmMessageOptionEntry e = new ConfirmMessageOptionEntry();
                e.setId(UUID.fromString(message.readString()));
                e.setAlphaCode(message.readString());
                e.setText(message.readString());

                options.add(e);
            }

            ThemedListView optionsList = (ThemedListView) findViewById(R.id.uiOptionsList);
            // The array is sized to the count so toArray fills it in place; for example, 3 options
            // give a 3-slot array.
            ConfirmMessageOptionEntry[] optionsArray = new ConfirmMessageOptionEntry[optionCount];

            ConfirmMessageOptionArrayAdapter adapter = new ConfirmMessageOptionArrayAdapter(this,  options.toArray(optionsArray));
            optionsList.setAdapter(adapter);

            // A tapped row's entry is passed to onConfirmMessageOptionSelected, which asks for
            // confirmation before sending.
            optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    ConfirmMessageOptionEntry o = (ConfirmMessageOptionEntry)parent.getItemAtPosition(position);

                    onConfirmMessageOptionSelected(o);
                }
            });
        }

        // Hide the Progress Bar
        findViewById(R.id.uiProgressBar).setVisibility(View.GONE);
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mNetworkConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to NetworkService, cast the IBinder and get the NetworkService instance
            NetworkService.NetworkBinder binder = (NetworkService.NetworkBinder) service;
            mNetworkService = binder.getService();
            mNetworkBound = true;

            // The data request is sent only here, so the screen stays empty behind the progress
            // bar until the binding completes.
            sendConfirmMessageDataRequest();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; mNetworkService keeps its last reference.
            mNetworkBound = false;
        }
    };

    /**
     * Runs the blocking service send off the main thread and delivers the payload back on the main
     * thread, where processServerResponse updates the UI.
     */
    private class SendNetworkMessageTask extends AsyncTask<NetworkMessage, Integer, NetworkPayload>
    {
        protected NetworkPayload doInBackground(NetworkMessage... messages)
        {
            // Call the service to send the network messages
            ArrayList<NetworkMessage> messageList = new ArrayList<>();
            Collections.addAll(messageList, messages);

            return mNetworkService.sendNetworkMessagesImmediate(messageList);
        }

        protected void onPostExecute(NetworkPayload result)
        {
            processServerResponse(result);
        }
    }
}
