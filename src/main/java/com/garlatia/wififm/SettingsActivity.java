package com.garlatia.wififm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default SharedPreferences that HttpdService reads when it starts.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
