/*
 * Int codes matched against a geofence's type byte in RegionService.
 */
package com.norsato.core.position;

public final class GeofenceType {
    public final static int POLYGON = 0;
    public final static int POINT_RADIUS = 1;
}
