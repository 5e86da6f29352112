/*
 * Shows the about screens as swipeable pages under a title indicator, with a single Back menu item
 * that closes the activity. LocaleUtils.setLocale runs before the layout is inflated, and AppUtils
 * is told of each start and stop. Key handling lets only Home, Menu and Back key-down events
 * through and consumes every other key-down event.
 */
package com.meldaro.kidsshell.about;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.viewpagerindicator.TitlePageIndicator;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.utilities.LocaleUtils;
import com.meldaro.kidsshell.whisperartsapps.TrackableActivity;

public class AboutActivity extends TrackableActivity {

    /**
     * Menu.NONE is 0, so the Back item gets id 0; onOptionsItemSelected matches on this id, and
     * other ids go to the superclass.
     */
    private static final int MENU_BACK_ITEM = Menu.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.setLocale(this);
        setContentView(R.layout.about);

        AboutAdapter mAdapter = new AboutAdapter(getSupportFragmentManager(), this);
        ViewPager mPager = (ViewPager) findViewById(R.id.about_pager);
        mPager.setAdapter(mAdapter);
        TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.about_indicator);
        // The indicator takes its page titles from the adapter through the pager, so the pager
        // needs its adapter first.
        mIndicator.setViewPager(mPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_BACK_ITEM, Menu.NONE, R.string.menu_back).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId())
        {
            case MENU_BACK_ITEM:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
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

    /**
     * Only key-down events are filtered. Returning true consumes every other key so no view
     * receives it, while key-up events always pass to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BACK:
                    return super.dispatchKeyEvent(event);
                default:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
