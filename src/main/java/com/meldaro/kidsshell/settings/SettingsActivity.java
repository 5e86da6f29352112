/*
 * Hosts the settings screen for the launcher shell: the activity puts a single PrefsFragment in
 * its content area under a fixed tag, and later finds it by that tag to pass on change notices and
 * to reach the pin checkbox for the password dialog. The fragment inflates the preference tree in
 * onCreate, then in onActivityCreated loads the label arrays, writes summaries and prunes entries
 * by API level, telephony, pro status and build flavour. Change listeners are attached in onResume
 * and detached in onPause. Any change sets a shared flag, and onPause persists that flag as the
 * settings-changed preference.
 */
package com.meldaro.kidsshell.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.michaelnovakjr.numberpicker.NumberPickerPreference;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.billing.InAppManager;
import com.meldaro.kidsshell.dialogs.CreatePasswordDialog;
import com.meldaro.kidsshell.settings.apprename.RenameActivity;
import com.meldaro.kidsshell.settings.whitelist.WhitelistActivity;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.utilities.Constants;
import com.meldaro.kidsshell.utilities.LocaleUtils;
import com.meldaro.kidsshell.whisperartsapps.TrackableActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mobi.zalrefen.android.stock.launcher.DesktopUtils;
import mobi.zalrefen.android.stock.launcher.ItemInfo;
import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.LauncherModel;
import mobi.zalrefen.android.stock.launcher.Utilities;
import mobi.zalrefen.android.stock.launcher.components.views.WallpaperChooser;

@SuppressWarnings("deprecation")
public class SettingsActivity extends TrackableActivity {

    /**
     * Tag used when adding the fragment; somethingChanged and onCreateDialog look the fragment up
     * by this same tag, so both must stay in step.
     */
    private static final String PREFS_FRAGMENT = "com.meldaro.kidsshell.settings.PREFS_FRAGMENT";
    /**
     * Captured from the fragment when the password dialog is built, so the dialog's callback can
     * tick the checkbox afterwards.
     */
    private CheckBoxPreference pinPreference;
    /**
     * Dialog id handled by onCreateDialog.
     */
    public static final int DIALOG_SET_PASSWORD = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow this enables arrives as android.R.id.home and is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The locale is applied before the fragment is created, so its preference titles are built
        // after the change.
        LocaleUtils.setLocale(this);

