/*
 * Carries the outcome of a check-in: a success flag, a reason string and a receipt string, each
 * set and read through plain accessors.
 */
package com.norsato.core.checkin;

public class PerformCheckInResult
{
	private boolean mSuccess;
	private String mReason;
	private String mReceipt;
	
	public boolean getSuccess() { return mSuccess; }
	public void setSuccess(boolean value) { mSuccess = value; }
	
	public String getReason() { return mReason; }
	public void setReason(String value) { mReason = value; }
	
	public String getReceipt() { return mReceipt; }
	public void setReceipt(String value) { mReceipt = value; }
}
