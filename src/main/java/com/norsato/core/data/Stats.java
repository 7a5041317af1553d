/*
 * Keeps the last message and payload ids and the times of the last position, telemetry, sends and
 * geofence refresh. A new instance starts with both ids at zero and every time at the epoch, not
 * null.
 */
package com.norsato.core.data;

import java.util.Date;

public class Stats
{
	/**
	 * These fields match the columns of the Stats table created in NorsatoDbHelper.
	 */
	private int mLastMessageId;
	private int mLastPayloadId;
	private Date mLastPositionTime;
	private Date mLastTelemetryTime;
	private Date mLastTelemetrySendTime;
	private Date mLastMessageSendTime;
	private Date mLastGeofenceRefreshTime;
	
	/**
	 * Epoch dates let callers compare or subtract times without a null check. An elapsed-time
	 * calculation against a time that was never set yields the full span since 1970, which exceeds
	 * any interval.
	 */
	public Stats()
	{
		mLastMessageId = 0;
		mLastPayloadId = 0;
		mLastPositionTime = new Date(0);
		mLastTelemetryTime = new Date(0);
		mLastTelemetrySendTime = new Date(0);
		mLastMessageSendTime = new Date(0);
		mLastGeofenceRefreshTime = new Date(0);
	}
	
	public void setLastMessageId(int messageId) { mLastMessageId = messageId; }
	public int getLastMessageId() { return mLastMessageId; }

	public void setLastPayloadId(int payloadId) { mLastPayloadId = payloadId; }
	public int getLastPayloadId() { return mLastPayloadId; }
	
	/**
	 * Each setter stores the reference it is given. Passing null replaces the epoch default, so
	 * any code that reads the value back must handle null.
	 */
	public void setLastPositionTime(Date value) { mLastPositionTime = value; }
	public Date getLastPositionTime() { return mLastPositionTime; }
	
	public void setLastTelemetryTime(Date value) { mLastTelemetryTime = value; }
	public Date getLastTelemetryTime() { return mLastTelemetryTime; }
	
	public void setLastGeofenceRefreshTime(Date value) { mLastGeofenceRefreshTime = value; }
	public Date getLastGeofenceRefreshTime() { return mLastGeofenceRefreshTime; }
	
	public void setLastTelemetrySendTime(Date value) { mLastTelemetrySendTime = value; }
	public Date getLastTelemetrySendTime() { return mLastTelemetrySendTime; }
	
	public void setLastMessageSendTime(Date value) { mLastMessageSendTime = value; }
	public Date getLastMessageSendTime() { return mLastMessageSendTime; }
}
