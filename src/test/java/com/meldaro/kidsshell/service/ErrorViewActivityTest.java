/*
 * Tests for the block screen the scanner service shows: its message and which views appear for
 * each stop mode, the home button to the launcher, unlocking through the calculator gate into
 * parent mode, and the custom lock image and text used only by the BIZ_SHELL build with pro.
 * show() opens the screen with the intent AppsScannerService.showErrorView produces, so the extras
 * match what the service sends. Statics for the build and the launcher instance are reset after
 * each test.
 */
package com.meldaro.kidsshell.service;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldaro.kidsshell.ModeSwitch;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.service.AppsScannerService.StopEvent;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.utilities.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import mobi.zalrefen.android.stock.launcher.Launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<ErrorViewActivity> controller;
    private ErrorViewActivity screen;

    @After
    public void reset() {
        Config.BuildHolder.BUILD = Config.Build.KIDS_SHELL;
        Launcher.instance = null;
    }

    /** The block screen as the service opens it. */
    private void show(int mode) {
        // showErrorView only starts the activity; the controller builds it from the captured
        // intent.
        AppsScannerService.showErrorView(app, mode);
        controller = Robolectric.buildActivity(ErrorViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    private String text() {
        return ((TextView) screen.findViewById(R.id.error_text)).getText().toString();
    }

    private void views(int clock, int homeImage, int homeButton) {
        assertEquals(clock, screen.findViewById(R.id.error_clock).getVisibility());
        assertEquals(homeImage, screen.findViewById(R.id.home_view).getVisibility());
        assertEquals(homeButton, screen.findViewById(R.id.home_button).getVisibility());
    }

    private String started() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeOpensLauncherAndUnlockPassesItsGateToParentMode() {
        // A kid-mode launcher starts the scanner service, which the unlock path later stops.
        prefs.edit().putBoolean(Constants.Settings.KEY_WIZARD_FINISHED, true).putBoolean("kidsMode", true).commit();
        Robolectric.buildActivity(Launcher.class).setup();
        assertEquals(AppsScannerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        show(StopEvent.APP_NOT_ALLOWED);
        assertEquals(app.getString(R.string.error_view_message), text());
        // APP_NOT_ALLOWED shows neither the clock nor the home image, only the home button.
        views(View.GONE, View.GONE, View.VISIBLE);
        screen.findViewById(R.id.home_button).performClick();
        assertEquals(Launcher.class.getName(), started());

        screen.findViewById(R.id.unlock_button).performClick();
        Dialog gate = ShadowDialog.getLatestDialog();
        // The equation reads "a x b"; the product goes into the result field and OK is pressed,
        // which always passes the gate.
        String[] sum = ((TextView) gate.findViewById(R.id.calculator_equation)).getText().toString().split(" x ");
        ((TextView) gate.findViewById(R.id.calculator_result)).setText("" + Integer.parseInt(sum[0]) * Integer.parseInt(sum[1]));
        gate.findViewById(R.id.calculator_buttonOk).performClick();
        // Unlocking switches to parent mode, stops the scanner service and opens the launcher.
        assertTrue(ModeSwitch.isParentMode(app));
        assertEquals(AppsScannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Launcher.class.getName(), started());
    }

    @Test
    public void outOfTimeAndOutOfHoursModesAndUnlockWithoutLauncher() {
        show(StopEvent.TIMEOUT);
        assertEquals(app.getString(R.string.service_out_of_time), text());
        // The timeout mode shows red text and the home image without the clock or the home button.
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.error_text)).getCurrentTextColor());
        views(View.GONE, View.VISIBLE, View.GONE);

        // a new mode reaches the screen on top
        AppsScannerService.showErrorView(app, StopEvent.APP_NOT_ALLOWED);
        // pause, newIntent and resume deliver the second intent to the screen already shown, which
        // switches to the new mode's text.
        controller.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        assertEquals(app.getString(R.string.error_view_message), text());

        prefs.edit().putString(app.getString(R.string.key_allowed_hours), "08:00-10:00#16:00-18:00").commit();
        show(StopEvent.NOT_ALLOWED_HOURS);
        // Ranges stored joined by # are listed one per line under the heading.
        assertEquals("Allowed hours\n08:00-10:00\n16:00-18:00", text());
        views(View.VISIBLE, View.GONE, View.GONE);

        // With no launcher instance, unlock opens a chooser around a home-category intent.
        Launcher.instance = null;
        screen.findViewById(R.id.unlock_button).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void bizProShowsCustomLockImageAndText() throws Exception {
        Config.BuildHolder.BUILD = Config.Build.BIZ_SHELL;
        File image = new File(app.getFilesDir(), "lock.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40x30 image, so its width of 40 tells it apart from the stock image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putBoolean(app.getString(R.string.key_is_pro), true)
                .putString(app.getString(R.string.key_lock_image), image.getPath())
                .putString(app.getString(R.string.key_lock_text), "Ask Mum").commit();
        show(StopEvent.APP_NOT_ALLOWED);
        assertEquals("Ask Mum", text());
        assertEquals(40, lockImage().getWidth());

        // an unreadable image and a blank text fall back to the stock ones
        prefs.edit().putString(app.getString(R.string.key_lock_image), "/gone.png")
                .putString(app.getString(R.string.key_lock_text), " ").commit();
        show(StopEvent.APP_NOT_ALLOWED);
        assertEquals(app.getString(R.string.error_view_message), text());
        assertNotEquals(40, lockImage().getWidth());
        // KIDS_SHELL keeps the stock text even when pro
        Config.BuildHolder.BUILD = Config.Build.KIDS_SHELL;
        prefs.edit().putString(app.getString(R.string.key_lock_text), "Ask Mum").commit();
        show(StopEvent.APP_NOT_ALLOWED);
        assertEquals(app.getString(R.string.error_view_message), text());
    }

    private Bitmap lockImage() {
        // The lock image is the home button's drawable.
        return ((BitmapDrawable) ((ImageButton) screen.findViewById(R.id.home_button)).getDrawable()).getBitmap();
    }
}
