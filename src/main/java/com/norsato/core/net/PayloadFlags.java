package com.norsato.core.net;

/**
 * Network payload flags
 */
public final class PayloadFlags {

    public static final int None = 0;
    public static final int InPanic = 1;
    public static final int Immediate = 2;

}
