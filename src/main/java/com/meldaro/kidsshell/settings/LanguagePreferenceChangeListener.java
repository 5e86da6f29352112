/*
 * On a language change, marks the settings as changed and restarts the app through
 * AppUtils.restart, then returns true so the new value is stored.
 */
package com.meldaro.kidsshell.settings;

import android.preference.Preference;

import com.meldaro.kidsshell.utilities.AppUtils;

public class LanguagePreferenceChangeListener implements Preference.OnPreferenceChangeListener {

	private final SettingsActivity settings;

	public LanguagePreferenceChangeListener(final SettingsActivity settings) {
		this.settings = settings;
	}

	public boolean onPreferenceChange(final Preference preference, final Object languageCode) {
		settings.somethingChanged();
		AppUtils.restart(settings);
		return true;
	}

}
