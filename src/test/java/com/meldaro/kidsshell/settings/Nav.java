/*
 * Helpers that reach screens as a user would and query what they show. settings() marks the wizard
 * done, opens Settings from the Launcher's menu and keeps both activity controllers in static
 * fields. back() needs those fields, so settings() must run first. pref(), frag() and tap() act on
 * that activity's first fragment; find() and texts() walk any view tree.
 */
package com.meldaro.kidsshell.settings;

import android.app.*;
import android.content.*;
import android.preference.*;
import android.view.*;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.Constants;
import mobi.zalrefen.android.stock.launcher.Launcher;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;

/** Test path as a user takes it: Launcher's menu -> Settings -> an entry. */
public class Nav {
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static ActivityController<Launcher> home;
    public static ActivityController<SettingsActivity> sc;

    public static SettingsActivity settings() {
        // Without this flag the Launcher starts the setup wizard on first launch instead, as
        // WizardActivityTest shows.
        prefs().edit().putBoolean(Constants.Settings.KEY_WIZARD_FINISHED, true).commit();
        Launcher l = (home = Robolectric.buildActivity(Launcher.class).setup()).get();
        RoboMenu m = new RoboMenu(l);
        l.onCreateOptionsMenu(m);
        // The Settings item is looked up by its visible title string.
        l.onOptionsItemSelected(m.findMenuItem(l.getString(R.string.launcher_menu_settings)));
        home.pause().stop();
        // Settings is built from the intent the Launcher actually fired, so whatever it put in
        // that intent reaches the activity.
        return (sc = Robolectric.buildActivity(SettingsActivity.class, shadowOf(l).getNextStartedActivity()).setup()).get();
    }

    public static SettingsActivity.PrefsFragment frag(SettingsActivity s) {
        return (SettingsActivity.PrefsFragment) s.getSupportFragmentManager().getFragments().get(0);
    }

    public static Preference pref(SettingsActivity s, int key) {
        return frag(s).findPreference(s.getString(key));
    }

    /** Taps the entry; returns the screen it started, if any. */
    public static Intent tap(SettingsActivity s, int key) {
        // performClick needs the owning preference screen. idle() then runs posted work, and the
        // return value is null when no activity was started.
        pref(s, key).performClick(frag(s).getPreferenceScreen());
        idle();
        return shadowOf(s).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Leaves settings (back) and returns to the Launcher. */
    public static void back() {
        // Mirrors pressing back: settings is torn down, then the stopped Launcher goes through
        // restart and resume, so tests can read what it shows afterwards.
        sc.pause().stop().destroy();
        home.restart().resume();
    }

    public static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        // Depth-first with children in order; the first match wins, and null means none was found
        // in the tree.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** Every TextView's text under v, each followed by '|'. */
    public static String texts(View v) {
        // Pre-order, so a parent's text comes before its children's; TextViews "A" then "B" give
        // "A|B|".
        String s = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
