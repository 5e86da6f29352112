// Replacement for the maker's own common library (com.meldaro.library.common), which is not fetched.
package com.meldaro.library.common.utils;

/**
 * Thin wrapper over android.util.Log that tags each message with the simple name of the calling
 * class.
 */
public final class Log {
    private Log() {
    }

    public static void e(String message) {
        android.util.Log.e(callerTag(), message);
    }

    private static String callerTag() {
        // [0] is callerTag, [1] the Log method, [2] its caller.
        String name = new Throwable().getStackTrace()[2].getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
