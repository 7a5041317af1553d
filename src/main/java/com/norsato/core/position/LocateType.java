/*
 * Int codes for locate modes: normal is 0, extended is 1 and fast panic is 2.
 */
package com.norsato.core.position;

public final class LocateType {
	public final static int NORMAL		= 0;
	public final static int EXTENDED	= 1;
	public final static int FAST_PANIC	= 2;
}
