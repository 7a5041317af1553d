package com.norsato.core.checkin;

/**
 * Contains possible values where a checkin outcome state is sent.
 */

public final class CheckOutSuccessState
{
    //region Enum

    public static final int CHECK_OUT_SUCCESSFUL = 0;
    public static final int CHECK_OUT_FAIL = 1;
    /**
     * The server refused check-out but released the timer, so its stored timer and all its alarms
     * are deleted.
     */
    public static final int CHECK_OUT_FAIL_STOP = 2;

    //endregion
}
