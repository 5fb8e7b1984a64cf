/*
 * Shows the subscription preferences screen from R.xml.preferences. Whenever the "username" or
 * "password" entry is changed, it calls AuthUtils.removeAuthXML before accepting the new value.
 */
package com.branetra.auth;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.branetra.epaper.util.AuthUtils;
import com.branetra.news.R;

public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		setTitle(R.string.preferences_abo_title);

		// The XML must declare EditTextPreference entries with keys "username" and "password". If
		// one is missing, findPreference returns null and setting the listener throws.
		EditTextPreference usernamePreference = (EditTextPreference) getPreferenceScreen().findPreference("username");
		usernamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AuthUtils.removeAuthXML(preference.getContext());
				// Returning true accepts the change, so the preference stores the new value after
				// the removal.
				return true;
			}
		});

		EditTextPreference passwordPreference = (EditTextPreference) getPreferenceScreen().findPreference("password");
		passwordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AuthUtils.removeAuthXML(preference.getContext());
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
