package com.norsato.core.checkin;

/**
 * Contains possible values for different checkin levels.
 */
public final class CheckinLevel
{
    //region Enum

    public static final int CHECKIN_LEVEL_NEUTRAL = 0;
    /**
     * parseCheckinDefinitions stores the server's int unchecked, so other values can occur.
     */
    public static final int CHECKIN_LEVEL_GREEN = 1;
    public static final int CHECKIN_LEVEL_AMBER = 2;
    public static final int CHECKIN_LEVEL_RED = 3;

    //endregion
}
