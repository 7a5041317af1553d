/*
 * Sets the text color to the theme's secondary color when the color type is Secondary and to the
 * primary color otherwise. The type is read at construction from index 0 of the styled attributes
 * and defaults to Primary's code 0.
 */
package com.norsato.TrackingAgent.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.norsato.TrackingAgent.R;
import com.norsato.core.activation.Theme;

public class ThemedTextView extends android.support.v7.widget.AppCompatTextView implements IThemeableWidget {

    private ThemeColorType mColorType;

    public ThemedTextView(Context context) {
        // This constructor reads no attributes, leaving mColorType null, which applyTheme treats
        // as primary.
        super(context);
    }

    public ThemedTextView(Context context, @Nullable AttributeSet attrs) {
        super(context,attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ThemedTextView, 0, 0);

        mColorType = ThemeColorType.fromInt(a.getInt(0, ThemeColorType.Primary.getIntValue()));
        // Recycling hands the TypedArray back for reuse, so it must come after the value has been
        // read.
        a.recycle();
    }


    public ThemedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context,attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ThemedTextView, 0, 0);

        mColorType = ThemeColorType.fromInt(a.getInt(0, ThemeColorType.Primary.getIntValue()));
        a.recycle();
    }

    @Override
    public void applyTheme(Theme theme) {
        // Background, Text and a null type all fall through to the primary branch.
        if( mColorType == ThemeColorType.Secondary )
        {
            setTextColor(Color.parseColor(theme.getSecondaryColor()));
        } else {
            setTextColor(Color.parseColor(theme.getPrimaryColor()));
        }
    }
}
