package com.norsato.TrackingAgent;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkService;
import com.norsato.core.net.ServerMessageTypes;

import java.util.ArrayList;

/**
 * Displays the location history for the app. 
 * 
 */
public class LocationReportActivity extends NorsatoActivity
{

	/**
	 * The action bar's up arrow is handled in onOptionsItemSelected as a back press.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_location_report);
	}

	@Override
	protected void onResume()
	{
	    // Register a BroadcastReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION_NET_MSG_RECEIVED);
        // Registered before sendReportRequest runs, so the reply cannot arrive while nobody is
        // listening. It is unregistered in onPause.
        registerReceiver(mNetworkReceiver, filter);
	    
		super.onResume();
			
		// The report is requested again on every resume.
		sendReportRequest();
	}
	
	@Override
	protected void onPause()
	{
		unregisterReceiver(mNetworkReceiver);
	    
	    super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item, not just the up arrow, acts as back.
		onBackPressed();
		return true;
	}
	
	/**
	 * The BroadcastReceiver used to listen to Intents. 
	 */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if (IntentActions.ACTION_NET_MSG_RECEIVED.equals(intent.getAction()))
            {
                NetworkMessage msg = intent.getParcelableExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE);

                // Only type 13, the type sent by sendReportRequest, is handled. Other messages are
                // ignored.
                switch (msg.getType())
                {
                case ServerMessageTypes.LocationReportResult:
                	processLocationReportResults(msg);
                    break;
                default:
                    break;
                }
            }
        }
    };
	
	/**
	 * Process the returned location report results.
	 * @param msg The network message containing the location report results.
	 */
	private void processLocationReportResults(NetworkMessage msg)
	{
		ArrayList<LocationReportEntry> resList = new ArrayList<LocationReportEntry>();
		// Each entry must be read in this order: date, fix type, zip code, name. Dropping or
		// reordering a read shifts every later field.
		int count = msg.readInt(); // Entry count
		
		for (int i = 0; i < count; i++)
		{
			LocationReportEntry entry = new LocationReportEntry();

			// Assign the entry values.
			entry.setFixTime(msg.readDate());
			entry.setFixType(msg.readInt());
			
			// Read only to move past it.
			msg.readString(); // Skip the zip code.
			String locationName = msg.readString();
			entry.setLocationName(locationName);
			
			resList.add(entry);
		}
			
		// Bind to the array adapter. 
		ListView list = (ListView)findViewById(R.id.uiResultsList);
		// Sized to count, so toArray fills this array instead of allocating a new one.
		LocationReportEntry[] array = new LocationReportEntry[count];
		LocationReportArrayAdapter adapter = new LocationReportArrayAdapter(this, resList.toArray(array));
		list.setAdapter(adapter);
		
		// Turn the visibility of the progress bar off.
		findViewById(R.id.uiProgressBar).setVisibility(View.GONE);
	}

	/**
	 * Sends a report request.
	 */
	private void sendReportRequest()
	{
		// Turn the progress bar on.
		findViewById(R.id.uiProgressBar).setVisibility(View.VISIBLE);
		
        NetworkMessage msg = new NetworkMessage();
        msg.setFlags(524288);
        // Type 13 is the same type the receiver matches on.
        msg.setType((byte) 13);
        msg.writeInt(0);
        msg.writeInt(20);
        
        Intent rmiIntent = new Intent(this, NetworkService.class);
        // Queued first. The SENDMESSAGES request below then sends whatever is queued.
        rmiIntent.setAction(IntentActions.ACTION_QUEUE_NET_MESSAGE);
        rmiIntent.putExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE, msg);
     
        // Queue the message so that future calls to send the messages
        // will result in the queued message being sent.
        WakefulIntentService.startServiceWakeful(this, rmiIntent);

        // Send out the location history message.
        Intent sendIntent = new Intent(this, NetworkService.class);
        sendIntent.setAction(IntentActions.ACTION_SEND_MESSAGES);
        WakefulIntentService.startServiceWakeful(this, sendIntent);
	}
}
