package mobi.zalrefen.android.stock.launcher.dragdrop.items;

/**
 * What a drop target needs to know about dragged data: its type and the container it comes from.
 */
public class DropInfo {
    /**
     * One of the ItemInfo.ITEM_TYPE_* values.
     */
    public int itemType;
    /**
     * Id of the holding container: ItemInfo.CONTAINER_DESKTOP, a user folder's id, or -1 when not
     * stored.
     */
    public long container = -1;
}
