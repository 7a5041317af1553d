/*
 * Color role that a themed widget reads from its layout attribute, each with a fixed int code from
 * 0 to 3. fromInt maps a code back by linear search over values(), so 1 gives Secondary and 7
 * gives null.
 */
package com.norsato.TrackingAgent.controls;

public enum ThemeColorType {
    Primary(0),
    Secondary(1),
    Background(2),
    Text(3);

    private final int mValue;

    ThemeColorType(int value) {
        mValue = value;
    }

    public int getIntValue()
    {
        return mValue;
    }

    public static ThemeColorType fromInt(int value)
    {
        ThemeColorType[] values = values();
        for(int i = 0; i < values.length; i++)
        {
            if(values[i].getIntValue() == value)
            {
                return values[i];
            }
        }

        return null;
    }
}
