/*
 * Tints the image with a MULTIPLY color filter, using the theme's secondary color when the color
 * type is Secondary and the primary color otherwise. The color type is read once at construction
 * from index 0 of the styled attributes and defaults to Primary's code 0.
 */
package com.norsato.TrackingAgent.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.norsato.TrackingAgent.R;
import com.norsato.core.activation.Theme;

public class ThemedImageView extends android.support.v7.widget.AppCompatImageView implements IThemeableWidget {
    private ThemeColorType mColorType;

    public ThemedImageView(Context context) {
        // This constructor reads no attributes, so mColorType stays null and applyTheme uses the
        // primary color.
        super(context, null);
    }

    public ThemedImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ThemedTextView, 0, 0);

        // A code that matches no constant makes fromInt return null, and applyTheme treats that as
        // primary too.
        mColorType = ThemeColorType.fromInt(a.getInt(0, ThemeColorType.Primary.getIntValue()));
        a.recycle();
    }


    public ThemedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ThemedTextView, 0, 0);

        mColorType = ThemeColorType.fromInt(a.getInt(0, ThemeColorType.Primary.getIntValue()));
        a.recycle();
    }

    @Override
    public void applyTheme(Theme theme) {
        if (mColorType == ThemeColorType.Secondary) {
            // MULTIPLY scales each pixel by the tint, so white areas take the theme color exactly
            // and black areas stay black.
            setColorFilter(Color.parseColor(theme.getSecondaryColor()), PorterDuff.Mode.MULTIPLY);
        } else {
            setColorFilter(Color.parseColor(theme.getPrimaryColor()), PorterDuff.Mode.MULTIPLY);
        }
    }
}
