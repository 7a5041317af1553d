/*
 * Compile-time values: an SKU string and three boolean feature switches, all set to false here.
 */
package com.norsato.TrackingAgent;

/**
 * This class houses various app-wide constants.
 */
public final class Constants
{
    public static final String SKU = "Norsato";

    public static final boolean SHOW_LARGE_HOME_BUTTONS = false;
    public static final boolean USE_STATIC_AVATAR = false;
    public static final boolean SHOW_CONTACT_LIST = false;
}
