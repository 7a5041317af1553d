/*
 * Mutable holder for one position fix: its type, time, coordinates, accuracy and a validity flag,
 * each set through a plain setter.
 */
package com.norsato.core.position;

import java.util.Date;

public final class LastLocation {

    private int mFixType;
    private Date mFixTime;
    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;
    /**
     * Starts false, so a new instance reports invalid until setIsValid(true) is called; the other
     * fields keep the Java defaults of 0 and null until they are set.
     */
    private boolean mIsValid = false;

    public int getFixType() {
        return mFixType;
    }

    public void setFixType(int p) {
        mFixType = p;
    }

    public Date getFixTime() {
        return mFixTime;
    }

    public void setFixTime(Date p) {
        mFixTime = p;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double p) {
        mLatitude = p;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double p) {
        mLongitude = p;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public void setIsValid(boolean p) {
        mIsValid = p;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float p) {
        mAccuracy = p;
    }

}
