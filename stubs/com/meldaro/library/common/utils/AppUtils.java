// Replacement for the maker's own common library (com.meldaro.library.common), which is not fetched.
// Not to be confused with the project's own com.meldaro.kidsshell.utilities.AppUtils.
package com.meldaro.library.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public final class AppUtils {
    /**
     * Known to be shared by many devices of one early Android release, so it identifies none.
     */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private static final String PREFS = "com.meldaro.library.common.device";
    private static final String KEY_INSTALL_ID = "install_id";

    private AppUtils() {
    }

    /**
     * A stable id of this device in the form XXXX-XXXX-XXXX (12 hex digits): a hash of
     * Settings.Secure.ANDROID_ID, or, where the device gives none, of a random id made once and kept
     * in the app's private preferences.
     */
    public static String getUniqueDeviceId(Context context) {
        String source = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (source == null || source.isEmpty() || BROKEN_ANDROID_ID.equals(source)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            source = prefs.getString(KEY_INSTALL_ID, null);
            if (source == null) {
                source = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_INSTALL_ID, source).commit();
            }
        }
        String hex = sha1Hex(source).substring(0, 12).toUpperCase(Locale.US);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12);
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
