/*
 * A `NumberPicker` that takes its range and an optional unit suffix from the layout attributes
 * `min`, `max` and `suffix`. Both attribute-taking constructors apply them. The plain-context
 * constructor leaves the `NumberPicker` defaults.
 */
package com.norsato.TrackingAgent;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RangedNumberPicker extends NumberPicker {

    public RangedNumberPicker(Context context) {
        super(context);
    }

    public RangedNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributeSet(attrs);
    }

    public RangedNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributeSet(attrs);
    }


    /**
     * Attributes are read with a null namespace, so they are the unprefixed `min`, `max` and
     * `suffix` attributes on the layout element. A missing `min` or `max` becomes 0.
     */
    private void processAttributeSet(AttributeSet attributeSet) {

        int min = attributeSet.getAttributeIntValue(null, "min", 0);
        int max = attributeSet.getAttributeIntValue(null, "max", 0);

        setMinValue(min);
        setMaxValue(max);

        int suffixKey = attributeSet.getAttributeResourceValue(null, "suffix", 0);

        // The `suffix` attribute must be a resource reference. 0 means it is absent, and then
        // values show as plain numbers.
        if (suffixKey != 0) {

            final String suffix = " " + getContext().getResources().getString(suffixKey);

            setFormatter(new Formatter() {
                public String format(int value) {

                    return String.format("%d", value) + suffix;
                }
            });

            // One label is made for each value in the range, indexed from `min`. For `min` 1,
            // `max` 3 and a suffix resource reading "min", this gives "1 min", "2 min", "3 min" at
            // indices 0 to 2. The array size requires `max` to be at least `min`.
            String[] displayValues = new String[max - min + 1];

            for (int i = min; i <= max; i++) {

                String value = String.format("%d", i) + suffix;
                displayValues[i - min] = value;
            }

            setDisplayedValues(displayValues);
        }
    }
}
