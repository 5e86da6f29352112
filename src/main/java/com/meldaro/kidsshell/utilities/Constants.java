/*
 * Gathers shared constant values in nested interfaces: wallpaper and lock-image file names,
 * request codes for activity results, handler message ids, delays, dialog ids and settings keys.
 */
package com.meldaro.kidsshell.utilities;

public interface Constants {
    /**
     * This is not a compile-time constant. It is read from the active Build once, when the
     * interface is first initialized, and then stays fixed. Config.BuildHolder.BUILD must
     * therefore be set before that point, because a null BUILD makes the initialization fail.
     */
    String DEFAULT_WALLPAPER_ID = Config.BuildHolder.BUILD.defaultWallpaper;
    String CUSTOM_WALLPAPER_ID = "custom.png";
    String NEW_CUSTOM_WALLPAPER_ID = "new_custom.png";
    String TEMP_CUSTOM_WALLPAPER_ID = "temp_custom_wallpaper.png";
    String NEW_CUSTOM_LOCK_IMAGE_ID = "new_custom_lock_image.png";

    String DEFAULT_LOCALE = "default";

    interface Requests {
        /**
         * The codes 0 to 8 are all distinct, so each activity result can be told apart by its code
         * alone.
         */
        int SELECT_WALLPAPER_REQUEST = 0;
        int SELECT_CUSTOM_IMAGE = 1;
        int CROP_CUSTOM_IMAGE = 2;
        int BUY_PRO_VERSION = 3;
        int SELECT_FOLDER = 4;
        int OPEN_FILE = 5;
        int REQUEST_CREATE_APPWIDGET = 6;
        int REQUEST_PICK_SHORTCUT = 7;
        int REQUEST_PICK_APPWIDGET = 8;

        String MARKET_DIALOG_KEY_TITLE = "app_title";
        String MARKET_DIALOG_KEY_PACKAGE = "app_package";

        String SHELL_SELECTED_KEY = "shell_selected";
    }

    interface Messages {
        int APP_SCAN = 0;
        int HIDE_SPLASH = 1;
        int REMOVE_PHONE_PACKAGE = 2;
        int REMOVE_SYSTEM_UI_PACKAGE = 3;
    }

    interface Delays {
        int SPLASH_DELAY = 5000;
        int NOW = 0;
        long SCAN_DELAY = 200;
        long TIMER_UPDATE_DELAY = 10000;
    }

    interface Dialogs {
        int DIALOG_BUY_OUR_APP = 2;
        int DIALOG_CREATE_SHORTCUT = 3;
        int DIALOG_CALCULATOR = 4;
        int DIALOG_PASSWORD = 5;
        int DIALOG_BUY_PRO = 6;
        int DIALOG_USAGE_ACCESS = 7;
    }

    interface Settings {
        String KEY_LAUNCH_COUNT = "Launcher:LaunchCount";
        String KEY_IS_FIRST_LAUNCHER_LAUNCH = "Launcher:isFirstLaunch";
        String KEY_WIZARD_FINISHED = "KidsShell:wizardFinished";

        int LAUNCH_NUM = 6;

        /**
         * Each value is the upper bound of the range named by the constant. For example, a level
         * of 30 is above 15 and at most 40, so it falls in the 15-40 range.
         */
        int BATTERY_LEVEL_0_15 = 15;
        int BATTERY_LEVEL_15_40 = 40;
        int BATTERY_LEVEL_40_60 = 60;
        int BATTERY_LEVEL_60_90 = 90;
    }
}
