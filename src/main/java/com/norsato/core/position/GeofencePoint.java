/*
 * Pairs an ordinal sent by the server with a Maps LatLng position; the constructor that takes two
 * doubles wraps the coordinates into a new LatLng.
 */
package com.norsato.core.position;

import com.google.android.gms.maps.model.LatLng;

public class GeofencePoint {
    private int         mOrdinal;
    private LatLng mPosition;

    public GeofencePoint(int ordinal, double latitude, double longitude) {
        // LatLng clamps latitude to the range -90 to 90 and wraps longitude into the range -180 to
        // 180.
        this(ordinal, new LatLng(latitude, longitude));
    }

    public GeofencePoint(int ordinal, LatLng position) {
        mOrdinal  = ordinal;
        mPosition = position;
    }

    public int getOrdinal() {
        return mOrdinal;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
