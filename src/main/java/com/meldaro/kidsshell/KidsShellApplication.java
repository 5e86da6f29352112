package com.meldaro.kidsshell;

import android.app.Application;
import android.content.pm.PackageManager;

import com.meldaro.kidsshell.utilities.Config;

/**
 * Sets Config.BuildHolder.BUILD from the manifest's meta-data (chosen at build time) before any
 * activity or service reads Constants.
 */
public class KidsShellApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String build = null;
        try {
            build = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.meldaro.kidsshell.BUILD");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Config.BuildHolder.BUILD = build == null ? Config.Build.KIDS_SHELL : Config.Build.valueOf(build);
    }
}
