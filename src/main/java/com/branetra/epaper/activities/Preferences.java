package com.branetra.epaper.activities;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.branetra.epaper.util.AuthUtils;
import com.branetra.news.R;

/**
 * Settings screen. Changing the username or password discards the stored auth XML, so it can't
 * outlast the credentials it was built from.
 */
public class Preferences extends PreferenceActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences);

        // Get a reference to the username preference & set an event listener
        EditTextPreference userNamePreference = (EditTextPreference) this.getPreferenceScreen().findPreference("username");
        userNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Remove the stored Auth XML
                AuthUtils.removeAuthXML(preference.getContext());
                // Returning true lets the new value be stored; false would reject the edit.
                return true;
            }
        });

        // Get a reference to the password preference & set an event listener
        EditTextPreference passwordPreference = (EditTextPreference) this.getPreferenceScreen().findPreference("password");
        passwordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Remove the stored Auth XML
                AuthUtils.removeAuthXML(preference.getContext());
                return true;
            }
        });
    }
}
