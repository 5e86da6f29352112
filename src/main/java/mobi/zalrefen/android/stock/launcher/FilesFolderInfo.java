package mobi.zalrefen.android.stock.launcher;

import mobi.zalrefen.android.stock.launcher.folders.FolderInfo;

/**
 * A desktop folder showing the files of a directory.
 */
public class FilesFolderInfo extends FolderInfo {
    /**
     * Absolute path of the directory.
     */
    public String path;

    public FilesFolderInfo() {
        itemType = ITEM_TYPE_FILES_FOLDER;
    }
}
