/*
 * Holds the inputs for one check-in request: whether it is a checkout, which definition it is for,
 * an optional expiry given as hours and minutes, and a message. It has no logic beyond plain
 * getters and setters.
 */
package com.norsato.core.checkin;

public class PerformCheckInArgs
{
	private boolean mCheckout;
	private String mDefinitionId;
	/**
	 * Hours and minutes are boxed Shorts, so either can stay null when no expiry is set; callers
	 * that unbox them must check for null first.
	 */
	private Short mExpiryHours;
	private Short mExpiryMinutes;
	private String mMessage;

	public boolean getCheckout() { return mCheckout; }
	public void setCheckout(boolean value) { mCheckout = value; }
	
	public void setDefinitionId(String id) { mDefinitionId = id; }
	public String getDefinitionId() { return mDefinitionId; }
	
	public Short getExpiryHours() { return mExpiryHours; }
	public void setExpiryHours(Short hours) { mExpiryHours = hours; }
	
	public Short getExpiryMinutes() { return mExpiryMinutes; }
	public void setExpiryMinutes(Short minutes) { mExpiryMinutes = minutes; }
	
	public String getMessage() { return mMessage; }
	public void setMessage(String message) { mMessage = message; }
}
