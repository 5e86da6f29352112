package mobi.zalrefen.android.stock.launcher.dragdrop.items;

import mobi.zalrefen.android.stock.launcher.ApplicationInfo;

/**
 * An application item as the model loads it and as it is dragged, dropped and held in folders.
 */
public class ItemInfoCopy extends ApplicationInfo {
}
