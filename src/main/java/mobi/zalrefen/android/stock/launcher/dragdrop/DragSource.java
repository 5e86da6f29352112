package mobi.zalrefen.android.stock.launcher.dragdrop;

import mobi.zalrefen.android.stock.launcher.drag.DragObject;

/**
 * A view that takes drops. x and y are the finger position in this view's coordinates, xOffset
 * and yOffset the finger position inside the dragged view, data the dragged item.
 */
public interface DragSource {
    void onDrop(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object data);

    void onDragEnter(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object data);

    void onDragOver(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object data);

    void onDragExit(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object data);

    boolean acceptDrop(DragObject d, int x, int y, int xOffset, int yOffset, Object data);
}
