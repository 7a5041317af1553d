package com.norsato.core.checkin;

/**
 * Contains possible values for different check-in options.
 */
public final class CheckinOptions
{
    //region Enum

    public static final int CHECKIN_OPTIONS_NONE = 0;
    /**
     * Each option is a distinct bit, and options are combined with |, for example 1 | 2 | 8 = 11.
     */
    public static final int CHECKIN_OPTIONS_REQUEST_LOCATION = 1;
    public static final int CHECKIN_OPTIONS_REQUIRE_LOCATION = 2;
    public static final int CHECKIN_OPTIONS_ALLOW_USER_DATA = 4;
    public static final int CHECKIN_OPTIONS_ALLOW_USER_TIMER = 8;

    //endregion
}
