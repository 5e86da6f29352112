package com.meldaro.kidsshell.whisperartsapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.meldaro.kidsshell.utilities.LocaleUtils;

/**
 * Base of the app's own screens: shows them in the chosen language. Screens that report their
 * starts and stops call AppUtils.onActivityStart/Stop themselves.
 */
public class TrackableActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.setLocale(this);
    }
}
