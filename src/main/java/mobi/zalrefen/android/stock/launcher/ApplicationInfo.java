package mobi.zalrefen.android.stock.launcher;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An application or shortcut: what it shows and the intent it launches. A custom icon is stored
 * with the item; otherwise the icon comes from the package manager.
 */
public class ApplicationInfo extends ItemInfo {
    public CharSequence title;
    public Intent intent;
    public Drawable icon;
    public boolean customIcon;
}
