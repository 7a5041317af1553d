/*
 * Handles queued intents on a worker thread and acts only on received network messages. A geofence
 * definitions message is parsed into GeofenceDefinition objects, committed through DataModule, and
 * then GeofenceService is started with a refresh action. Parsing reads a short fence count; then,
 * for each fence, it reads an id, a type, a name, a radius for point-radius fences only, an int
 * point count and the points. Fields are read one after another with no offsets, so this read
 * order defines the layout the message must have.
 */
package com.norsato.core.position;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.norsato.core.ConfigureLogging;
import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.data.DataModule;
import com.norsato.core.geofence.GeofenceService;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.ServerMessageTypes;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RegionService extends WakefulIntentService {
    private final Logger Log = Logger.getLogger(RegionService.class);

    private DataModule mDataModule;

    public RegionService() {
        super("Region");
    }

    @Override
    public void onCreate() {
        ConfigureLogging.configure();
        super.onCreate();
    }

    // Called on a separate thread. Each requested intent will be called here in order.
    @Override
    protected void onHandleWakefulIntent(Intent intent) {

        if (IntentActions.ACTION_NET_MSG_RECEIVED.equals(intent.getAction())) {

            // Built lazily on the first network message, then reused for later intents that this
            // service instance handles.
            if (mDataModule == null) {
                mDataModule = new DataModule(this);
            }

            NetworkMessage msg = intent.getParcelableExtra(IntentExtraKeys.EXTRA_NETWORK_MESSAGE);
            onIncomingNetworkMessage(msg);

        }
    }

    private void onIncomingNetworkMessage(NetworkMessage msg) {

        // Any message type other than geofence definitions falls to default and is ignored.
        switch (msg.getType()) {
            // Geofence definitions pushed by the server
            case ServerMessageTypes.GeofenceDefinitions: {
                ArrayList<GeofenceDefinition> fences = readGeofenceDefinitions(msg);
                // The commit happens before the refresh intent is started, so the refresh is only
                // requested after the new definitions are stored.
                mDataModule.commitGeofenceDefinitions(fences);

                Intent geofenceRefreshIntent = new Intent(this, GeofenceService.class);
                geofenceRefreshIntent.setAction(IntentActions.ACTION_GEOFENCES_REFRESH);
                WakefulIntentService.startServiceWakeful(this, geofenceRefreshIntent);

                break;
            }

            default: {
                break;
            }
        }
    }

    @NonNull
    private ArrayList<GeofenceDefinition> readGeofenceDefinitions(NetworkMessage msg) {
        // The count is a signed short; zero or a negative value runs no iterations and returns an
        // empty list.
        short fenceCount = msg.readShort();
        ArrayList<GeofenceDefinition> fences = new ArrayList<>();
        for (int i = 0; i < fenceCount; i++) {
            fences.add(readGeofence(msg));
        }
        return fences;
    }

    @NonNull
    private GeofenceDefinition readGeofence(NetworkMessage msg) {
        String id   = msg.readString();
        byte type   = msg.readByte();
        String name = msg.readString();
        GeofenceDefinition fence = new GeofenceDefinition(id, type, name);

        // Only point-radius fences carry a radius double. Other types go straight to the point
        // count, so their radius stays 0.
        if (type == GeofenceType.POINT_RADIUS) {
            fence.setRadius(msg.readDouble());
        }

        // Example: a point-radius fence with one point is read as string, byte 1, string, double,
        // int 1, and then that point's int, double and double.
        int pointCount = msg.readInt();
        for (int i = 0; i<pointCount; i++) {
            fence.addPoint(readPoint(msg));
        }
        return fence;
    }

    @NonNull
    private GeofencePoint readPoint(NetworkMessage msg) {
        int ordinal         = msg.readInt();
        double latitude     = msg.readDouble();
        double longitude    = msg.readDouble();
        return new GeofencePoint(ordinal, latitude, longitude);
    }
}
