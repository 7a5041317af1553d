/*
 * Gives each alarm kind a fixed integer id and maps ids back to constants; GetValue checks the
 * constants in declaration order and returns None for any id it does not match.
 */
package com.norsato.core.checkin;

public enum SafetyAlarmType
{
	None(0),
	Warning(1),
	Expiry(2);

	private int mValue;
	private SafetyAlarmType(int value) {
		mValue = value;
	}
	
	public int GetID() { return mValue; }
	
	public boolean IsEmpty() { return this.equals(SafetyAlarmType.None); }
	
	public boolean Compare(int value) { return mValue == value; }
	
	public static SafetyAlarmType GetValue(int value) {
		SafetyAlarmType[] values = values();
		for(int i = 0; i < values.length; i++) {
			if(values[i].Compare(value)) return values[i];
		}
		return None;
	}
}
