/*
 * Holds one geofence as read from a server message: an id, a type byte, a name, an optional radius
 * and an ordered list of points that is filled after construction through addPoint.
 */
package com.norsato.core.position;

import java.util.ArrayList;

public class GeofenceDefinition {
    private String          mId;
    private byte            mType;
    private String          mName;
    /**
     * Stays 0.0 unless setRadius is called; RegionService sets it only for point-radius fences.
     */
    private double          mRadius;
    private ArrayList<GeofencePoint>    mPoints;

    public GeofenceDefinition(String id, byte type, String name) {
        mId     = id;
        mType   = type;
        mName   = name;

        mPoints = new ArrayList<>();
    }

    public String getId() {
        return mId;
    }

    public byte getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public double getRadius() {
        return mRadius;
    }

    /**
     * Returns the live list, so changes made by callers alter this fence's points.
     */
    public ArrayList<GeofencePoint> getPoints() {
        return mPoints;
    }

    public void setRadius(double r) {
        mRadius = r;
    }

    public void addPoint(GeofencePoint point) {
        mPoints.add(point);
    }

}
