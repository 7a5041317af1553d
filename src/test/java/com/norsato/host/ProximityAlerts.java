/*
 * Adds proximity alerts to Robolectric's location manager. Each alert is kept in an
 * insertion-ordered map keyed by its PendingIntent. On every simulated location, the new fix is
 * measured against each stored circle, and the intent fires only when the inside/outside state
 * changes. Adding the same PendingIntent again replaces its circle and resets it to outside.
 */
package com.norsato.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platform's proximity alerts, which Robolectric's location manager lacks: it holds the
 * alerts and, as the simulated device moves, sends an alert's intent when the device enters or
 * leaves its circle.
 */
@Implements(LocationManager.class)
public class ProximityAlerts extends ShadowLocationManager {
    /**
     * Each value holds latitude, longitude, radius in metres and an inside flag of 0 or 1. The
     * flag starts at 0, so a first fix inside the circle counts as entering.
     */
    private final Map<PendingIntent, double[]> alerts = new LinkedHashMap<>(); // lat, lng, radius, inside

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
        alerts.put(intent, new double[]{latitude, longitude, radius, 0});
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
        alerts.remove(intent);
    }

    public int getProximityAlertCount() {
        return alerts.size();
    }

    @Override
    public void simulateLocation(Location location) {
        // The base implementation runs first, so the manager's own location is updated before any
        // alert fires.
        super.simulateLocation(location);
        for (Map.Entry<PendingIntent, double[]> alert : alerts.entrySet()) {
            double[] circle = alert.getValue();
            float[] distance = new float[1];
            // distanceBetween writes the distance in metres between the circle's centre and the
            // new fix into distance[0].
            Location.distanceBetween(circle[0], circle[1], location.getLatitude(), location.getLongitude(), distance);
            // A fix exactly on the radius counts as inside.
            double inside = distance[0] <= circle[2] ? 1 : 0;
            // With a radius of 100: a fix 50 m away gives 1 against the stored 0, so the intent is
            // sent with entering true. A later fix 200 m away gives 0 against 1 and sends entering
            // false. A fix 150 m away after that changes nothing and sends nothing.
            if (inside != circle[3]) {
                circle[3] = inside;
                try {
                    // The fill-in intent carries only the entering extra and is sent from the
                    // application context.
                    alert.getKey().send(RuntimeEnvironment.getApplication(), 0,
                            new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside == 1));
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent fails the run instead of being skipped quietly.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
