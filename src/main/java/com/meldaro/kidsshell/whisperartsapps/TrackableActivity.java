package com.meldaro.kidsshell.whisperartsapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.utilities.LocaleUtils;

/**
 * Base of the app's own screens: shows them in the chosen language and reports their starts and
 * stops to analytics.
 */
public class TrackableActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.setLocale(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.onActivityStop(this);
    }
}
