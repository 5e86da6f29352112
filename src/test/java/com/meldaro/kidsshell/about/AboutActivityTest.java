/*
 * Opens the about screen from the Launcher's menu and checks its two titled pages, the version
 * line, paging through the indicator, key handling, and the two ways it closes. The intent the
 * Launcher records is fed to a separately built AboutActivity, because Robolectric records started
 * activities rather than launching them.
 */
package com.meldaro.kidsshell.about;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.*;
import android.view.*;
import android.widget.TextView;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.about.pages.AbstractAboutPage;
import com.viewpagerindicator.TitlePageIndicator;
import mobi.zalrefen.android.stock.launcher.Launcher;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import static com.meldaro.kidsshell.utilities.Constants.Settings.KEY_WIZARD_FINISHED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void launcherMenuOpensTitledPagesClosedByBackItemOrKey() {
        // With the wizard marked finished, the Launcher sets up straight into its main screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(KEY_WIZARD_FINISHED, true).commit();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // clickMenuItem returns true only when the click was handled.
        assertTrue(shadowOf(launcher).clickMenuItem(6)); // MENU_ABOUT
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent runs the about screen as the Launcher would have
        // opened it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) about.findViewById(R.id.about_pager);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(about.getString(R.string.about_title_app), adapter.getPageTitle(0));
        assertEquals(about.getString(R.string.about_title_help), adapter.getPageTitle(1));
        // Every attached fragment must be an about page.
        for (Fragment page : about.getSupportFragmentManager().getFragments()) {
            assertTrue(page instanceof AbstractAboutPage);
        }
        TextView version = (TextView) about.findViewById(R.id.about_app_version);
        // The version text is about_version formatted with "1.0".
        assertEquals(about.getString(R.string.about_version, "1.0"), version.getText().toString());
        ((TitlePageIndicator) about.findViewById(R.id.about_indicator)).setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        // key-downs other than home/menu/back are swallowed; back closes
        assertTrue(about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        // The pager stays on page 1, so the swallowed left key never reached it.
        assertEquals(1, pager.getCurrentItem());
        // Back is sent as a full down and up pair before the finish check.
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());
        // Built without an intent the screen still opens, and a menu item with id Menu.NONE is
        // handled and finishes it.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(shadowOf(about).clickMenuItem(Menu.NONE));
        assertTrue(about.isFinishing());
    }
}
