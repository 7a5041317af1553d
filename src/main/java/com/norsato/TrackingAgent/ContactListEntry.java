/*
 * Mutable holder for one contact's name, telephone number and email address. Each field stays null
 * until its setter runs, and the list adapter reads the fields through the getters.
 */
package com.norsato.TrackingAgent;

public final class ContactListEntry
{
    private String mName;
    private String mTelephoneNumber;
    private String mEmailAddress;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getTelephoneNumber() {
        return mTelephoneNumber;
    }

    public void setTelephoneNumber(String mTelephoneNumber) {
        this.mTelephoneNumber = mTelephoneNumber;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String mEmailAddress) {
        this.mEmailAddress = mEmailAddress;
    }
}
