package com.norsato.core.activation;

import java.util.Calendar;
import java.util.Date;

/**
 * Contains device profile information that describes the set of capabilities allowed to the user.
 */
public final class DeviceProfile {

    // Private, backing variables
    private boolean         mIsValid             = false;
    /**
     * mIsValid starts false, and only setisValid changes it.
     */
    private Date            mAppliedOn;              //Contains the date on which the device profile has been last applied/downloaded
    private String          mName;                   //The name of the device profile
    private String          mDescription;            //Contains any additional details related to the device
    /**
     * A bit set of DeviceProfileFlags values. Test a flag with (getFlags() & flag) != 0.
     */
    private int             mFlags;                  //Contains the various feature flags an administrator has allowed a user to enjoy when using the agent
    /**
     * Hours run 0–23, as compared with Calendar.HOUR_OF_DAY. Start is inclusive and end exclusive.
     */
    private int             mDayStartHour;           //The starting hour to be used for identifying the day tracking mode
    private int             mDayEndHour;             //The ending hour to be used for identifying the day tracking mode
    private int             mDayFixInterval;         //The interval at which location fixes should be captured during day tracking mode
    private int             mNightFixInterval;       //The interval at which location fixes should be captured during night tracking mode

    /**
    * Gets a value indicating whether this device profile is valid and usable
    * @return true if profile is valid, otherwise false
    */
    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Sets a value indicating whether this device profile is valid and usable
     * @param isValid - true if profile is valid, otherwise false
     */
    public void setisValid(boolean isValid) {
        mIsValid = isValid;
    }



    //region "Getters and Setters"
    public Date getAppliedOn() {
        return mAppliedOn;
    }

    public void setAppliedOn(Date appliedOn) {
        mAppliedOn = appliedOn;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getDayStartHour() {
        return mDayStartHour;
    }

    public void setDayStartHour(int dayStartHour) {
        mDayStartHour = dayStartHour;
    }

    public int getDayEndHour() {
        return mDayEndHour;
    }

    public void setDayEndHour(int dayEndHour) {
        mDayEndHour = dayEndHour;
    }

    public int getDayFixInterval() {
        return mDayFixInterval;
    }

    public void setDayFixInterval(int dayFixInterval) {
        mDayFixInterval = dayFixInterval;
    }

    public int getNightFixInterval() {
        return mNightFixInterval;
    }

    public void setNightFixInterval(int nightFixInterval) {
        mNightFixInterval = nightFixInterval;
    }
    //endregion

    /**
     * Returns a value indicating whether night mode is active
     * @return True if night mode, otherwise false
     */
    public boolean isNightMode() {
        // Calculate the hour
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // Night mode applies outside the day hours
        if (currentHour < getDayStartHour() ||
                currentHour >= getDayEndHour()) {
            // Uses the default time zone's hour. With start 7 and end 19, 06:59 is night, 07:00 is
            // day and 19:00 is night again. If start is not below end, no hour passes both tests,
            // so every hour counts as night.
            return true;
        } else {
            return false;
        }
    }
}
