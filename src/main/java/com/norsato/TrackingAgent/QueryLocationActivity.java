/*
 * Shows on a map the location returned by a server query, along with its time, coordinates, fix
 * type and name. `onResume` registers for network-message broadcasts and asks for the map
 * asynchronously. `onMapReady` stores the map and only then queues the query with
 * `NetworkService`, so a reply always finds a map to draw on. The receiver passes
 * `LocationQueryResult` messages to `processLocationResult`, which reads the payload and updates
 * the marker, camera and text fields. The receiver is active only between `onResume` and
 * `onPause`.
 */
package com.norsato.TrackingAgent;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkService;
import com.norsato.core.net.ServerMessageTypes;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QueryLocationActivity extends NorsatoActivity implements OnMapReadyCallback {

    /**
     * Null until `onMapReady`; results that arrive before then are dropped.
     */
    private GoogleMap _map;

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            if (IntentActions.ACTION_NET_MSG_RECEIVED.equals(intent.getAction())) {

                NetworkMessage message = intent.getParcelableExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE);

                // Other message types carried by the same broadcast action are ignored.
                if (message.getType() == ServerMessageTypes.LocationQueryResult) {

                    processLocationResult(message);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable the "Up" button for this activity:
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_current_location);
    }

    @Override
    protected void onResume() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentActions.ACTION_NET_MSG_RECEIVED);

        registerReceiver(mNetworkReceiver, intentFilter);

        // The map is requested only while none is held, so a resume after the map is ready does
        // not send a second query.
        if (_map == null) {
            MapFragment fragment = (MapFragment)getFragmentManager().findFragmentById(R.id.uiMap);
            fragment.getMapAsync(this);
        }


        super.onResume();
    }

    @Override
    protected void onPause() {

        // Balances the registration in `onResume`, so no results are handled while paused.
        unregisterReceiver(mNetworkReceiver);

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the Up button, acts as Back.
        onBackPressed();
        return true;
    }


    /**
     * Makes two service calls: the first queues the message, and the second, separate intent asks
     * the service to send what is queued.
     */
    private void sendLocationRequest() {

        NetworkMessage message = new NetworkMessage();

        message.setFlags(0x80000);
        message.setType((byte)12);

        Intent intent = new Intent(this, NetworkService.class);
        intent.setAction(IntentActions.ACTION_QUEUE_NET_MESSAGE);
        intent.putExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE, message);

        WakefulIntentService.startServiceWakeful(this, intent);

        // Fire up a send messages intent:
        intent = new Intent(this, NetworkService.class);
        intent.setAction(IntentActions.ACTION_SEND_MESSAGES);

        WakefulIntentService.startServiceWakeful(this, intent);

    }

    private void processLocationResult(NetworkMessage message) {

        if (_map == null) {

            return;
        }

        // The first field tells whether a location follows. When it is false, nothing is read or
        // shown.
        if (!message.readBool()) {
            return;
        }

        // Fields are read in a fixed order: date, latitude, longitude, fix type, name. This order
        // must match how the message was written.
        Date timestamp = message.readDate();
        double latitude = message.readDouble();
        double longitude = message.readDouble();
        int fixType = message.readInt();
        String locationName = message.readString();

        // With this pattern, a fix at 14:05 on 3 March shows as "14:05 3 Mar".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm d MMM");
        String time = format.format(timestamp);

        _map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
        // Zoom level 14 is applied together with the centre, so the new fix is always centred at
        // that zoom.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14.0f);
        _map.moveCamera(update);

        TextView txtFixTime = (TextView)findViewById(R.id.uiFixTime);
        TextView txtLocation = (TextView)findViewById(R.id.uiLocation);
        TextView txtFixType = (TextView)findViewById(R.id.uiFixType);
        TextView txtLocationName = (TextView)findViewById(R.id.uiLocationName);

        txtFixTime.setText(time);
        txtLocation.setText(String.format("%f,  %f", latitude, longitude));
        // The fix type is shown through `PositionUtility`, which gives the unknown string for
        // unlisted codes.
        txtFixType.setText(PositionUtility.getStringResourceForFixType(fixType));
        txtLocationName.setText(locationName);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        _map = googleMap;
        sendLocationRequest();
    }
}
