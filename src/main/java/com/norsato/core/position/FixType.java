/*
 * Byte codes naming each source of a position fix; the values run 0 to 6, but UNKNOWN sits between
 * CELLTOWER and WLAN.
 */
package com.norsato.core.position;

public final class FixType {
	public final static byte GPS = 0;
	public final static byte CELLTOWER = 1;
	public final static byte UNKNOWN = 2;
	public final static byte WLAN = 3;
    public final static byte GEOLOCATION = 4;
    public final static byte NULL = 5;
    public final static byte PRIVATE = 6;
}
