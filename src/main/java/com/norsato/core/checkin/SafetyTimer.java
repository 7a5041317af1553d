/*
 * Pairs a check-in definition id with the date its timer expires, mirroring the two columns of the
 * SafetyTimer table created in NorsatoDbHelper.
 */
package com.norsato.core.checkin;

import java.util.Date;

public class SafetyTimer
{
	private String mCheckInDefinitionId;
	private Date mExpiryDate;
	
	public String getCheckInDefinitionId() { return mCheckInDefinitionId; }
	public void setCheckInDefinitionId(String definitionId) { mCheckInDefinitionId = definitionId; }
	
	public Date getExpiryDate() { return mExpiryDate; }
	public void setExpiryDate(Date date) { mExpiryDate = date; }
}
