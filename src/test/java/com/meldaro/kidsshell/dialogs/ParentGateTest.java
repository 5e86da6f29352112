/*
 * Robolectric tests for the gate between kid mode and parent mode: a multiplication challenge, a
 * PIN dialog, the master password from the build config, and a rate-the-app prompt driven by a
 * launch counter in preferences. Each test reaches the gate through kidGate, answers whichever
 * dialog is showing, then checks the launcher title, the lock state and the stored preferences.
 * Tests switch the static Config.BuildHolder.BUILD, so resetBuild puts KIDS_SHELL back after every
 * test to keep later tests from running under another build.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mobi.zalrefen.android.stock.launcher.Launcher;

import static com.meldaro.kidsshell.KidLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParentGateTest {
    /**
     * Taken from the KIDS_SHELL build, which is also the build resetBuild restores, so it is the
     * password the tests expect to unlock.
     */
    private static final String MASTER = Config.Build.KIDS_SHELL.password;

    @After
    public void resetBuild() {
        // BUILD is static and outlives a test, so a test that leaves BIZ_SHELL set would change
        // what the next test sees.
        Config.BuildHolder.BUILD = Config.Build.KIDS_SHELL;
    }

    /**
     * Starts the launcher and picks menu entries 1 and then 2, which brings up the gate dialog;
     * callers read dialog() right after this returns.
     */
    private Launcher kidGate() {
        Launcher l = start();
        menu(l, 1);
        menu(l, 2);
        return l;
    }

    private boolean parent(Launcher l) {
        // Parent mode is detected only by the launcher title matching the parent-mode menu string.
        return key(R.string.menu_parent_mode).equals(title(l));
    }

    @Test
    public void threeCalculatorMissesOfferOnlyTheMasterPassword() {
        // A PIN is stored but key_use_pin is not set, and the gate that opens is still the
        // calculator, as the calculator views read below show.
        prefs().edit().putString(key(R.string.key_pin), "1234").commit();
        Launcher l = kidGate();
        AlertDialog calc = dialog();
        View cannotSolve = calc.findViewById(R.id.calculator_cannot_solve);
        // product + 1 is always a wrong answer; after two misses the dialog stays open and the
        // escape link stays hidden, and the third miss reveals it.
        answer(calc, product(calc) + 1);
        answer(calc, product(calc) + 1);
        assertTrue(calc.isShowing());
        assertEquals(View.GONE, cannotSolve.getVisibility());
        answer(calc, product(calc) + 1);
        assertEquals(View.VISIBLE, cannotSolve.getVisibility());
        assertFalse(parent(l));

        // The escape link closes the calculator and opens a password dialog with the
        // forgot-password hint already shown; there the stored PIN is refused and only MASTER
        // unlocks.
        cannotSolve.performClick();
        assertFalse(calc.isShowing());
        TextView hint = (TextView) dialog().findViewById(R.id.dialog_password_hint);
        assertTrue(hint.isShown());
        assertEquals(key(R.string.dialogs_password_forgot_password_text), hint.getText().toString());
        password("1234");
        assertFalse(parent(l));
        password(MASTER);
        assertTrue(parent(l));
        assertFalse(locked(l));
    }

    @Test
    public void pinGateTakesPinOrMasterPasswordAndHintsOnlyInKidsShell() {
        // With key_use_pin set as well, the gate is the PIN dialog rather than the calculator.
        prefs().edit().putString(key(R.string.key_pin), "1234").putBoolean(key(R.string.key_use_pin), true).commit();
        Launcher l = kidGate();
        // Dismissing the PIN dialog unlocks the desktop once the looper idles, without entering
        // parent mode.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(locked(l));
        menu(l, 1);
        menu(l, 2);
        TextView hint = (TextView) dialog().findViewById(R.id.dialog_password_hint);
        // The build is switched between two wrong entries: under BIZ_SHELL a wrong PIN leaves the
        // hint gone, and under KIDS_SHELL it makes the hint appear.
        Config.BuildHolder.BUILD = Config.Build.BIZ_SHELL;
        password("99");
        assertEquals(View.GONE, hint.getVisibility());
        Config.BuildHolder.BUILD = Config.Build.KIDS_SHELL;
        password("99");
        assertTrue(hint.isShown());
        hint.performClick();
        assertEquals(key(R.string.dialogs_password_forgot_password_text), hint.getText().toString());
        assertFalse(parent(l));
        password("1234");
        assertTrue(parent(l));
        // Entering the right PIN leaves the stored PIN in place.
        assertEquals("1234", prefs().getString(key(R.string.key_pin), null));

        menu(l, 1);
        menu(l, 2);
        // The master password both unlocks and resets: it removes the PIN, clears key_use_pin and
        // shows the reset toast.
        password(MASTER);
        assertTrue(parent(l));
        assertNull(prefs().getString(key(R.string.key_pin), null));
        assertFalse(prefs().getBoolean(key(R.string.key_use_pin), true));
        assertEquals(key(R.string.dialogs_password_reset), ShadowToast.getTextOfLatestToast());

        // no PIN now: the calculator asks; cancelling it unlocks the desktop and keeps kid mode
        menu(l, 1);
        menu(l, 2);
        assertNotNull(dialog().findViewById(R.id.calculator_equation));
        assertTrue(locked(l));
        dialog().cancel();
        idle();
        assertFalse(locked(l));
        assertFalse(parent(l));
    }

    @Test
    public void sixthParentModeEntryAsksForARating() {
        // The counter starts at 5, so this gate pass is the sixth entry; answering with product()
        // is always correct.
        prefs().edit().putInt("Launcher:LaunchCount", 5).commit();
        Launcher l = kidGate();
        answer(dialog(), product(dialog()));
        AlertDialog rate = dialog();
        // The correct answer raises the counter to 6 and the dialog now on top is the rating
        // prompt.
        assertEquals(6, prefs().getInt("Launcher:LaunchCount", 0));
        rate.findViewById(R.id.dialog_rate_app_rateit).performClick();
        assertFalse(rate.isShowing());
        // Rate-it starts an activity whose data is the market URI built from the app's package
        // name.
        assertEquals(Config.MARKET.getAppUri(l.getPackageName()),
                shadowOf(l).getNextStartedActivity().getDataString());

        menu(l, 1);
        menu(l, 2);
        answer(dialog(), product(dialog()));
        // At count 7 no rating prompt appears.
        assertNull(dialog().findViewById(R.id.dialog_rate_app_rateit));
        assertEquals(7, prefs().getInt("Launcher:LaunchCount", 0));

        // Counter set back to 5 so the prompt shows again: Later resets the counter to 0, while
        // Cancel leaves it at 6.
        prefs().edit().putInt("Launcher:LaunchCount", 5).commit();
        menu(l, 1);
        menu(l, 2);
        answer(dialog(), product(dialog()));
        dialog().findViewById(R.id.dialog_rate_app_later).performClick();
        assertFalse(dialog().isShowing());
        assertEquals(0, prefs().getInt("Launcher:LaunchCount", -1));

        prefs().edit().putInt("Launcher:LaunchCount", 5).commit();
        menu(l, 1);
        menu(l, 2);
        answer(dialog(), product(dialog()));
        dialog().findViewById(R.id.dialog_rate_app_cancel).performClick();
        assertFalse(dialog().isShowing());
        assertEquals(6, prefs().getInt("Launcher:LaunchCount", 0));
        // After all these entries the desktop is left unlocked.
        assertFalse(locked(l));
    }
}
