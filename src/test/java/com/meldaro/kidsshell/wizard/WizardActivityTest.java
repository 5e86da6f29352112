/*
 * Drives the first start: a Launcher with no finished flag must start the wizard, whose seven
 * pages are stepped through with each page's button. On a small landscape screen every page needs
 * a unique title, laid-out text, a picture and a button that can be scrolled into view. The
 * finished flag must stay false until the last button, after which the wizard finishes and a new
 * Launcher starts nothing.
 */
package com.meldaro.kidsshell.wizard;

import android.content.*;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;
import com.meldaro.kidsshell.R;
import java.time.Duration;
import java.util.*;
import mobi.zalrefen.android.stock.launcher.Launcher;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import static com.meldaro.kidsshell.utilities.Constants.Settings.KEY_WIZARD_FINISHED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void firstStartShowsSevenPagesLastOneFinishesForGood() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.wizard_pager);
        WizardAdapter adapter = (WizardAdapter) pager.getAdapter();
        assertEquals(7, adapter.getCount());
        Set<CharSequence> titles = new HashSet<CharSequence>();
        for (int i = 0; i < 7; i++) {
            // The pager must advance one page per click, and the flag must still be unset before
            // each click.
            assertEquals(i, pager.getCurrentItem());
            assertFalse(prefs.getBoolean(KEY_WIZARD_FINISHED, false));
            View page = adapter.getItem(i).getView();
            assertTrue(titles.add(((TextView) page.findViewById(R.id.wizard_title)).getText()));
            TextView text = (TextView) page.findViewById(R.id.wizard_text);
            assertTrue(text.length() > 0);
            // A height above zero shows the text was laid out, not only set.
            assertTrue(text.getHeight() > 0);
            assertNotNull(((ImageView) page.findViewById(R.id.wizard_picture)).getDrawable());
            TextView next = (TextView) page.findViewById(R.id.wizard_button);
            assertEquals(wizard.getString(i == 6 ? R.string.wizard_finish : R.string.wizard_next), next.getText());
            // Asks the page to scroll the button into view; the button's bottom must then lie
            // within the visible part of the page.
            next.requestRectangleOnScreen(new Rect(0, 0, next.getWidth(), next.getHeight()), true);
            assertTrue(next.getBottom() <= page.getScrollY() + page.getHeight());
            next.performClick();
            // Virtual time runs for a second, so any page change scheduled by the click can finish
            // before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(prefs.getBoolean(KEY_WIZARD_FINISHED, false));
        assertTrue(wizard.isFinishing());
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
