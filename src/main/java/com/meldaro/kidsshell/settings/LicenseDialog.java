/*
 * Shows a non-cancelable dialog with the device id and a license key field, and checks the entered
 * key against a key derived from that device id. Tapping the id or its label copies the id to the
 * clipboard. The accept handler is installed in the show listener and stays open on a wrong key.
 * On the first valid key it stores the license flags and restarts the app. If a license is already
 * recorded, the field shows the expected key, formatted and locked, and accepting only closes the
 * dialog.
 */
package com.meldaro.kidsshell.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldaro.kidsshell.R;
import com.meldaro.library.common.utils.AppUtils;

public class LicenseDialog {
    private Context context;
    private AlertDialog alertDialog;

    /**
     * Output alphabet of 36 characters; every key character is picked from it by an index taken
     * modulo its length.
     */
    private static String symbols = "1234567890abcdefghijklmnopqrstuvwxyz";
    /**
     * Applied by position, cycling every eight characters through i % salt.length.
     */
    private static int[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };

    public LicenseDialog(final Activity activity) {
        context = activity;
        View v = LayoutInflater.from(activity).inflate(R.layout.settings_license_key, null);

        View.OnClickListener copyToClipboardOnClick = new View.OnClickListener() {
			@Override public void onClick(View view) {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", AppUtils.getUniqueDeviceId(activity));
				clipboard.setPrimaryClip(clip);
				showToast(R.string.settings_support_license_copied);
			}
        };

        TextView deviceIdText = (TextView) v.findViewById(R.id.settings_license_device_text);
        deviceIdText.setOnClickListener(copyToClipboardOnClick);
        TextView deviceId = (TextView) v.findViewById(R.id.settings_license_device_id);
        deviceId.setText(AppUtils.getUniqueDeviceId(activity));
        deviceId.setOnClickListener(copyToClipboardOnClick);

        // The accept button gets a null listener here; its real handler is attached in onShow so
        // that a wrong key does not close the dialog.
        alertDialog = new AlertDialog.Builder(activity)
        	.setView(v)
        	.setCancelable(false)
        	.setNegativeButton(R.string.dialogs_button_cancel, null)
        	.setPositiveButton(R.string.dialogs_button_accept, null)
        	.create();

        final EditText keyEditor = (EditText) v.findViewById(R.id.settings_license_key_editor);
        if (com.meldaro.kidsshell.utilities.AppUtils.isLicenseKeyEntered(activity)) {
            keyEditor.setText(formatKey(generateLocalKey()));
            keyEditor.setEnabled(false);
        }

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(final DialogInterface dialog) {
                // The button is looked up when the dialog is shown, because that is when it exists
                // to attach a listener to.
                Button acceptButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (acceptButton != null) {
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            if (isValidLicenseKey(keyEditor.getText().toString())) {
                                dialog.dismiss();
                                // When a license was already recorded, a valid key only dismisses
                                // the dialog, with no event, writes or restart.
                                if (!com.meldaro.kidsshell.utilities.AppUtils.isLicenseKeyEntered(activity)) {
                                    com.meldaro.kidsshell.utilities.AppUtils.trackEvent(activity, "settings", "license", "activated");
                                    // commit() writes synchronously, so both flags are stored
                                    // before restart() runs.
                                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                        .putBoolean(activity.getString(R.string.key_license_key), true)
                                        .commit();
                                    showToast(R.string.settings_support_license_success);
                                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                        .putBoolean(activity.getString(R.string.key_settings_changed), true)
                                        .commit();
                                    com.meldaro.kidsshell.utilities.AppUtils.restart(activity);
                                }
                            } else {
                                com.meldaro.kidsshell.utilities.AppUtils.trackEvent(activity, "settings", "license", "failed");
                                showToast(R.string.settings_support_license_failed);
                            }
                        }
                    });
                }
            }
        });
    }

    private String formatKey(String key) {
        // Keys whose length is not 12 are returned unchanged. The generated key is as long as the
        // device id without dashes, so only 12-character ids are grouped.
        if (key == null || key.length() != 12) {
            return key;
        }

        // Splits the key into three groups of four, so "abcd1234efgh" becomes "abcd-1234-efgh".
        return key.substring(0, 4) + "-" + key.substring(4, 8) + "-" + key.substring(8, 12);
    }

    private void showToast(int textId) {
        Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
    }

    private boolean isValidLicenseKey(String licenseKey) {
        // Input is lowercased and stripped of dashes before comparing, so "ABCD-1234-EFGH" matches
        // the generated "abcd1234efgh".
        return licenseKey != null && generateLocalKey().equalsIgnoreCase(licenseKey.toLowerCase().replace("-", ""));
    }

    // Derives the expected license key from the device id.
    private String generateLocalKey() {
        String id = AppUtils.getUniqueDeviceId(context);
        id = id.toLowerCase().replace("-", "");
        char[] s = id.toCharArray();
        // mix is the XOR of every character code, so changing any id character can change every
        // output character.
        int mix = 0;
        for (int i = 0; i < id.length(); i++) {
            mix ^= (s[i]);
        }
        for (int i = 0; i < id.length(); i++) {
            // Each character code plus its position, mix and the cyclic salt is reduced modulo 36
            // and mapped into symbols; the result keeps the cleaned id's length.
            s[i] = symbols.charAt((s[i] + i + mix + salt[i % salt.length]) % symbols.length());
        }
        return new String(s);
    }

    public void show() {
        // Showing the dialog fires the show listener, which is what attaches the accept handler.
        alertDialog.show();
    }
}
