package mobi.zalrefen.android.stock.launcher;

import android.content.Context;
import android.preference.PreferenceManager;

import com.meldaro.kidsshell.R;

/**
 * Desktop layout: screens from the settings, grid size from resources.
 */
public class DesktopUtils {

    /**
     * 1-based number of the screen the desktop opens on.
     */
    public static int getDefaultScreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                context.getString(R.string.key_desktop_default_screen),
                context.getResources().getInteger(R.integer.desktop_default_screen));
    }

    public static int getNumberOfScreens(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                context.getString(R.string.key_desktop_number_of_screens),
                context.getResources().getInteger(R.integer.desktop_number_of_screens));
    }

    /**
     * Cells along the screen's short side (columns in portrait).
     */
    public static int getShortAxisCells(Context context) {
        return context.getResources().getInteger(R.integer.desktop_short_axis_cells);
    }

    /**
     * Cells along the screen's long side (rows in portrait).
     */
    public static int getLongAxisCells(Context context) {
        return context.getResources().getInteger(R.integer.desktop_long_axis_cells);
    }
}
