/*
 * Intercepts switching the PIN preference on, opening the set-password dialog instead, while
 * switching it off is accepted directly.
 */
package com.meldaro.kidsshell.settings;

import android.app.Activity;
import android.preference.Preference;

public class PinPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    private final Activity settings;

    public PinPreferenceChangeListener(Activity settings) {
        this.settings = settings;
    }

    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            settings.showDialog(SettingsActivity.DIALOG_SET_PASSWORD);
            // Returning false keeps the stored value unchanged. Any later change is left to the
            // password dialog's own code.
            return false;
        }

        return true;
    }
}
