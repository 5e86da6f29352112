/*
 * Sets the language of one activity's resources from the stored setting; only that activity's
 * Resources change, and strings loaded before the call keep the old language.
 */
package com.meldaro.kidsshell.utilities;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.meldaro.kidsshell.R;

import java.util.Locale;

public class LocaleUtils {

    /**
     * Applies the language stored under key_lang to the activity's resources; "default" (or
     * nothing stored) means the system's language.
     */
    public static void setLocale(Activity activity) {
        String lang = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.key_lang), Constants.DEFAULT_LOCALE);
        // A stored value is used as a language code, e.g. "de"; for the default the system
        // configuration's locale is taken, which undoes an earlier override.
        Locale locale = Constants.DEFAULT_LOCALE.equals(lang)
                ? Resources.getSystem().getConfiguration().locale
                : new Locale(lang);
        Resources resources = activity.getResources();
        // Copies the current configuration so that only the locale differs in what
        // updateConfiguration applies.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
