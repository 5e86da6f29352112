/*
 * Supplies the two pages of the about screen to a view pager; the count and titles come from the
 * array built once in the constructor, and each fragment is created on request by position.
 */
package com.meldaro.kidsshell.about;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.about.pages.AboutAppPage;
import com.meldaro.kidsshell.about.pages.HelpPage;

/**
 * Pages of the about screen; the titles are shown by the TitlePageIndicator.
 */
public class AboutAdapter extends FragmentPagerAdapter {
    private final String[] titles;

    public AboutAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The order here must match getItem, where position 0 is the app page and every other
        // position is the help page.
        titles = new String[] {
                context.getString(R.string.about_title_app),
                context.getString(R.string.about_title_help)
        };
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new AboutAppPage() : new HelpPage();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
