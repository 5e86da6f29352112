package mobi.zalrefen.android.stock.launcher;

import mobi.zalrefen.android.stock.launcher.dragdrop.items.DropInfo;

/**
 * An item of the launcher database: its row id and where it sits. Screens are 0-based.
 */
public class ItemInfo extends DropInfo {
    public static final int ITEM_TYPE_APPLICATION = 0;
    public static final int ITEM_TYPE_SHORTCUT = 1;
    public static final int ITEM_TYPE_USER_FOLDER = 2;
    public static final int ITEM_TYPE_FILES_FOLDER = 3;

    public static final int CONTAINER_DESKTOP = -100;

    /**
     * Database row id, -1 until stored.
     */
    public long id = -1;
    public int screen = -1;
    public int cellX = -1;
    public int cellY = -1;
}
