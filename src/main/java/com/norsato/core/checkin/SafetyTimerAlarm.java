/*
 * Models one scheduled alarm for a check-in definition, with an id, an alarm type and a scheduled
 * date that mirror the SafetyTimerAlarm table's columns; isOld compares that date with the current
 * clock.
 */
package com.norsato.core.checkin;

import java.util.Date;

public class SafetyTimerAlarm
{
	/**
	 * Milliseconds in 24 hours: 24 × 60 × 60 × 1000.
	 */
	private static final long msInOneDay = 86400000;
	
	private int mId;
	private String mCheckInDefinitionId;
	private SafetyAlarmType mAlarmType;
	private Date mScheduledDate;
	
	public SafetyTimerAlarm(){
		
	}
	
	public SafetyTimerAlarm(String definitionId, SafetyAlarmType alarmType, Date scheduledDate) {
		setCheckInDefinitionId(definitionId);
		setAlarmType(alarmType);
		setScheduledDate(scheduledDate);
	}
	
	public int getId() { return mId; }
	public void setId(int id) { mId = id; }
	
	public String getCheckInDefinitionId() { return mCheckInDefinitionId; }
	public void setCheckInDefinitionId(String definitionId) { mCheckInDefinitionId = definitionId; }
	
	public void setAlarmType(SafetyAlarmType alarmType) { mAlarmType = alarmType; }
	public SafetyAlarmType getAlarmType() { return mAlarmType; }
	
	public Date getScheduledDate() { return mScheduledDate; }
	public void setScheduledDate(Date date) { mScheduledDate = date; }
	
	/**
	 * True only when the scheduled date is at least one whole day after now. At 36 hours ahead,
	 * 129600000 / 86400000 = 1, so true; at 23 hours ahead the division truncates to 0, so false.
	 * Past dates give zero or less, so false. A null scheduled date throws NullPointerException.
	 */
	public boolean isOld() {
		Date t = new Date();
		long diff = getScheduledDate().getTime() - t.getTime();
		long diffDays = diff / msInOneDay;
		if(diffDays >= 1) {
			return true;
		}
		
		return false;
	}
}
