package mobi.zalrefen.android.stock.launcher.folders;

import mobi.zalrefen.android.stock.launcher.ItemInfo;

/**
 * A folder on the desktop.
 */
public class FolderInfo extends ItemInfo {
    public CharSequence title;
}
