/*
 * Robolectric tests that drive the settings screen through Nav, as a user would. They check stored
 * preferences, summaries, dialogs and what the Launcher shows afterwards. Most tests seed
 * preferences or switch build and pro state before calling settings(). Dialog buttons are pressed
 * by index -1, the positive button, and each click is followed by idle() so posted work has run
 * before the assertions.
 */
package com.meldaro.kidsshell.settings;

import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.*;
import android.view.View;
import android.widget.*;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.billing.InAppManager;
import com.meldaro.kidsshell.billing.ProVersion;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.library.common.utils.AppUtils;
import java.io.File;
import java.nio.file.Files;
import mobi.zalrefen.android.stock.launcher.*;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import static com.meldaro.kidsshell.settings.Nav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void kidsBuild() {
        // Build choice and pro state are static, so a test's changes would otherwise carry into
        // later tests in the same class loader.
        Config.BuildHolder.BUILD = Config.Build.KIDS_SHELL;
        ProVersion.reset();
    }

    @Test
    public void languageRestartsInChosenLanguage() {
        // Entries 2 and 1 of the language list must store "ru" and "en", and the restarted
        // Launcher's title must then be in that language.
        assertEquals("Родительский режим", chooseLanguage(2, "ru"));
        assertEquals("Parent mode", chooseLanguage(1, "en"));
    }

    /** Settings -> Language -> an entry: the restarted Launcher's title. */
    private String chooseLanguage(int entry, String code) {
        SettingsActivity s = settings();
        tap(s, R.string.key_lang);
        dialog().getListView().performItemClick(null, entry, entry);
        idle();
        // A language choice must start a new Launcher and finish settings. Building that Launcher
        // from the intent shows whether the locale took effect.
        Intent restart = shadowOf(s).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), restart.getComponent().getClassName());
        assertTrue(s.isFinishing());
        assertEquals(code, prefs().getString("key_lang", null));
        return Robolectric.buildActivity(Launcher.class, restart).setup().get().getSupportActionBar().getTitle().toString();
    }

    @Test
    public void pinNeedsTwoEqualEntriesAndShowInfoAppliesOnReturn() {
        SettingsActivity s = settings();
        tap(s, R.string.key_use_pin);
        CheckBoxPreference pin = (CheckBoxPreference) pref(s, R.string.key_use_pin);
        assertFalse(pin.isChecked());
        android.app.AlertDialog d = dialog();
        Button ok = d.getButton(-1);
        EditText a = d.findViewById(R.id.dialog_set_password_pin), b = d.findViewById(R.id.dialog_set_password_pin_verify);
        // OK is enabled only when both fields match. Empty fields keep it off, "1234" against
        // "123" keeps it off, and "1234" twice turns it on.
        assertFalse(ok.isEnabled());
        a.setText("1234");
        b.setText("123");
        assertFalse(ok.isEnabled());
        b.setText("1234");
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        assertEquals("1234", prefs().getString("key_pin", null));
        assertTrue(pin.isChecked());
        assertTrue(prefs().getBoolean("key_use_pin", false));
        View info = home.get().findViewById(R.id.parent_mode_text);
        assertEquals(View.VISIBLE, info.getVisibility());
        tap(s, R.string.key_show_info);
        // Visibility is read only after returning, when the parent mode text must be GONE.
        back();
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void fewerScreensMoveDefaultAndDropItems() {
        ProVersion.buy();
        // Five screens with default screen 5, plus one app each on screens 2 and 3, are stored
        // before settings opens.
        prefs().edit().putInt("key_desktop_number_of_screens", 5)
                .putInt("key_desktop_default_screen", 5).commit();
        SettingsActivity s = settings();
        for (int screen = 2; screen < 4; screen++) {
            ItemInfoCopy app = new ItemInfoCopy();
            app.title = "s" + screen;
            app.intent = new Intent("x" + screen);
            LauncherModel.addItemToDatabase(s, app, -100, screen, 0, 0, true, false);
        }
        // Cutting from 5 to 3 screens must give default 2, a default-screen picker capped at 3 and
        // three workspace pages. Only items with a screen number below 3 remain, so s2 stays and
        // s3 is gone.
        tap(s, R.string.key_desktop_number_of_screens);
        find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(3);
        dialog().getButton(-1).performClick();
        idle();
        assertEquals(2, DesktopUtils.getDefaultScreen(s));
        tap(s, R.string.key_desktop_default_screen);
        assertEquals(3, find(dialog().getWindow().getDecorView(), NumberPicker.class).getMaxValue());
        dialog().dismiss();
        back();
        assertEquals(3, home.get().getWorkspace().getChildCount());
        String titles = "";
        for (ItemInfo i : Launcher.getModel().getDesktopItems()) {
            assertTrue(i.screen < 3);
            titles += ((ApplicationInfo) i).title;
        }
        assertTrue(titles.contains("s2"));
        assertFalse(titles.contains("s3"));
    }

    @Test
    public void summariesFromParallelArraysAndWarning() {
        ProVersion.buy();
        // The unknown code "xx" must fall back to the System default summary. Block after "90"
        // must read as 1.5 hours, since 90 / 60 = 1.5.
        prefs().edit().putBoolean("key_timer_enabled", true)
                .putBoolean("key_warning_enabled", true).putString("key_lang", "xx")
                .putString("key_block_after", "90").commit();
        SettingsActivity s = settings();
        assertEquals("System default", pref(s, R.string.key_lang).getSummary());
        assertEquals("1.5 hours", pref(s, R.string.key_block_after).getSummary());
        // With no stored value, warn in must read 5 minutes. Picking entry 1 must change it to 10
        // minutes and also show the "10 min left" toast.
        assertEquals("5 minutes", pref(s, R.string.key_warn_in).getSummary());
        tap(s, R.string.key_warn_in);
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("10 minutes", pref(s, R.string.key_warn_in).getSummary());
        assertEquals("10 min left", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restrictionsAndProEntries() {
        SettingsActivity s = settings();
        // Kids build without pro: airplane mode, incoming calls, license and user mode header are
        // absent, and wallpaper and file types are disabled. Tapping the whitelist entry starts
        // nothing.
        assertNull(pref(s, R.string.key_airplane_mode));
        assertNull(pref(s, R.string.key_allow_inconimg_phone_calls));
        assertNotNull(pref(s, R.string.key_wifi_mode));
        assertNull(pref(s, R.string.key_license_key));
        assertNull(pref(s, R.string.key_user_mode_header));
        assertFalse(pref(s, R.string.key_wallpaper_string).isEnabled());
        assertFalse(pref(s, R.string.key_file_types).isEnabled());
        assertNull(tap(s, R.string.key_settings_whitelist_apps));
        assertNotNull(pref(s, R.string.key_pro_setting));

        ProVersion.buy();
        // Telephony is declared so that the incoming calls entry can appear once pro is bought.
        shadowOf(s.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Settings is opened again so the new pro and telephony state is read when the screen is
        // built.
        s = settings();
        assertNotNull(pref(s, R.string.key_allow_inconimg_phone_calls));
        assertNull(pref(s, R.string.key_pro_setting));
        assertTrue(pref(s, R.string.key_file_types).isEnabled());
    }

    @Test
    public void bizEntries() throws Exception {
        Config.BuildHolder.BUILD = Config.Build.BIZ_SHELL;
        ProVersion.buy();
        // The stored "  Office " must show as "Office", and " Closed " entered later must show as
        // "Closed", so both summaries are trimmed.
        prefs().edit().putString("key_user_mode_header", "  Office ").commit();
        SettingsActivity s = settings();
        assertNull(pref(s, R.string.key_use_pin));
        assertEquals("Office", pref(s, R.string.key_user_mode_header).getSummary());
        assertEquals(s.getString(R.string.settings_lock_text_summary), pref(s, R.string.key_lock_text).getSummary());
        tap(s, R.string.key_lock_text);
        find(dialog().getWindow().getDecorView(), EditText.class).setText(" Closed ");
        dialog().getButton(-1).performClick();
        idle();
        assertEquals("Closed", pref(s, R.string.key_lock_text).getSummary());

        // Tapping lock image must start an ACTION_GET_CONTENT pick. Its result is then fed back
        // with -1 (RESULT_OK) and a file URI.
        Intent pick = tap(s, R.string.key_lock_image);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File img = new File(s.getCacheDir(), "p.png");
        Files.write(img.toPath(), new byte[]{1, 2, 3});
        shadowOf(s).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(img)));
        // The stored path must point at a copy in the app's files directory with the same three
        // bytes, not at the picked cache file.
        File copy = new File(prefs().getString("key_lock_image", ""));
        assertEquals(s.getFilesDir(), copy.getParentFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));

        tap(s, R.string.key_license_key);
        assertEquals(AppUtils.getUniqueDeviceId(s),
                ((TextView) dialog().findViewById(R.id.settings_license_device_id)).getText().toString());
    }

    @Test
    public void licenseCopiesIdAndRefusesWrongKey() {
        Config.BuildHolder.BUILD = Config.Build.BIZ_SHELL;
        SettingsActivity s = settings();
        tap(s, R.string.key_license_key);
        android.app.AlertDialog d = dialog();
        TextView id = d.findViewById(R.id.settings_license_device_id);
        // Tapping the device id must copy its exact text to the clipboard and confirm this with a
        // toast.
        id.performClick();
        ClipboardManager cm = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id.getText(), cm.getPrimaryClip().getItemAt(0).getText());
        assertEquals(s.getString(R.string.settings_support_license_copied), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.settings_license_key_editor)).setText("AAAA-BBBB-CCCC");
        // A wrong key must leave the dialog open, show a failure toast, keep key_license_key false
        // and leave the summary unchanged.
        d.getButton(-1).performClick();
        idle();
        assertEquals(s.getString(R.string.settings_support_license_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertFalse(prefs().getBoolean("key_license_key", false));
        assertEquals(s.getString(R.string.settings_support_license_summary), pref(s, R.string.key_license_key).getSummary());
    }

    @Test
    public void proPurchaseUnpaidThenPaid() throws Exception {
        SettingsActivity s = settings();
        // Without ProVersion.buy() the pro entry must change nothing: no flag, no finish, no
        // toast, no dialog.
        tap(s, R.string.key_pro_setting);
        assertFalse(prefs().getBoolean("key_is_pro", false));
        assertFalse(s.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertNull(dialog());
        prefs().edit().putBoolean("key_is_pro", true).commit();
        // A pro flag stored without a purchase must be cleared by load, so the preference alone
        // cannot unlock pro.
        new InAppManager().load(s);
        assertFalse(prefs().getBoolean("key_is_pro", true));
        // After a purchase, menu item 7 and the positive button must set key_is_pro, start a new
        // Launcher and finish this one.
        Launcher l = Launcher.instance;
        try {
            ProVersion.buy();
            shadowOf(l).clickMenuItem(7);
            dialog().getButton(-1).performClick();
            idle();
            assertTrue(prefs().getBoolean("key_is_pro", false));
            assertEquals(Launcher.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
            assertTrue(l.isFinishing());
        } finally {
            ProVersion.reset();
        }
    }

    @Test
    public void allowedHoursAddEditDeleteValidate() {
        AllowedHoursActivity a = Robolectric.buildActivity(AllowedHoursActivity.class,
                tap(settings(), R.string.key_allowed_hours)).setup().get();
        // Each pass opens the add dialog through menu item 0 and saves it unchanged, which gives
        // two ranges.
        for (int i = 0; i < 2; i++) {
            shadowOf(a).clickMenuItem(0);
            dialog().getButton(-1).performClick();
            idle();
        }
        ListView list = (ListView) a.findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        TimePicker from = dialog().findViewById(R.id.time_picker_from), to = dialog().findViewById(R.id.time_picker_to);
        // A new range starts at 12:00; the untouched second range is later stored as 12:00-15:00.
        assertEquals(12, (int) from.getHour());
        to.setHour(18);
        from.setHour(18);
        // OK stays disabled for 18 to 18 and for 19 to 18, so a range must end after it starts; 8
        // to 18 is accepted.
        assertFalse(dialog().getButton(-1).isEnabled());
        from.setHour(19);
        assertFalse(dialog().getButton(-1).isEnabled());
        from.setHour(8);
        dialog().getButton(-1).performClick();
        idle();
        // Ranges are stored as HH:MM-HH:MM joined by '#', with the edited row first.
        assertEquals("08:00-18:00#12:00-15:00", prefs().getString("key_allowed_hours", null));
        for (int i = 0; i < 2; i++) {
            // A fresh row view is fetched on each pass because deleting row 0 moves the next range
            // into row 0.
            list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
        }
        // Deleting the last range must remove the key entirely rather than store an empty string.
        assertNull(prefs().getString("key_allowed_hours", null));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void fileTypesListReassignDelete() throws Exception {
        // A Viewer activity that accepts ACTION_VIEW for any type is registered so it can be
        // offered when a file type is reassigned.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName viewer = new ComponentName("com.viewer", "com.viewer.View");
        shadowOf(pm).addActivityIfNotPresent(viewer).nonLocalizedLabel = "Viewer";
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("*/*");
        shadowOf(pm).addIntentFilterForActivity(viewer, filter);
        ProVersion.buy();
        // Used extensions form a comma-terminated list, and each extension key holds an intent
        // URI. pdf opens Viewer, while mp3 names a component that is not installed.
        prefs().edit().putString("key_used_extensions", "pdf,mp3,")
                .putString("pdf", new Intent(Intent.ACTION_VIEW).setType("*/*").setComponent(viewer).toUri(Intent.URI_INTENT_SCHEME))
                .putString("mp3", "intent:#Intent;component=gone/.X;end").commit();
        // AsyncTask work runs inline on the calling thread, so the list is filled before the
        // assertions read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileTypesActivity f = Robolectric.buildActivity(FileTypesActivity.class,
                tap(settings(), R.string.key_file_types)).setup().get();
        idle();
        assertEquals("File types", f.getSupportActionBar().getTitle());
        ListView list = (ListView) f.findViewById(R.id.file_types_list);
        assertEquals("Viewer", ((FileTypesActivity.FileTypeInfo) list.getItemAtPosition(0)).appTitle);
        FileTypesActivity.FileTypeInfo mp3 = (FileTypesActivity.FileTypeInfo) list.getItemAtPosition(1);
        assertEquals(f.getString(R.string.file_type_app_damaged), mp3.appTitle);
        list.performItemClick(null, 1, 1);
        // Chooser entry 0 is taken to be Viewer; picking it must rewrite the mp3 URI to Viewer's
        // component.
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Viewer", mp3.appTitle);
        assertEquals(viewer, Intent.parseUri(prefs().getString("mp3", ""), 0).getComponent());
        list.getAdapter().getView(0, null, list).findViewById(R.id.file_type_delete).performClick();
        dialog().getButton(-1).performClick();
        idle();
        // Deleting pdf must remove its key and its name from the list, which leaves "mp3," with
        // its trailing comma.
        assertFalse(prefs().contains("pdf"));
        assertEquals("mp3,", prefs().getString("key_used_extensions", null));
        assertEquals(1, list.getAdapter().getCount());
    }
}
