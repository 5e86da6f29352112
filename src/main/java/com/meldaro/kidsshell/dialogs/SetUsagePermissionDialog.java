/*
 * Shows a non-cancelable alert explaining that usage access is needed, with two outcomes. OK
 * stores a true boolean flag in the default shared preferences and then opens the system usage
 * access settings screen. Exit records a tracking event, logs it and finishes the hosting
 * activity.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.library.common.utils.Log;

/**
 * Dialog for showing message that usage stats is required for this app
 * Allows to redirect user to usage stats settings activity
 */
public class SetUsagePermissionDialog extends DialogFragment {

  /**
   * Takes no arguments, so a plain constructor call is enough and nothing is put in the fragment's
   * arguments.
   */
  public static SetUsagePermissionDialog newInstance() {
    return new SetUsagePermissionDialog();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setMessage(R.string.dialogs_usage_access)
        .setPositiveButton(R.string.dialogs_button_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // save to preferences if check should be executed
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // commit() writes synchronously, so the flag is stored before the settings screen
            // takes the foreground.
            prefs.edit().putBoolean("mobi.zalrefen.android.stock.launcher.CHECK", true).commit();

            // show usage settings
            getActivity().startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
          }
        })
        .setNegativeButton(R.string.dialogs_button_exit, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AppUtils.trackEvent(getActivity(), "dialogs", "usage_access", "denied");
            Log.e("dialogs, usage_access, denied");

            // The hosting activity is closed, not just the dialog, so refusing access leaves the
            // screen entirely.
            getActivity().finish();
          }
        })
        .setCancelable(false)
        .create();
  }

}
