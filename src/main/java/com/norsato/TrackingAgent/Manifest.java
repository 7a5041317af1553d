package com.norsato.TrackingAgent;

/**
 * Defines symbolic constants representing resource names in the application manifest.
 */
public final class Manifest
{
	/**
	 * Constants for permissions
	 */
	public static final class permission
	{
		/**
		 * Permission to receive C2DM messages
		 */
		public static final String C2D_MESSAGE =
			"com.norsato.trackingAgent.permission.C2D_MESSAGE";
	}
}
