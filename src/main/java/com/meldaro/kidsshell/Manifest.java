/*
 * Holds the permission name strings for reading and writing the launcher's settings as string
 * constants.
 */
package com.meldaro.kidsshell;

public final class Manifest {
    public static final class permission {
        public static final String READ_SETTINGS="mobi.zalrefen.android.stock.launcher.permission.READ_SETTINGS";
        public static final String WRITE_SETTINGS="mobi.zalrefen.android.stock.launcher.permission.WRITE_SETTINGS";
    }
}
