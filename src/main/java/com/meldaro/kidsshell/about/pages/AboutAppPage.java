/*
 * Inflates the about_app layout and fills its version text with the installed package's
 * versionName, read from the package manager each time the view is created.
 */
package com.meldaro.kidsshell.about.pages;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldaro.kidsshell.R;

/**
 * The app's name, its installed version and what it does.
 */
public class AboutAppPage extends AbstractAboutPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_app, container, false);
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the package manager cannot find this app's own package, so the page still
            // builds.
            version = "?";
        }
        ((TextView) view.findViewById(R.id.about_app_version)).setText(getString(R.string.about_version, version));
        return view;
    }
}
