package com.norsato.core.activation;

/**
 * AllowConnectionTypes that the tracking agent supports
 */
public final class AllowedConnectionTypes {

    /**
     * Values are distinct bits so they can be OR-ed. For example, MOBILE | WIFI is 3, and NONE
     * means no bit is set.
     */
    public final static int     NONE                = 0;    //No connection type available.
    public final static int     MOBILE              = 1;    //The MOBILE connection type.
    public final static int     WIFI                = 2;    //The WIFI connection type.
    public final static int     SMS                = 4;    //The Sms connection type.
}
