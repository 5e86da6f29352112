/*
 * Switches the launcher between kid mode and parent mode, keeping the choice both in the
 * "kidsMode" preference and in an in-memory flag. Entering kid mode hides the app drawer, starts
 * the apps scanner service with the package names of desktop apps, folder apps and whitelisted
 * apps, and registers the receiver for the scanner's restart broadcast. Entering parent mode stops
 * that service and receiver, shows the drawer, and can show a rating dialog once a stored counter
 * reaches six. onLauncherDestroyed tears down the same service, receiver and handler message. The
 * static isParentMode reads only the preference, so it works without an instance.
 */
package com.meldaro.kidsshell;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.SlidingDrawer;

import com.meldaro.kidsshell.dialogs.RateOurAppDialog;
import com.meldaro.kidsshell.service.AppsScannerService;
import com.meldaro.kidsshell.settings.whitelist.WhitelistActivity;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.utilities.Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.zalrefen.android.stock.launcher.ApplicationInfo;
import mobi.zalrefen.android.stock.launcher.FilesFolderInfo;
import mobi.zalrefen.android.stock.launcher.ItemInfo;
import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.UserFolderInfo;

public class ModeSwitch {

    /**
     * Threshold for the rating dialog: it shows when the stored launch counter becomes exactly
     * this value, and counting stops once the counter passes it.
     */
    private static final int MAX_LAUNCH_COUNT = 6;

    private final Launcher launcher;
    private final SharedPreferences preferences;
    private final SlidingDrawer mDrawer;
    private final BroadcastReceiver scannerReceiver;
    private final View parentTextView;

    private RateOurAppDialog rateDialog;

    /**
     * Starts false and is flipped last by setKidMode and setParentMode, after the text helpers
     * have read the old value. As a result, showParentModeText shows the text only when coming
     * from kid mode, and removeParentModeText hides it only when leaving parent mode.
     */
    private boolean isParentMode = false;

    public ModeSwitch(Launcher launcher, SlidingDrawer mDrawer, BroadcastReceiver scannerReceiver) {
        this.launcher = launcher;
        preferences = PreferenceManager.getDefaultSharedPreferences(launcher);
        this.mDrawer = mDrawer;
        this.scannerReceiver = scannerReceiver;
        parentTextView = launcher.findViewById(R.id.parent_mode_text);
    }

    public void setKidMode() {
        String actionBarTitle = launcher.getString(R.string.menu_kid_mode);

        // Only the biz-shell build with pro lets the user replace the title. A custom header that
        // is blank after trimming falls back to the default kid-mode title.
        if (Config.BuildHolder.BUILD == Config.Build.BIZ_SHELL && AppUtils.isPro(launcher)) {
            actionBarTitle = preferences.getString(launcher.getString(R.string.key_user_mode_header), actionBarTitle).trim();
            if (actionBarTitle.length() == 0) {
                actionBarTitle = launcher.getString(R.string.menu_kid_mode);
            }
        }

        // commit writes synchronously, so the static isParentMode(Context) reports kid mode as
        // soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(launcher).edit().putBoolean("kidsMode", true).commit();
        launcher.getSupportActionBar().setTitle(actionBarTitle);

        // The drawer is closed before being hidden, so parent mode later makes it visible in its
        // closed state.
        if (mDrawer.isOpened()) {
            mDrawer.close();
        }
        mDrawer.setVisibility(View.GONE);

        // The allowed package names go to the scanner as a string-array extra. The receiver
        // registered next listens for the scanner's restart broadcast and is unregistered again
        // when leaving kid mode.
        Intent service = new Intent(launcher, AppsScannerService.class);
        service.putExtra("allowed_apps", getAllowedApps());
        launcher.startService(service);
        launcher.registerReceiver(scannerReceiver, new IntentFilter("com.meldaro.kidsshell.allowed_app_to_be_restarted"));

        removeParentModeText();

        // Removing pending message 1 before sending it leaves at most one queued. setParentMode
        // and onLauncherDestroyed only remove it.
        launcher.menuHandler.removeMessages(1);
        launcher.menuHandler.sendEmptyMessage(1);
        isParentMode = false;
    }

