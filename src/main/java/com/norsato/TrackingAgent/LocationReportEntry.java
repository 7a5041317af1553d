package com.norsato.TrackingAgent;

import java.util.Date;

/**
 * Represents an entry in the location report.
 */
public final class LocationReportEntry
{
	/**
	 * The fix type
	 */
	private int mFixType;
	
	/**
	 * The fix time
	 */
	private Date mFixTime;
	
	/**
	 * The location name
	 */
	private String mLocationName;
	
	/**
	 * Constructor.
	 */
	public LocationReportEntry()
	{}

	/**
	 * Getter for the fix type.
	 *    
	 * @return The internal value of mFixType
	 */
	public int getFixType()
	{
		return mFixType;
	}

	/**
	 * Setter for the fix type.
	 *    
	 * @param fixType The value to set.
	 */
	public void setFixType(int fixType)
	{
		// Stored as given. Text and images for the value come from PositionUtility in the adapter.
		mFixType = fixType;
	}

	/**
	 * Getter for the fix time.
	 * @return The internal value of mFixTime.
	 */
	public Date getFixTime()
	{
		// Returns the stored Date itself, so changing it changes this entry.
		return mFixTime;
	}

	/**
	 * Setter for the fix time.
	 * @param fixTime The value to set.
	 */
	public void setFixTime(Date fixTime)
	{
		// Stores the caller's Date instance without copying it.
		mFixTime = fixTime;
	}

	/**
	 * Getter for the location name.
	 * @return The internal value of mLocationName.
	 */
	public String getLocationName()
	{
		return mLocationName;
	}

	/**
	 * Setter for the location name.
	 * @param locationName The value to set.
	 */
	public void setLocationName(String locationName)
	{
		mLocationName = locationName;
	}	
}
