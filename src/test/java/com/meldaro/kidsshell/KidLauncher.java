/*
 * Gives the Launcher tests one way to start the Launcher and act as a user: read and write the
 * default preferences, click options-menu items, answer the multiplication gate and the password
 * dialog, and check whether the workspace is locked. start keeps its controller in the static
 * field so a test can later pause, resume or destroy that same activity. menu, answer and password
 * each call idle afterwards so posted work has run before the test asserts.
 */
package com.meldaro.kidsshell;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.*;

import com.meldaro.kidsshell.utilities.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.zalrefen.android.stock.launcher.Launcher;

import static org.robolectric.Shadows.shadowOf;

/** Test fixture: drives the Launcher and its dialogs as a user does. */
public class KidLauncher {
    /**
     * Holds the controller of the latest start; each start replaces it.
     */
    public static ActivityController<Launcher> controller;

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the Launcher, wizard done, with only the items the test stored. */
    public static Launcher start() {
        // commit writes the flags synchronously, so they are in place before setup reads them.
        prefs().edit().putBoolean(Constants.Settings.KEY_WIZARD_FINISHED, true)
                .putBoolean(Constants.Settings.KEY_IS_FIRST_LAUNCHER_LAUNCH, false).commit();
        controller = Robolectric.buildActivity(Launcher.class).setup();
        return controller.get();
    }

    /** Menu item 1 enters kid mode, 2 opens the parent-mode gate. */
    public static void menu(Launcher l, int id) {
        shadowOf(l).clickMenuItem(id);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static int product(AlertDialog d) {
        // The equation text has the form "a x b"; "6 x 7" splits into 6 and 7 and yields 42.
        String[] s = ((TextView) d.findViewById(R.id.calculator_equation)).getText().toString().split(" x ");
        return Integer.parseInt(s[0]) * Integer.parseInt(s[1]);
    }

    /** Types n on the calculator's keys and presses OK. */
    public static void answer(AlertDialog d, int n) {
        // The lookbehind splits after each digit, so 42 gives the keys "4", "2" and "Ok", found as
        // calculator_button4, calculator_button2 and calculator_buttonOk.
        for (String key : (n + "Ok").split("(?<=\\d)")) {
            d.findViewById(d.getContext().getResources().getIdentifier("calculator_button" + key, "id",
                    d.getContext().getPackageName())).performClick();
        }
        idle();
    }

    public static void password(String text) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.dialog_password_pin)).setText(text);
        // The PIN is set before the positive button is clicked, so the dialog reads the typed
        // text.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static boolean locked(Launcher l) {
        // true means the workspace takes the touch at (1,1) for itself, which the tests read as
        // locked.
        return l.getWorkspace().onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    public static CharSequence title(Launcher l) {
        return l.getSupportActionBar().getTitle();
    }
}
