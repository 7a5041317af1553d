package com.norsato.core.activation;

/**
 * DeviceProfileFlags enables bitwise flags that are peculiar to the Norsato device profile used.
 * When administrators define a profile, they set flags that specify which specific capabilities are
 * enabled for the profile
 */
public final class DeviceProfileFlags {

    /**
     * Each flag is a single bit of the int stored in DeviceProfile. Combine flags with | and test
     * with &. For example, ALLOW_GPS_FIXES | ALLOW_PANIC is 1 + 16 = 17, and (17 & ALLOW_PANIC) !=
     * 0 holds. Bits 0 to 16 are in use, the highest being 1 << 16 = 65536, so a new flag takes the
     * next free bit.
     */
    public final static int     NONE                        = 0;            //No flags are set
    public final static int     ALLOW_GPS_FIXES             = 1 << 0;       //GPS fixes are enabled
    public final static int     ALLOW_GEOLOCATION_FIXES     = 1 << 1;       //Geolocations or network fixes are enabled
    public final static int     ENABLE_SMS_LOGGING          = 1 << 2;       //SMS traffic logging is enabled
    public final static int     ENABLE_CALL_LOGGING         = 1 << 3;       //Call logging is enabled
    public final static int     ALLOW_PANIC                 = 1 << 4;       //The user is allowed to use the panic button
    public final static int     ALLOW_QUERY_CURRENT_LOCATION = 1 << 5;      //The user is allowed to request the current location for the device
    public final static int     ALLOW_LOCATION_REPORT       = 1 << 6;       //Location report scheduling is allowed
    public final static int     ALLOW_LOCATE_NOW            = 1 << 7;       //The user is allowed to request for an immediate location fix to be returned from the device
    public final static int     ENABLE_TELEMETRY            = 1 << 8;       //Telemetry is enabled
    public final static int     ALWAYS_PANIC_USING_SMS      = 1 << 9;       //Panic requests should always use SMS
    public final static int     ALLOW_GEOFENCES             = 1 << 10;      //Indicates that the user can set geofences
    public final static int     ALLOW_ASSISTANCE_DIALLER    = 1 << 11;      //The assistance dialler is enabled
    public final static int     ALLOW_HOME_SCREEN_PANIC     = 1 << 12;      //The home screen panic button is allowed
    public final static int     ALLOW_PRIVACY_MODE          = 1 << 13;      //The user has access to a privacy mode
    public final static int     ALLOW_VIDEO_BROADCASTING    = 1 << 14;      //Video broadcasting is allowed
    public final static int     ALLOW_CONFIRM_MESSAGING     = 1 << 15;      //Confirm messaging is allowed
    public final static int     ENABLE_PAYPAL_HOME_SCREEN   = 1 << 16;      //Enable paypal button on the home screen page
}
