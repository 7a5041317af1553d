/*
 * Loads the current Theme from a new DataModule and pushes it through the window's view tree to
 * every IThemeableWidget. On Lollipop and later it also colors the status bar, navigation bar and
 * action bar. The theme is reloaded in onCreate, on every onResume, and on each
 * ACTION_THEME_UPDATE broadcast that arrives while the activity is resumed. The last loaded theme
 * is kept in mTheme, where getCurrentTheme and reapplyTheme read it.
 */
package com.norsato.TrackingAgent;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.norsato.TrackingAgent.controls.IThemeableWidget;
import com.norsato.core.IntentActions;
import com.norsato.core.activation.Theme;
import com.norsato.core.data.DataModule;

public class NorsatoActivity extends Activity {

    private Theme mTheme;
    private BroadcastReceiver mThemeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onThemeUpdate();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onThemeUpdate();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION_THEME_UPDATE);

        // Paired with the unregister in onPause, so the receiver only listens while the activity
        // is resumed; the two calls must stay balanced or unregisterReceiver throws.
        registerReceiver(mThemeUpdateReceiver, filter);

        super.onResume();
        // Picks up theme changes that were broadcast while the activity was paused and not
        // listening.
        onThemeUpdate();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mThemeUpdateReceiver);

        super.onPause();
    }

    protected Theme getCurrentTheme()
    {
        return mTheme;
    }

    protected void onThemeUpdate() {
        DataModule dataModule = new DataModule(this);

        Theme theme = dataModule.getTheme();
        mTheme = theme;

        // getRootView climbs past the content frame to the window's top view, so themed widgets
        // outside the content area are reached too.
        View contentRootView = findViewById(android.R.id.content).getRootView();

        ConfigureThemeForView(contentRootView, theme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // parseColor throws IllegalArgumentException when the stored color string cannot be
            // parsed.
            int primaryColor = Color.parseColor(theme.getPrimaryColor());
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            Color.colorToHSV(primaryColor, hsv);
            // Lowers only the brightness by 0.85 and keeps hue and saturation: #3366CC has value
            // 0.8, which becomes 0.68, a darker blue for the status bar.
            hsv[2] = (float) (hsv[2] * 0.85);

            int statusColor = Color.HSVToColor(hsv);

            window.setStatusBarColor(statusColor);
            window.setNavigationBarColor(primaryColor);

            ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    /*
        Re-apply the theme to the current view. Useful when inflating child views using
        IThemableWidget.
    */
    public void reapplyTheme()
    {
        // mTheme stays null until onThemeUpdate has run, so earlier calls do nothing.
        if(mTheme == null) return;

        View contentRootView = findViewById(android.R.id.content).getRootView();
        ConfigureThemeForView(contentRootView, mTheme);
    }

    /**
     * Depth-first: a view that is both a widget and a ViewGroup gets applyTheme before its
     * children are visited.
     */
    private static void ConfigureThemeForView(View view, Theme theme)
    {
        if(theme == null)
            return;

        if(view == null)
            return;

        if(view instanceof IThemeableWidget)
        {
            IThemeableWidget themableWidget = (IThemeableWidget) view;
            themableWidget.applyTheme(theme);
        }

        if(view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            for(int i = 0; i < viewGroup.getChildCount(); i++)
            {
                View childView = viewGroup.getChildAt(i);
                ConfigureThemeForView(childView, theme);
            }
        }
    }
}
