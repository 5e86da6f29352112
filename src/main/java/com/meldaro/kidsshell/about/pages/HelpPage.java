/*
 * Fragment page that only inflates the static about_help layout.
 */
package com.meldaro.kidsshell.about.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldaro.kidsshell.R;

/**
 * Short help on kid mode, parent mode and settings.
 */
public class HelpPage extends AbstractAboutPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        return inflater.inflate(R.layout.about_help, container, false);
    }
}
