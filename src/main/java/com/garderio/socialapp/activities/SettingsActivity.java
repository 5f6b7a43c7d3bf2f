/*
 * Hosts a framework PreferenceFragment below a support toolbar. The fragment inflates its
 * preferences from XML, and the preference widgets store each change themselves, so this class
 * writes no values.
 */
package com.garderio.socialapp.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garderio.socialapp.app.R;

/**
 * Settings screen: edits, in the default SharedPreferences, every key that UserPreference reads
 * (res/xml/preferences.xml).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After a rotation, the fragment manager
        // restores the existing fragment, and replacing it again would throw that one away and
        // build a new one.
        if (savedInstanceState == null) {
            // getFragmentManager is used rather than the support one because PreferenceFragment is
            // a framework fragment.
            getFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen rather than navigating to a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
