/*
 * Holds the single privacy-mode flag that mirrors the PersonalSettings table's only column; the
 * flag starts false.
 */
package com.norsato.core.data;

public class PersonalSettings 
{
	private boolean mEnablePrivacyMode;
	
	public PersonalSettings() {
		mEnablePrivacyMode = false;
	}
	
	public void setEnablePrivacyMode(boolean enablePrivacy) { mEnablePrivacyMode = enablePrivacy; }
	public boolean getEnablePrivacyMode() { return mEnablePrivacyMode; }
}
