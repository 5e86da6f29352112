/*
 * Reads and writes the system airplane-mode setting, and unregisters broadcast receivers without
 * letting a receiver that is not registered throw.
 */
package com.meldaro.kidsshell.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class SettingsUtils {
    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, so it counts as off.
        return Settings.System.getInt(
            context.getContentResolver(),
            Settings.System.AIRPLANE_MODE_ON,
            0
        ) != 0;
    }

    /**
     * Writes the opposite of isEnabled as the airplane mode setting and broadcasts the change.
     */
    public static void setAirplaneMode(Context context, boolean isEnabled) {
        Settings.System.putInt(
            context.getContentResolver(),
            Settings.System.AIRPLANE_MODE_ON,
            isEnabled ? 0 : 1
        );

        // The broadcast's state extra matches the value just written: it is true when 1 was
        // stored.
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", !isEnabled);
        context.sendBroadcast(intent);
    }

    public static void doUnregisterReceiver(BroadcastReceiver receiver, Context context) {
        try {
            // An IllegalArgumentException is thrown when the receiver is not registered. It is
            // logged through AppUtils.e and swallowed, so a repeated call does not crash the
            // caller.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            AppUtils.e(e);
        }
    }
}
