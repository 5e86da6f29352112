package com.meldaro.kidsshell.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.meldaro.kidsshell.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.components.views.WallpaperChooser;

public class AppUtils {
    private static final String TAG = "KidsShell";

    public interface OnAppSelected {
        void onSelection(Intent intent);
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * The flag is written only by InAppManager, from the billing answer.
     */
    public static boolean isPro(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_is_pro), false);
    }

    /**
     * Set by LicenseDialog once a valid key was accepted.
     */
    public static boolean isLicenseKeyEntered(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_license_key), false);
    }

    /**
     * Starts the Launcher in a fresh task, so every screen is created again with the stored
     * settings (language, pro flag), and closes the calling activity.
     */
    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, Launcher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Tells the kid how many minutes of play time are left, e.g. "5 min left".
     */
    public static void showWarning(Context context, int minutes) {
        Toast.makeText(context, minutes + " " + context.getString(R.string.settings_warn_left_min), Toast.LENGTH_LONG).show();
    }

    /**
     * Collapses the notification shade (needs EXPAND_STATUS_BAR) and closes system dialogs.
     */
    public static void hideStatusBar(Context context) {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Object statusBar = context.getSystemService("statusbar");
            if (statusBar != null) {
                statusBar.getClass().getMethod("collapsePanels").invoke(statusBar);
            }
        } catch (Exception ignored) {
            // not every system lets an app collapse it; called every 200 ms, so not logged
        }
    }

    public static void onActivityStart(Activity activity) {
        trackEvent(activity, "activity", "start", activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Activity activity) {
        trackEvent(activity, "activity", "stop", activity.getClass().getSimpleName());
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        EasyTracker.getInstance(context).send(category, action, label);
    }

    /**
     * Opens the package's page in the store app, or in a browser when there is no store app.
     */
    public static void openGooglePlay(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.MARKET.getAppUri(packageName)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(Config.MARKET.getWebUrl(packageName)));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException noBrowser) {
                e(noBrowser);
            }
        }
    }

    public static String getMimeType(String ext) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return type != null ? type : "*/*";
    }

    /**
     * A content Uri of the app's FileProvider for the file (a relative name stands for a file in
     * the cache folder), or a file Uri where the provider does not cover its folder.
     */
    public static Uri getFileUri(Context context, File file) {
        File target = file.isAbsolute() ? file : new File(context.getCacheDir(), file.getName());
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".generic_file_provider", target);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(target);
        }
    }

    /**
     * Lists the apps that can view the file. The chosen one is stored for the extension the way
     * FileTypesActivity reads it (its intent URI under the extension, the extension added to
     * key_used_extensions as "ext,"); the listener gets the intent that views the file with it.
     */
    public static void createAppChooser(final Activity activity, File file, final String ext, final OnAppSelected listener) {
        final String type = getMimeType(ext);
        final Uri uri = getFileUri(activity, file);
        Intent query = new Intent(Intent.ACTION_VIEW);
        query.setDataAndType(uri, type);
        PackageManager pm = activity.getPackageManager();
        final ArrayList<WallpaperChooser.ChooserItem> items = new ArrayList<WallpaperChooser.ChooserItem>();
        for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
            WallpaperChooser.ChooserItem item = new WallpaperChooser.ChooserItem();
            item.icon = info.loadIcon(pm);
            item.label = info.loadLabel(pm);
            item.intent = new Intent(Intent.ACTION_VIEW)
                    .setType(type)
                    .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            items.add(item);
        }
        if (items.isEmpty()) {
            Toast.makeText(activity, R.string.app_chooser_no_apps, Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_chooser_title)
                .setAdapter(new WallpaperChooser.CropSelectorAdapter(activity, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent stored = items.get(which).intent;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        String key = activity.getString(R.string.key_used_extensions);
                        String usedExts = prefs.getString(key, "");
                        if (!("," + usedExts).contains("," + ext + ",")) {
                            usedExts = usedExts + ext + ",";
                        }
                        prefs.edit()
                                .putString(ext, stored.toUri(Intent.URI_INTENT_SCHEME))
                                .putString(key, usedExts)
                                .commit();
                        Intent view = new Intent(stored);
                        view.setDataAndType(uri, type);
                        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        listener.onSelection(view);
                    }
                })
                .setNegativeButton(R.string.dialogs_button_cancel, null)
                .create().show();
    }
}
