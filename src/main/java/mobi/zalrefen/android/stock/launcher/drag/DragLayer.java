/*
 * While a drag runs, routes touches to drop targets instead of the children. startDrag snapshots
 * the view into a bitmap, notes where the finger grabbed it and sets dragInfo, which switches
 * dispatchTouchEvent into drag mode. Each later event looks up the target under the finger anew
 * and calls exit, enter and over on moves, or acceptDrop and then onDrop on release. endDrag
 * clears all drag state before telling the source how the drag ended. lastX and lastY are kept on
 * every event, even outside a drag, so startDrag must follow a touch.
 */
package mobi.zalrefen.android.stock.launcher.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mobi.zalrefen.android.stock.launcher.dragdrop.DragSource;

/**
 * Root of the launcher's window. While a drag runs it takes every touch event, draws the dragged
 * view under the finger and tells the drop target under the finger (the deepest visible
 * DragSource there) of enter, over, exit and drop.
 */
public class DragLayer extends FrameLayout {

    /**
     * Alpha 180 of 255 draws the dragged picture partly see-through.
     */
    private final Paint paint = new Paint();
    private float lastX, lastY;
    private Object dragInfo;
    private DragObject dragSource;
    private Bitmap dragBitmap;
    /**
     * The finger's distance from the dragged view's top-left corner. The picture is drawn at the
     * finger minus it, e.g. a view at x 100 grabbed at 130 gives 30, and a finger at 200 draws it
     * from 170.
     */
    private int xOffset, yOffset;
    /**
     * The target that last got onDragEnter, so that exit goes to it once the finger leaves.
     */
    private DragSource lastTarget;
    /**
     * Filled by findTarget with the point in the found target's own coordinates.
     */
    private final int[] targetPoint = new int[2];

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAlpha(180);
    }

    public boolean isDragging() {
        return dragInfo != null;
    }

    /**
     * Starts dragging info, shown as a picture of v, from where the finger last touched. source is
     * told how the drag ended (a drag from the app drawer has none).
     */
    public void startDrag(View v, DragObject source, Object info) {
        int[] layerLoc = new int[2];
        int[] viewLoc = new int[2];
        getLocationInWindow(layerLoc);
        v.getLocationInWindow(viewLoc);
        // The window positions are subtracted to get the view's position inside this layer.
        xOffset = (int) lastX - (viewLoc[0] - layerLoc[0]);
        yOffset = (int) lastY - (viewLoc[1] - layerLoc[1]);
        // At least 1x1, since a bitmap of zero width or height cannot be created.
        dragBitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(dragBitmap));
        dragSource = source;
        dragInfo = info;
        lastTarget = null;
        // The view that had the touch so far gets no more of it.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, lastX, lastY, 0);
        // The cancel goes through super because dragInfo is already set, and this class's own
        // dispatch would treat it as ending the drag.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastX = ev.getX();
        lastY = ev.getY();
        if (dragInfo == null) {
            return super.dispatchTouchEvent(ev);
        }
        DragSource target = findTarget((int) lastX, (int) lastY);
        int x = targetPoint[0], y = targetPoint[1];
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (target != lastTarget) {
                    if (lastTarget != null) {
                        lastTarget.onDragExit(dragSource, x, y, xOffset, yOffset, dragInfo);
                    }
                    if (target != null) {
                        target.onDragEnter(dragSource, x, y, xOffset, yOffset, dragInfo);
                    }
                    lastTarget = target;
                }
                if (target != null) {
                    target.onDragOver(dragSource, x, y, xOffset, yOffset, dragInfo);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                boolean success = false;
                // On release a target left without a move in between is still told of the exit;
                // the new target gets the drop without an enter.
                if (lastTarget != null && lastTarget != target) {
                    lastTarget.onDragExit(dragSource, x, y, xOffset, yOffset, dragInfo);
                }
                if (target != null && target.acceptDrop(dragSource, x, y, xOffset, yOffset, dragInfo)) {
                    target.onDrop(dragSource, x, y, xOffset, yOffset, dragInfo);
                    success = true;
                }
                // A found target is always a child view of this layer, so the cast holds; with no
                // target the drop counts as failed.
                endDrag((View) target, success);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (lastTarget != null) {
                    lastTarget.onDragExit(dragSource, x, y, xOffset, yOffset, dragInfo);
                }
                endDrag(null, false);
                break;
        }
        return true;
    }

    /**
     * State is cleared before onDragEnd, so the source sees no drag running and may start another.
     */
    private void endDrag(View target, boolean success) {
        DragObject source = dragSource;
        dragInfo = null;
        dragSource = null;
        lastTarget = null;
        dragBitmap = null;
        invalidate();
        if (source != null) {
            source.onDragEnd(target, success);
        }
    }

    /**
     * The deepest visible DragSource under (x, y) of this layer, top-most children first; its
     * coordinates of the point are left in targetPoint.
     */
    private DragSource findTarget(int x, int y) {
        return findTarget(this, x, y);
    }

    private DragSource findTarget(ViewGroup group, int x, int y) {
        // Adding the group's scroll maps the point onto scrolled content, e.g. a Workspace
        // scrolled 1080 turns x 50 into 1130, inside its second page.
        int px = x + group.getScrollX();
        int py = y + group.getScrollY();
        // Last children first, as they are drawn on top.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE || px < child.getLeft() || px >= child.getRight()
                    || py < child.getTop() || py >= child.getBottom()) {
                continue;
            }
            int cx = px - child.getLeft(), cy = py - child.getTop();
            // Inner views win; a group is the target only when nothing inside it is.
            if (child instanceof ViewGroup) {
                DragSource inner = findTarget((ViewGroup) child, cx, cy);
                if (inner != null) {
                    return inner;
                }
            }
            if (child instanceof DragSource) {
                targetPoint[0] = cx;
                targetPoint[1] = cy;
                return (DragSource) child;
            }
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, lastX - xOffset, lastY - yOffset, paint);
        }
    }
}