    /**
     * Builds package names from every desktop app shortcut, every app inside user folders and the
     * whitelist, deduplicated by the set. Shortcuts whose intent has no component are skipped, and
     * files folders add nothing. Any other item type throws IllegalArgumentException, which aborts
     * setKidMode after the preference and drawer changes but before the service starts.
     */
    private String[] getAllowedApps() {
        final List<ItemInfo> items = Launcher.getModel().getDesktopItems();

        final Set<String> pkgSet = new HashSet<String>();
        for (int i = 0; i < items.size(); i++) {
            final ItemInfo item = items.get(i);

            if (item instanceof ApplicationInfo) {
                ComponentName componentName = ((ApplicationInfo) item).intent.getComponent();
                if (componentName != null) {
                    pkgSet.add(componentName.getPackageName());
                }
            } else if (item instanceof UserFolderInfo) {
                final UserFolderInfo folderInfo = (UserFolderInfo) item;

                for (final ApplicationInfo appinfo : folderInfo.contents) {
                    ComponentName componentName = appinfo.intent.getComponent();
                    if (componentName != null) {
                        pkgSet.add(componentName.getPackageName());
                    }
                }
            } else if (!(item instanceof FilesFolderInfo)) {
                throw new IllegalArgumentException("Unsupported item info: " + item);
            }
        }

        pkgSet.addAll(WhitelistActivity.getWhitelistApps(launcher));

        return pkgSet.toArray(new String[pkgSet.size()]);
    }

    public void setParentMode(boolean checkLikeDialog) {
        // Resets the stored kid_mode_passed_time to 0 on every switch into parent mode.
        preferences.edit().putLong("kid_mode_passed_time", 0L).commit();

        launcher.getSupportActionBar().setTitle(R.string.menu_parent_mode);

        if (checkLikeDialog) {
            checkLikeDialog();
        }

        mDrawer.setVisibility(View.VISIBLE);

        // unregisterScannerReceiver swallows the exception thrown when the receiver is not
        // registered, so calling setParentMode while already in parent mode does not crash.
        stopScannerService();
        unregisterScannerReceiver();
        showParentModeText();

        launcher.menuHandler.removeMessages(1);

        isParentMode = true;

        // The preference is written last, after the UI and service changes, whereas setKidMode
        // writes it before them.
        PreferenceManager.getDefaultSharedPreferences(launcher).edit().putBoolean("kidsMode", false).commit();
    }

    /**
     * The counter grows on each call while it is at most 6, so it stops at 7, and the dialog shows
     * only on the call that takes it from 5 to 6. Example: stored 5 becomes 6 and the dialog
     * shows; stored 6 becomes 7 with no dialog; stored 7 stays unchanged.
     */
    private void checkLikeDialog() {
        int launchCount = preferences.getInt("Launcher:LaunchCount", 0);
        if (launchCount <= MAX_LAUNCH_COUNT) {
            launchCount++;
            preferences.edit().putInt("Launcher:LaunchCount", launchCount).commit();

            if (launchCount == MAX_LAUNCH_COUNT) {
                rateDialog = new RateOurAppDialog(launcher);
                // A BadTokenException, thrown when the launcher's window can no longer host a
                // dialog, is ignored so the mode switch still finishes.
                try {
                    rateDialog.createDialog().show();
                } catch (WindowManager.BadTokenException e) {
                    // ignore
                }
            }
        }
    }

    private void stopScannerService() {
        Intent service = new Intent(launcher, AppsScannerService.class);
        launcher.stopService(service);
    }

    private void unregisterScannerReceiver() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // second teardown. Every exception is swallowed so the teardown continues.
            launcher.unregisterReceiver(scannerReceiver);
        } catch (Exception ignored) {

        }
    }

    private void showParentModeText() {
        // "Show info" in the settings, on by default, decides whether the text shows at all.
        if (!isParentMode && preferences.getBoolean(launcher.getString(R.string.key_show_info), true)) {
            parentTextView.setVisibility(View.VISIBLE);
        }
    }

    /** After a settings change, parent mode shows its text by "Show info"; kid mode shows none. */
    public void applyShowInfo() {
        if (isParentMode) {
            parentTextView.setVisibility(preferences.getBoolean(launcher.getString(R.string.key_show_info), true) ? View.VISIBLE : View.GONE);
        }
    }

    private void removeParentModeText() {
        if (isParentMode) {
            parentTextView.setVisibility(View.GONE);
        }
    }

    /**
     * kidModeTimer only decides whether the stored passed time is cleared. The rest of the
     * teardown always runs and leaves both the in-memory flag and the kidsMode preference
     * unchanged.
     */
    public void onLauncherDestroyed(boolean kidModeTimer) {
        if (kidModeTimer) {
            preferences.edit().putLong("kid_mode_passed_time", 0L).commit();
        }

        launcher.menuHandler.removeMessages(1);

        removeParentModeText();
        unregisterScannerReceiver();
        stopScannerService();
    }

    public boolean isParentMode() {
        return isParentMode;
    }

    /**
     * Reads only the preference, so it reports parent mode when kidsMode was never written. It can
     * disagree with an instance's flag, which starts false.
     */
    public static boolean isParentMode(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("kidsMode", false);
    }

}
