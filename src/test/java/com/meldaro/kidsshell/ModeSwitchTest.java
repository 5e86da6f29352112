/*
 * Drives the Launcher between parent and kid mode through its menu, checking what each mode shows,
 * which scanner service is started or stopped, how restart requests are handled and what survives
 * a new start. Items are written to the model's database before start so the Launcher loads
 * exactly them. resetBuild puts the build back to KIDS_SHELL and clears the owned pro purchase
 * after every test so neither leaks into the next.
 */
package com.meldaro.kidsshell;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.*;

import com.meldaro.kidsshell.service.AppsScannerService;
import com.meldaro.kidsshell.billing.ProVersion;
import com.meldaro.kidsshell.utilities.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import mobi.zalrefen.android.stock.launcher.*;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;

import static com.meldaro.kidsshell.KidLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModeSwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Value for one of the position arguments in store; it grows by one per call, so stored items
     * never share it.
     */
    private int cell;

    @After
    public void resetBuild() {
        Config.BuildHolder.BUILD = Config.Build.KIDS_SHELL;
        ProVersion.reset();
    }

    private void store(ItemInfo item, long container) {
        LauncherModel.addItemToDatabase(app, item, container, 0, cell++, 0, false, false);
    }

    /**
     * The launch intent names the component pkg/pkg.Main, e.g. "a.app" gives a.app/a.app.Main.
     */
    private ItemInfoCopy app(String pkg) {
        ItemInfoCopy item = new ItemInfoCopy();
        item.itemType = ItemInfo.ITEM_TYPE_APPLICATION;
        item.title = pkg;
        item.intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, pkg + ".Main"));
        return item;
    }

    private void restartRequest() {
        // Asks, as the scanner service does, for this package to be restarted; idle lets the
        // receiver run before the test checks its effect.
        app.sendBroadcast(new Intent(AppsScannerService.BROADCAST_ACTION_ALLOWED_APPS_TO_BE_RESTARTED)
                .putExtra(AppsScannerService.BROADCAST_TAG_PACKAGE_NAME, app.getPackageName()));
        idle();
    }

    @Test
    public void kidModeFromMenuLocksDownStartsServiceAndSurvivesRestart() {
        // The whitelist holds w.app and a.app separated by '#'.
        prefs().edit().putString(key(R.string.key_whitelist_apps), "w.app#a.app").commit();
        store(app("a.app"), ItemInfo.CONTAINER_DESKTOP);
        UserFolderInfo folder = new UserFolderInfo();
        // The folder is stored before its apps so that its id is set when they use it as their
        // container.
        store(folder, ItemInfo.CONTAINER_DESKTOP);
        store(app("b.app"), folder.id);
        store(app("a.app"), folder.id);
        FilesFolderInfo files = new FilesFolderInfo();
        files.path = "/sdcard/Movies";
        store(files, ItemInfo.CONTAINER_DESKTOP);
        Launcher l = start();
        SlidingDrawer drawer = (SlidingDrawer) l.findViewById(R.id.launcher_drawer);
        drawer.open();
        // Clearing earlier broadcasts leaves only what the mode switch sends for the check below.
        shadowApp.clearBroadcastIntents();

        menu(l, 1);

        assertEquals(key(R.string.menu_kid_mode), title(l));
        assertFalse(drawer.isOpened());
        assertEquals(View.GONE, drawer.getVisibility());
        assertEquals(View.GONE, l.findViewById(R.id.parent_mode_text).getVisibility());
        Intent service = shadowApp.getNextStartedService();
        assertEquals(AppsScannerService.class.getName(), service.getComponent().getClassName());
        String[] allowed = service.getStringArrayExtra(AppsScannerService.ALLOWED_APPS_TAG);
        // The allowed list joins the whitelist with the desktop and user-folder apps, each package
        // once: a.app appears three times yet is listed once, and the files folder adds nothing;
        // sorting makes the check independent of order.
        Arrays.sort(allowed);
        assertArrayEquals(new String[]{"a.app", "b.app", "w.app"}, allowed);
        // menuHandler message 1 collapses the system dialogs
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowApp.getBroadcastIntents().get(0).getAction());
        // In kid mode a restart request starts an activity of the Launcher's own package and sets
        // the starting-app flag.
        restartRequest();
        assertEquals(l.getPackageName(), shadowOf(l).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(prefs().getBoolean(key(R.string.key_starting_app), false));
        // The remaining time from the service is shown unchanged in the time-left view, which is
        // visible in kid mode.
        app.sendBroadcast(new Intent(AppsScannerService.BROADCAST_ACTION_TIME_UPDATE)
                .putExtra(AppsScannerService.BROADCAST_TAG_TIME_UPDATE, "04:59"));
        idle();
        TextView timeLeft = (TextView) l.findViewById(R.id.launcher_time_left);
        assertEquals("04:59", timeLeft.getText().toString());
        assertTrue(timeLeft.isShown());

        // Destroying and starting again shows kid mode is kept across launches, with the drawer
        // still hidden.
        controller.pause().stop().destroy();
        l = start();
        assertEquals(key(R.string.menu_kid_mode), title(l));
        assertEquals(View.GONE, l.findViewById(R.id.launcher_drawer).getVisibility());
    }

    @Test
    public void bizProTitleIsTheTrimmedHeaderElseTheDefault() {
        // With BIZ_SHELL and pro owned, the title is the stored header trimmed; a blank header, or
        // the same header without pro, falls back to the kid-mode title.
        Config.BuildHolder.BUILD = Config.Build.BIZ_SHELL;
        ProVersion.buy();
        prefs().edit().putBoolean("kidsMode", true)
                .putString(key(R.string.key_user_mode_header), "  Office ").commit();
        assertEquals("Office", title(start()));
        prefs().edit().putString(key(R.string.key_user_mode_header), " ").commit();
        assertEquals(key(R.string.menu_kid_mode), title(start()));
        ProVersion.reset();
        prefs().edit().putString(key(R.string.key_user_mode_header), "Office").commit();
        assertEquals(key(R.string.menu_kid_mode), title(start()));
    }

    @Test
    public void solvedCalculatorBringsBackParentMode() {
        Launcher l = start();
        menu(l, 1);
        // A nonzero passed time lets the test see parent mode reset it to 0; the loop drains
        // earlier stops so the later check sees only the stop the gate causes.
        prefs().edit().putLong(AppsScannerService.STARTED_PASSED_TIME_TAG, 99).commit();
        while (shadowApp.getNextStoppedService() != null) ;

        menu(l, 2);
        AlertDialog d = dialog();
        // While the gate dialog is shown, touches to the workspace are taken away.
        assertTrue(locked(l));
        answer(d, product(d));

        assertFalse(d.isShowing());
        assertFalse(locked(l));
        assertEquals(key(R.string.menu_parent_mode), title(l));
        assertEquals(View.VISIBLE, l.findViewById(R.id.launcher_drawer).getVisibility());
        View info = l.findViewById(R.id.parent_mode_text);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The info text must end at or above the workspace's top edge.
        assertTrue(info.getBottom() <= l.getWorkspace().getTop());
        assertEquals(0, prefs().getLong(AppsScannerService.STARTED_PASSED_TIME_TAG, -1));
        assertEquals(AppsScannerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // In parent mode a restart request starts nothing.
        restartRequest();
        assertNull(shadowOf(l).getNextStartedActivity());
        // With show-info off, the next start hides the info text.
        prefs().edit().putBoolean(key(R.string.key_show_info), false).commit();
        assertEquals(View.GONE, start().findViewById(R.id.parent_mode_text).getVisibility());
    }
}
