package com.norsato.TrackingAgent;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the connection settings from R.xml.preferences, which NetworkService reads.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
