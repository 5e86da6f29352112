package mobi.zalrefen.android.stock.launcher.drag;

import android.view.View;

/**
 * Where a drag started. It is told the view the item was dropped on (null when none) and whether
 * the drop was taken.
 */
public interface DragObject {
    void onDragEnd(View target, boolean success);
}
