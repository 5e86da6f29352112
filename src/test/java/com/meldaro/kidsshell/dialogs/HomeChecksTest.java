/*
 * Checks what follows a request for kid mode when the Launcher is not the home app or lacks usage
 * access: a dialog appears and parent mode stays until the condition is met or the Launcher
 * finishes. kidModeWithHome makes a given package answer the home intent, then picks kid mode; the
 * first two tests act on the dialog that follows. The last test grants access between a pause and
 * a resume.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Process;
import android.provider.Settings;

import com.meldaro.kidsshell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.zalrefen.android.stock.launcher.Launcher;

import static com.meldaro.kidsshell.KidLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeChecksTest {
    /**
     * The home intent the Launcher resolves and, in the chooser case, starts.
     */
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    /** Kid mode asked for while the given package answers the home intent. */
    private Launcher kidModeWithHome(String pkg) {
        Launcher l = start();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Home";
        // With the package "android" the no-default dialog follows, with any other package the
        // not-default one.
        shadowOf(l.getPackageManager()).addResolveInfoForIntent(HOME, info);
        menu(l, 1);
        // The home dialog is up, so the workspace takes touches away.
        assertTrue(locked(l));
        return l;
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void assertStillParent(Launcher l) {
        // Parent mode means touches reach the workspace and the title is the parent-mode string.
        assertFalse(locked(l));
        assertEquals(key(R.string.menu_parent_mode), title(l));
    }

    @Test
    public void noDefaultHomeOffersTheHomeChooser() {
        Launcher l = kidModeWithHome("android");
        AlertDialog d = dialog();
        assertEquals(key(R.string.dialogs_no_default_shell), shadowOf(d).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // filterEquals compares action, data, type, component and categories, so the started
        // intent is the bare home intent.
        assertTrue(shadowOf(l).getNextStartedActivity().filterEquals(HOME));
        assertStillParent(l);
    }

    @Test
    public void otherDefaultHomeOffersItsSettings() {
        Launcher l = kidModeWithHome("other.home");
        AlertDialog d = dialog();
        assertEquals(key(R.string.dialogs_is_not_default), shadowOf(d).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(l).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Positive opens the details screen of the current home package, given as a package: Uri.
        assertEquals("package:other.home", settings.getDataString());
        assertStillParent(l);
        menu(l, 1);
        assertTrue(locked(l));
        // Negative only closes the dialog: nothing starts and parent mode stays.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(l).getNextStartedActivity());
        assertStillParent(l);
    }

    @Test
    public void missingUsageAccessAsksForItThenKidModeStarts() {
        Launcher l = start();
        AppOpsManager appOps = (AppOpsManager) l.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is denied to this app's uid through AppOps.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), l.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        menu(l, 1);
        // Positive stores the pending-check flag and opens the usage access settings while parent
        // mode stays.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("mobi.zalrefen.android.stock.launcher.CHECK", false));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(l).getNextStartedActivity().getAction());
        assertEquals(key(R.string.menu_parent_mode), title(l));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), l.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // On resume with access now allowed, the Launcher enters kid mode and removes the flag.
        controller.pause().resume();
        assertEquals(key(R.string.menu_kid_mode), title(l));
        assertFalse(prefs().contains("mobi.zalrefen.android.stock.launcher.CHECK"));

        l = start();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), l.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        menu(l, 1);
        // Declining usage access finishes the Launcher.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(l.isFinishing());
    }
}
