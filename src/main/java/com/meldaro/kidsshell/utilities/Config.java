/*
 * Holds fixed build settings and the shell variants. Each Build constant bundles a password, a
 * default wallpaper, the wallpapers offered, a package list and a Base64 key. BuildHolder.BUILD
 * selects the active variant and starts as null, so it must be assigned before code such as
 * Constants reads it.
 */
package com.meldaro.kidsshell.utilities;

import com.meldaro.library.common.markets.Market;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {
    public static final boolean DEBUG = false;

    public static final Market MARKET = Market.GOOGLE_PLAY;

    public static final boolean IS_IN_APP_SUPPORTED = true;

    public static class BuildHolder {
        /**
         * This field is not final, so the active variant can be chosen at run time.
         */
        public static Build BUILD = null;
    }

    public enum Build {
        KIDS_SHELL(
            "YOUR_KIDS_SHELL_PASSWORD",
            "wa_wallpaper_7.jpg",
            Arrays.asList("wa_wallpaper_0.jpg", "wa_wallpaper_1.png", "wa_wallpaper_2.png",
                "wa_wallpaper_3.jpg", "wa_wallpaper_5.jpg", "wa_wallpaper_6.jpg",
                "wa_wallpaper_7.jpg", "wa_wallpaper_8.jpg", "wa_wallpaper_9.jpg",
                "wa_wallpaper_10.jpg"),
            new ArrayList<String>(),
            "YOUR_KIDS_SHELL_BASE64_LICENSE_KEY"
        ),
        BIZ_SHELL(
            "YOUR_BIZ_SHELL_PASSWORD",
            "wa_wallpaper_4.png",
            Arrays.asList("wa_wallpaper_4.png", "wa_wallpaper_5.jpg", "wa_wallpaper_6.jpg",
                "wa_wallpaper_7.jpg", "wa_wallpaper_8.jpg", "wa_wallpaper_9.jpg",
                "wa_wallpaper_10.jpg"),
            Arrays.asList(
                "com.programmisty.android.airmeettablet", // AirMeet
                "com.google.android.apps.maps", // Google Maps
                "ru.yandex.yandexnavi", // Яндекс.Навигатор
                "cityguide.probki.net", // Яндекс.Пробки
                "com.google.android.gm", // Gmail
                "com.google.android.talk", // Hangouts
                "com.android.phone", // Phone
                "com.android.browser", // Browser
                "com.android.chrome", // Chrome
                "com.android.calendar" // Calendar
            ),
            "YOUR_BIZ_SHELL_BASE64_LICENSE_KEY"
        );

        /**
         * These fields are public and not final, so any caller can change a variant's values for
         * the whole process.
         */
        public String password;
        public String defaultWallpaper;
        public List<String> wallpapers;
        public List<String> packages;

        public String base64key;

        Build(String password, String defaultWallpaper, List<String> wallpapers, List<String> packages, String base64key) {
            this.password = password;
            this.defaultWallpaper = defaultWallpaper;
            this.wallpapers = wallpapers;
            this.packages = packages;
            this.base64key = base64key;
        }
    }
}