        // Display the fragment as the main content.
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        PrefsFragment mPrefsFragment = new PrefsFragment();
        // replace rather than add means a recreated activity still ends up with one fragment under
        // the tag.
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment, PREFS_FRAGMENT);
        mFragmentTransaction.commit();
    }

    /**
     * Forwards a change notice to the fragment's flag; it does nothing if the fragment is not
     * attached yet.
     */
    public void somethingChanged() {
        PrefsFragment prefsFragment = (PrefsFragment) getSupportFragmentManager().findFragmentByTag(PREFS_FRAGMENT);
        if (prefsFragment != null) {
            prefsFragment.somethingChanged();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // on key down only menu, home and back are passed on; other keys are swallowed
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                    return super.dispatchKeyEvent(event);
            }
        } else {
            // Non-down events always reach super, so the up event of a swallowed key is still
            // delivered.
            return super.dispatchKeyEvent(event);
        }

        // Returning true marks the key down as consumed, so no view or default handler sees it.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SET_PASSWORD: {
                // The pin checkbox reference is fetched on each dialog creation; if the fragment
                // is not found, the field keeps whatever it held before, possibly null.
                PrefsFragment prefsFragment = (PrefsFragment) getSupportFragmentManager().findFragmentByTag(PREFS_FRAGMENT);
                if (prefsFragment != null) {
                    pinPreference = prefsFragment.getPinPreference();
                }
                // The callback only ticks the checkbox, and it checks for null because the lookup
                // above may have failed.
                return new CreatePasswordDialog(this, new Runnable() {

                    @Override
                    public void run() {
                        if (pinPreference != null) {
                            pinPreference.setChecked(true);
                        }
                    }
                }).create();
            }

        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close settings
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    public static class PrefsFragment extends PreferenceFragment {
        /**
         * The entry and value arrays come in pairs that are indexed together: value i is stored
         * and entry i is shown, so each pair must have equal length.
         */
        private String[] langEntries;
        private String[] langValues;
        private String[] blockEntries;
        private String[] blockValues;
        private String[] warnEntries;
        private String[] warnValues;
        private SharedPreferences preferences;
        private CheckBoxPreference pinPreference;
        private NumberPickerPreference numberOfScreensPreference;
        private NumberPickerPreference defaultScreenPreference;
        private CheckBoxPreference showInfoPreference;
        private Preference languagePreference;
        private OnPreferenceChangeListener pinPreferenceChangeEventListener;
        private OnPreferenceChangeListener numberOfScreensChangeEventListener;
        private OnPreferenceChangeListener languagePreferenceChangeEventListener;
        /**
         * Set by any change listener or successful result and never cleared here, so once it is
         * true every later onPause writes the settings-changed flag again.
         */
        private boolean somethingChanged = false;

        /**
         * String resource ids of preference keys. For non-pro users each matching preference is
         * disabled; a key that is missing from the tree is skipped.
         */
        private final List<Integer> proFeatures = Arrays.asList(R.string.key_wallpaper_string,
                R.string.key_desktop_number_of_screens, R.string.key_desktop_default_screen,
                R.string.key_wifi_mode, R.string.key_airplane_mode,
                R.string.key_warn_in, R.string.key_warning_enabled,
                R.string.key_block_after, R.string.key_timer_enabled,
                R.string.key_file_types, R.string.key_lock_image,
                R.string.key_lock_text,
                R.string.key_user_mode_header, R.string.key_use_internal_viewer,
                R.string.key_settings_whitelist_apps);

        private final InAppManager inAppManager = new InAppManager();

        public CheckBoxPreference getPinPreference() {
            return pinPreference;
        }

        /**
         * Shows the label whose value equals the stored value; with no match the summary stays
         * unchanged, and with duplicate values the last match wins.
         */
        private void setBlockAfterSummary(String value,
                                          ListPreference blockPreference) {
            for (int i = 0; i < blockEntries.length; i++) {
                if (blockValues[i].equals(value)) {
                    blockPreference.setSummary(blockEntries[i]);
                }
            }
        }

        /**
         * Same lookup as setBlockAfterSummary, applied to the warning-time arrays.
         */
        private void setWarnInSummary(String value, ListPreference warningPreference) {
            for (int i = 0; i < warnEntries.length; i++) {
                if (warnValues[i].equals(value)) {
                    warningPreference.setSummary(warnEntries[i]);
                }
            }
        }

        /**
         * Returns the label of the first value that matches; an unknown code shows the first label
         * instead of failing.
         */
        public CharSequence getLanguageText(String langCode) {
            for (int i = 0; i < langValues.length; i++) {
                if (langCode.equals(langValues[i])) {
                    return langEntries[i];
                }
            }
            // fall back to the first entry
            return langEntries[0];
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Listener for the screen-count picker. Its super call sets the change flag before the
            // desktop data is adjusted.
            numberOfScreensChangeEventListener = new
                    ModifyPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            super.onPreferenceChange(preference, newValue);
                            // The picker hands over an Integer; the cast fails for any other type.
                            final int numberOfScreens = (Integer) newValue;

                            // The default screen is compared against the count as a 1-based
                            // number, so a default above the new count is out of range.
                            if (DesktopUtils.getDefaultScreen(getActivity()) > numberOfScreens) {
                                // update default screen if it was greater than number of screens
                                preferences.edit().putInt(
                                        getString(R.string.key_desktop_default_screen),
                                        numberOfScreens / 2 + (numberOfScreens % 2)).commit();
                            }
                            // The default-screen picker is limited to the new count, so it cannot
                            // offer a screen that no longer exists.
                            defaultScreenPreference.setRange(1, numberOfScreens);

                            // delete all items after current numberOfScreens because they are not
                            // accessible anyway
                            removeIllegalItemsFromDb(numberOfScreens);

                            // Returning true lets the new count be stored.
                            return true;
                        }
                    };

            // The cast assumes the host is SettingsActivity and throws for any other host.
            languagePreferenceChangeEventListener = new LanguagePreferenceChangeListener((SettingsActivity) getActivity());

            // Must run before getCurrentLangCode and the summary lookups below, which all read
            // from these preferences.
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            langEntries = getResources().getStringArray(R.array.entries_lang);
            langValues = getResources().getStringArray(R.array.entryvalues_lang);

            blockEntries = getResources().getStringArray(R.array.block_after_description);
            blockValues = getResources().getStringArray(R.array.block_after_values);

            warnEntries = getResources().getStringArray(R.array.warn_in_description);
            warnValues = getResources().getStringArray(R.array.warn_in_values);

            languagePreference = findPreference(getString(R.string.key_lang));
            // The arrays must be loaded first, because getLanguageText indexes them.
            languagePreference.setSummary(getLanguageText(getCurrentLangCode()));

            pinPreferenceChangeEventListener = new PinPreferenceChangeListener(getActivity());
            pinPreference = (CheckBoxPreference) findPreference(getString(R.string.key_use_pin));

            numberOfScreensPreference = (NumberPickerPreference) findPreference(getString(R.string.key_desktop_number_of_screens));
            defaultScreenPreference = (NumberPickerPreference) findPreference(getString(R.string.key_desktop_default_screen));
            // Range starts from the stored screen count; the screen-count listener narrows it
            // later.
            defaultScreenPreference.setRange(1, DesktopUtils.getNumberOfScreens(getActivity()));

            showInfoPreference = (CheckBoxPreference) findPreference(getString(R.string.key_show_info));

            // Custom wallpaper via mobi.zalrefen.android.stock.launcher.components.views.WallpaperChooser
            findPreference(getString(R.string.key_wallpaper_string)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The result comes back to onActivityResult under this request code, where it
                    // only sets the change flag.
                    startActivityForResult(new Intent(getActivity(),
                            WallpaperChooser.class), Constants.Requests.SELECT_WALLPAPER_REQUEST);
                    return true;
                }
            });

            findPreference(getString(R.string.key_settings_whitelist_apps)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), WhitelistActivity.class));
                    return true;
                }
            });

            // Looked up with a null check, unlike the whitelist entry, because this entry may be
            // missing from the tree.
            Preference renameAppsPreference = findPreference(getString(R.string.key_remane_apps));
            if (renameAppsPreference != null) {
                renameAppsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(getActivity(), RenameActivity.class));
                        return true;
                    }
                });
            }

            final ListPreference blockPreference = (ListPreference) findPreference(getString(R.string.key_block_after));
            blockPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the ListPreference store the new value after the summary
                    // is updated.
                    setBlockAfterSummary((String) newValue, blockPreference);
                    return true;
                }
            });
            // When nothing is stored, the first value is used, so the summary matches the first
            // entry.
            setBlockAfterSummary(preferences.getString(
                    getString(R.string.key_block_after), blockValues[0]),
                    blockPreference);

            final ListPreference warningPreference = (ListPreference) findPreference(getString(R.string.key_warn_in));
            warningPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list values are parsed as integers; a value that is not numeric would
                    // throw NumberFormatException here.
                    AppUtils.showWarning(getActivity(), Integer.parseInt((String) newValue));
                    setWarnInSummary((String) newValue, warningPreference);
                    return true;
                }
            });
            setWarnInSummary(preferences.getString(
                    getString(R.string.key_warn_in), warnValues[0]),
                    warningPreference);

            PreferenceGroup restrictions = (PreferenceGroup) findPreference(getString(R.string.key_group_restrictions));
            TelephonyManager telMgr = (TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE);
            // Airplane mode is removed on API 17 and later, or on older devices whose SIM state is
            // unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 || telMgr.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
                restrictions.removePreference(findPreference(getString(R.string.key_airplane_mode)));
            }

            // The Wi-Fi switch is kept only above Froyo.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                restrictions.removePreference(findPreference(getString(R.string.key_wifi_mode)));
            }

            // The incoming-calls option is removed when the device cannot place calls.
            if (!Launcher.isCallAvailable(getActivity())) {
                ((PreferenceGroup) findPreference(getString(R.string.key_group_restrictions))).removePreference(
                        findPreference(getString(R.string.key_allow_inconimg_phone_calls)));
            }

            PreferenceGroup settingsRoot = (PreferenceGroup) findPreference(getString(R.string.key_settings_root));
            // Pro users lose the upgrade entry; everyone else keeps it, wired to purchase, with
            // the pro entries disabled.
            if (AppUtils.isPro(getActivity())) {
                settingsRoot.removePreference(
                        findPreference(getString(R.string.key_pro_setting)));
            } else {
                disableProFeatures();
            }

            // Business build: the time settings and the pin checkbox are removed, and license and
            // lock-screen customisation are wired up. Other builds drop the user-mode header, the
            // lock-screen category and the support section.
            if (Config.BuildHolder.BUILD == Config.Build.BIZ_SHELL) {
                settingsRoot.removePreference(findPreference(getString(R.string.key_settings_time)));
                // The pin checkbox is only detached from the tree; the field still refers to it,
                // so the listener calls in onResume and onPause still work on it.
                settingsRoot.removePreference(pinPreference);
                findPreference(getString(R.string.key_license_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new LicenseDialog(getActivity()).show();
                        return true;
                    }
                });

                if (AppUtils.isLicenseKeyEntered(getActivity())) {
                    // With a license key entered, the success text replaces the entry's summary.
                    setSummary(R.string.key_license_key, R.string.settings_support_license_success, null);
                }

                Preference userModeHeader = findPreference(getString(R.string.key_user_mode_header));
                if (AppUtils.isPro(getActivity())) {
                    // bind listeners to show custom summary
                    String value = preferences.getString(getString(R.string.key_user_mode_header), null);
                    // setSummary falls back to the default summary text when nothing is stored.
                    setSummary(R.string.key_user_mode_header, R.string.settings_header_user_mode_summary, value);
                    userModeHeader.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The new value is shown before it is saved, and returning true lets
                            // it be saved.
                            setSummary(R.string.key_user_mode_header, R.string.settings_header_user_mode_summary, (String) newValue);
                            return true;
                        }
                    });

                    value = preferences.getString(getString(R.string.key_lock_text), null);
                    setSummary(R.string.key_lock_text, R.string.settings_lock_text_summary, value);
                    findPreference(getString(R.string.key_lock_text)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            setSummary(R.string.key_lock_text, R.string.settings_lock_text_summary, (String) newValue);
                            return true;
                        }
                    });

                    findPreference(getString(R.string.key_lock_image)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            photoPickerIntent.setType("image/*");
                            // The chosen image comes back in onActivityResult, where it is copied
                            // into app storage.
                            startActivityForResult(photoPickerIntent, Constants.Requests.SELECT_CUSTOM_IMAGE);
                            return true;
                        }
                    });
                }
            } else {
                ((PreferenceGroup) findPreference(getString(R.string.key_category_desktop))).removePreference(
                        findPreference(getString(R.string.key_user_mode_header)));
                settingsRoot.removePreference(findPreference(getString(R.string.key_category_lock_screen)));
                settingsRoot.removePreference(findPreference("support_section"));
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The tree must be inflated here, before onActivityCreated, because every
            // findPreference call there depends on it.
            addPreferencesFromResource(R.xml.settings);
        }

        /**
         * A null or blank value shows the default summary resource; any other value is shown
         * trimmed, so "  Kids  " appears as "Kids".
         */
        private void setSummary(int preferenceKey, int summary, String currentValue) {
            if (currentValue == null || currentValue.trim().length() == 0) {
                findPreference(getString(preferenceKey)).setSummary(getString(summary));
            } else {
                findPreference(getString(preferenceKey)).setSummary(currentValue.trim());
            }
        }

        /**
         * Only the direct child groups of the root are searched for pro keys, and a group left
         * empty is removed along with them.
         */
        private void removeProFeatures() {
            // remove all pro features
            List<Preference> groupsToRemove = new ArrayList();

            PreferenceScreen root = (PreferenceScreen) findPreference(getString(R.string.key_settings_root));
            for (int i = 0; i < root.getPreferenceCount(); i++) {
                Preference preference = root.getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    // remove all pro preferences
                    PreferenceGroup group = (PreferenceGroup) preference;
                    for (Integer key : proFeatures) {
                        Preference proPreference = group.findPreference(getString(key));
                        if (proPreference != null) {
                            group.removePreference(proPreference);
                        }
                    }
                    // Groups are collected and removed after the loop, because removing from root
                    // inside the loop would shift the indices and skip the next child.
                    if (group.getPreferenceCount() == 0) {
                        // if there are no preferences in this group then remove it
                        groupsToRemove.add(group);
                    }
                }
            }

            for (Preference groupToRemove : groupsToRemove) {
                root.removePreference(groupToRemove);
            }
        }

        private void disableProFeatures() {
            // Tapping the upgrade entry starts the in-app purchase with this activity.
            findPreference(getString(R.string.key_pro_setting)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    inAppManager.purchase(getActivity());
                    return true;
                }
            });

            for (Integer key : proFeatures) {
                Preference proPreference = findPreference(getString(key));
                if (proPreference != null) {
                    proPreference.setEnabled(false);
                }
            }
        }

        /**
         * Screen indices here are zero-based, so a count of 3 keeps items on screens 0 to 2 and
         * deletes every item on screen 3 or higher.
         */
        protected void removeIllegalItemsFromDb(int numberOfScreens) {
            Iterator<ItemInfo> iter = Launcher.getModel().getDesktopItems().iterator();
            while (iter.hasNext()) {
                ItemInfo info = iter.next();
                if (info.screen >= numberOfScreens) {
                    // The item is deleted from the database and from the in-memory list, so the
                    // two stay consistent.
                    LauncherModel.deleteItemFromDatabase(getActivity(), info);
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // the model's list.
                    iter.remove();
                }
            }
        }

        /**
         * Falls back to the default language resource when no language is stored.
         */
        protected String getCurrentLangCode() {
            return preferences.getString(getString(R.string.key_lang),
                    getString(R.string.default_lang));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only successful results are handled; cancelled pickers and purchases are ignored.
            // The cases must match the request codes passed to startActivityForResult.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case Constants.Requests.SELECT_WALLPAPER_REQUEST:
                        somethingChanged = true;
                        break;
                    case Constants.Requests.SELECT_CUSTOM_IMAGE: {
                        // The content URI may only be readable for a short time, so the image is
                        // copied into private storage at once.
                        Uri selectedImage = data.getData();
                        // A fixed file name means each new pick replaces the previous image; the
                        // old file is deleted first.
                        File dst = new File(getActivity().getFilesDir(), "new_custom_lock_image.png");
                        if (dst.exists()) {
                            dst.delete();
                        }
                        Utilities.copyFromUri(getActivity(), selectedImage, dst);
                        // Parsing the absolute path gives a URI whose string is that same path,
                        // and that path string is what gets stored under the lock image key.
                        selectedImage = Uri.parse(dst.getAbsolutePath());
                        preferences.edit().putString(getString(R.string.key_lock_image), selectedImage.toString()).commit();
                        break;
                    }
                    // Purchase results are flagged as a change and then handed to the in-app
                    // manager to process.
                    case 3: // purchase
                        somethingChanged = true;
                        inAppManager.handleActivityResult(requestCode, resultCode, data);
                        break;
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listeners are attached only while the fragment is resumed, so changes made through
            // these preferences are handled only while the screen is in front.
            languagePreference.setOnPreferenceChangeListener(languagePreferenceChangeEventListener);
            pinPreference.setOnPreferenceChangeListener(pinPreferenceChangeEventListener);
            numberOfScreensPreference.setOnPreferenceChangeListener(numberOfScreensChangeEventListener);
            // The default-screen and show-info preferences only need to flag a change, so each
            // resume gives them a plain flag-setting listener.
            defaultScreenPreference.setOnPreferenceChangeListener(new ModifyPreferenceChangeListener());
            showInfoPreference.setOnPreferenceChangeListener(new ModifyPreferenceChangeListener());
        }

        @Override
        public void onPause() {
            super.onPause();
            // Detaching the listeners mirrors onResume, so a paused fragment reacts to none of
            // these changes.
            pinPreference.setOnPreferenceChangeListener(null);
            languagePreference.setOnPreferenceChangeListener(null);
            numberOfScreensPreference.setOnPreferenceChangeListener(null);
            defaultScreenPreference.setOnPreferenceChangeListener(null);
            showInfoPreference.setOnPreferenceChangeListener(null);

            if (somethingChanged) {
                // commit writes the flag synchronously, so it is on disk before the activity goes
                // on to stop.
                preferences.edit().putBoolean(getString(R.string.key_settings_changed), true).commit();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Start and stop are reported to AppUtils with the host activity, paired across
            // onStart and onStop.
            AppUtils.onActivityStart(getActivity());
        }

        @Override
        public void onStop() {
            super.onStop();
            AppUtils.onActivityStop(getActivity());
        }

        /**
         * Inner, non-static class, so it can set the enclosing fragment's flag; the screen-count
         * listener extends it and calls super.
         */
        public class ModifyPreferenceChangeListener implements
                OnPreferenceChangeListener {

            /**
             * Marks the settings as changed.
             */
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                somethingChanged = true;
                // Returning true accepts the new value, so the preference stores it.
                return true;
            }
        }

        /**
         * Called by the activity's somethingChanged so that code outside the fragment can raise
         * the same flag.
         */
        public void somethingChanged() {
            somethingChanged = true;
        }

    }

}
