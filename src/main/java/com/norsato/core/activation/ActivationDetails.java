/*
 * Holds one device's activation record as plain mutable fields with getters and setters and no
 * validation. ActivationService fills it field by field from a successful server activation reply,
 * then hands it to DataModule for storage.
 */
package com.norsato.core.activation;

import java.util.Date;

/**
 * Contains details about a device's activation
 */
public final class ActivationDetails {

    /**
     * Starts false, and the activation handler never sets it, so a freshly built record keeps
     * false.
     */
    private boolean             mIsValid                    = false;
    private boolean             mIsRetail                   = false;
    /**
     * The string fields start empty rather than null, while the dates, avatar and secret stay null
     * until set.
     */
    private String              mPersonName                 = "";
    private String              mPersonId                   = "";
    private int                 mAllocationId               = 0;
    /**
     * Read from the reply as a length int followed by that many bytes. The getter returns this
     * same array, so a caller's changes show up here.
     */
    private byte[]              mAvatar;
    private int                 mDeviceKey                  = 0;
    /**
     * The activation handler sets this to 0 instead of reading it from the reply.
     */
    private long                mPanicCode                  = 0;
    private String              mPersonDescription          = "";
    private String              mPersonEmailAddress         = "";
    /**
     * Set to new Date(0) when the reply carries no end date, so callers should test for the epoch
     * rather than null.
     */
    private Date                mEndDate;
    private Date                mStartDate;
    /**
     * When built by activation this is 64 bytes: the first 32 are read from the reply, and the
     * last 32 come from SecureRandom.generateSeed(32).
     */
    private byte[]              mDeviceSecret;

    // Getters and setters

    public boolean isIsValid() {
        return mIsValid;
    }

    public void setIsValid(boolean isValid) {
        mIsValid = isValid;
    }

    public boolean isRetail() {
        return mIsRetail;
    }

    public void setIsRetail(boolean isRetail) {
        mIsRetail = isRetail;
    }

    public String getPersonName() {
        return mPersonName;
    }

    public void setPersonName(String personName) {
        mPersonName = personName;
    }

    public String getPersonId() {
        return mPersonId;
    }

    public void setPersonId(String personId) {
        mPersonId = personId;
    }

    public int getAllocationId() {
        return mAllocationId;
    }

    public void setAllocationId(int allocationId) {
        mAllocationId = allocationId;
    }

    public byte[] getAvatar() {
        return mAvatar;
    }

    public void setAvatar(byte[] avatar) {
        mAvatar = avatar;
    }

    public int getDeviceKey() {
        return mDeviceKey;
    }

    public void setDeviceKey(int deviceKey) {
        mDeviceKey = deviceKey;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    public long getPanicCode() {
        return mPanicCode;
    }

    public void setPanicCode(long panicCode) {
        mPanicCode = panicCode;
    }

    public String getPersonDescription() {
        return mPersonDescription;
    }

    public void setPersonDescription(String personDescription) {
        mPersonDescription = personDescription;
    }

    public String getPersonEmailAddress() {
        return mPersonEmailAddress;
    }

    public void setPersonEmailAddress(String personEmailAddress) {
        mPersonEmailAddress = personEmailAddress;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public byte[] getDeviceSecret() {
        return mDeviceSecret;
    }

    public void setDeviceSecret(byte[] deviceSecret) {
        mDeviceSecret = deviceSecret;
    }
}
