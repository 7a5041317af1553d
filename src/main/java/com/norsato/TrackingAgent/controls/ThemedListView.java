/*
 * List view that fills its background with the theme's background color. Each time a child view is
 * added, it asks its hosting NorsatoActivity to re-theme the whole window so that newly added rows
 * get theme colors.
 */
package com.norsato.TrackingAgent.controls;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.ListViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.norsato.TrackingAgent.NorsatoActivity;
import com.norsato.core.activation.Theme;

public class ThemedListView extends ListViewCompat implements IThemeableWidget {
    public ThemedListView(Context context) {
        super(context, null);
    }

    public ThemedListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }


    public ThemedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(View view)
    {
        super.onViewAdded(view);

        Context context = this.getContext();
        // Only a context that is itself a NorsatoActivity matches, so a wrapped context skips
        // re-theming. reapplyTheme also does nothing before a theme has been loaded.
        if(  context instanceof NorsatoActivity )
        {
            NorsatoActivity activity = (NorsatoActivity) context;
            activity.reapplyTheme();
        }
    }

    @Override
    public void applyTheme(Theme theme) {
        setBackgroundColor(Color.parseColor(theme.getBackgroundColor()));
    }
}
