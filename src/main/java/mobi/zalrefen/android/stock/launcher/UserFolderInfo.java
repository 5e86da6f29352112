package mobi.zalrefen.android.stock.launcher;

import java.util.ArrayList;

import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;
import mobi.zalrefen.android.stock.launcher.folders.FolderIcon;
import mobi.zalrefen.android.stock.launcher.folders.FolderInfo;

/**
 * A folder of apps. Its items are stored with this folder's id as their container.
 */
public class UserFolderInfo extends FolderInfo {
    public ArrayList<ItemInfoCopy> contents = new ArrayList<>();
    /**
     * The desktop icon showing this folder, set by FolderIcon.create.
     */
    public FolderIcon folderIcon;

    public UserFolderInfo() {
        itemType = ITEM_TYPE_USER_FOLDER;
    }

    public void add(ItemInfoCopy item) {
        contents.add(item);
    }
}
