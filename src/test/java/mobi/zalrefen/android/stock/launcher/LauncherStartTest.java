/*
 * A single Robolectric test of a plain start with the setup wizard marked finished. It checks that
 * the KIDS_SHELL build is active, that the static Launcher.instance is the new activity, and that
 * the workspace has as many pages as DesktopUtils reports. It also checks that the workspace and
 * drawer handle are shown, the action bar title is the parent-mode menu string, the model holds
 * desktop items, and no other activity was started.
 */
package mobi.zalrefen.android.stock.launcher;

import android.preference.PreferenceManager;
import android.view.View;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.utilities.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.zalrefen.android.stock.launcher.components.views.HandleView;
import mobi.zalrefen.android.stock.launcher.components.views.Workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void startsAsHomeWithDesktopDrawerAndTitle() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Constants.Settings.KEY_WIZARD_FINISHED, true).commit();

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        assertSame(Config.Build.KIDS_SHELL, Config.BuildHolder.BUILD);
        assertSame(launcher, Launcher.instance);
        Workspace workspace = launcher.getWorkspace();
        assertEquals(DesktopUtils.getNumberOfScreens(launcher), workspace.getChildCount());
        assertTrue(workspace.isShown());
        View handle = launcher.findViewById(R.id.launcher_drawer_handle);
        assertTrue(handle instanceof HandleView);
        assertTrue(handle.isShown());
        assertEquals(launcher.getString(R.string.menu_parent_mode), launcher.getSupportActionBar().getTitle());
        // No items are stored here and the first-launch flag is left as it is, yet the model is
        // expected to hold desktop items.
        assertTrue(Launcher.getModel().getDesktopItems().size() > 0);
        // the wizard was finished before, so nothing else was started
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
