package mobi.zalrefen.android.stock.launcher.components.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.meldaro.kidsshell.R;

import java.util.ArrayList;

import mobi.zalrefen.android.stock.launcher.ItemInfo;
import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.LauncherModel;
import mobi.zalrefen.android.stock.launcher.drag.DragObject;
import mobi.zalrefen.android.stock.launcher.dragdrop.DragSource;

/**
 * The desktop: pages side by side, each a grid of cells holding item views (their tag is the
 * ItemInfo, placed at its cellX/cellY). A horizontal swipe moves a page. Desktop items dragged
 * from here land on a free cell of the current page or, through their own drop target, in a
 * folder.
 */
public class Workspace extends ViewGroup implements DragSource, DragObject {

    private Launcher launcher;
    private int columns = 1;
    private int rows = 1;
    private int currentScreen;
    private final Scroller scroller;
    private final int touchSlop;
    private boolean locked;
    private boolean swiping;
    private float downX;
    private int downScrollX;
    private View draggedView;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Empties the desktop and makes screens pages of columns x rows cells, showing defaultScreen
     * (0-based).
     */
    public void setup(Launcher launcher, int screens, int defaultScreen, int columns, int rows) {
        this.launcher = launcher;
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        removeAllViews();
        for (int i = 0; i < screens; i++) {
            addView(new Page(getContext()));
        }
        currentScreen = Math.max(0, Math.min(defaultScreen, screens - 1));
        scroller.forceFinished(true);
        scrollTo(currentScreen * getWidth(), 0);
    }

    public ViewGroup getPage(int screen) {
        return (ViewGroup) getChildAt(screen);
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Adds an item view (its tag the ItemInfo) to the page of info.screen; items of pages that do
     * not exist are not shown.
     */
    public void addInScreen(View child, ItemInfo info) {
        if (info.screen >= 0 && info.screen < getChildCount()) {
            getPage(info.screen).addView(child);
        }
    }

    /**
     * The first free cell of a page, row by row, as {cellX, cellY}, or null when the page is full.
     */
    public int[] findFreeCell(int screen) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (isCellFree(screen, x, y, null)) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    private boolean isCellFree(int screen, int cellX, int cellY, View ignore) {
        ViewGroup page = getPage(screen);
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            ItemInfo info = (ItemInfo) child.getTag();
            if (child != ignore && info.cellX == cellX && info.cellY == cellY) {
                return false;
            }
        }
        return true;
    }

    private int[] cellAt(int x, int y) {
        int cellX = Math.max(0, Math.min(columns - 1, x * columns / Math.max(1, getWidth())));
        int cellY = Math.max(0, Math.min(rows - 1, y * rows / Math.max(1, getHeight())));
        return new int[]{cellX, cellY};
    }

    /**
     * Starts dragging a desktop item view; it stays hidden in its cell until the drag ends.
     */
    public void startDrag(View v) {
        draggedView = v;
        launcher.getDragLayer().startDrag(v, this, v.getTag());
        v.setVisibility(INVISIBLE);
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public void snapToScreen(int screen) {
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int dx = currentScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) + 100));
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        if (direction == FOCUS_LEFT && currentScreen > 0) {
            snapToScreen(currentScreen - 1);
            takeFocusAlong(focused, direction);
            return true;
        }
        if (direction == FOCUS_RIGHT && currentScreen < getChildCount() - 1) {
            snapToScreen(currentScreen + 1);
            takeFocusAlong(focused, direction);
            return true;
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    // A turn from an item moves the focus to the shown screen's item nearest the edge it enters
    // from, or to the drawer handle where it has none; a turn from the handle leaves it there.
    private void takeFocusAlong(View focused, int direction) {
        if (focused != null && !requestFocus(direction)) {
            launcher.findViewById(R.id.launcher_drawer_handle).requestFocus();
        }
    }

    // The focus finder sees the shown screen only, so a D-pad move past its edge turns the screen.
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        if (getPage(currentScreen) != null) {
            getPage(currentScreen).addFocusables(views, direction, focusableMode);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return getPage(currentScreen) != null && getPage(currentScreen).requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downScrollX = getScrollX();
                swiping = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                swiping |= Math.abs(ev.getX() - downX) > touchSlop;
                break;
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downScrollX = getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                swiping |= Math.abs(ev.getX() - downX) > touchSlop;
                if (swiping) {
                    scroller.forceFinished(true);
                    int max = (getChildCount() - 1) * getWidth();
                    scrollTo(Math.max(0, Math.min(max, downScrollX + (int) (downX - ev.getX()))), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    // A quarter of the width or more turns the page.
                    float dx = ev.getX() - downX;
                    int screen = Math.round(downScrollX / (float) Math.max(1, getWidth()));
                    if (dx > getWidth() / 4f) {
                        screen--;
                    } else if (dx < -getWidth() / 4f) {
                        screen++;
                    }
                    snapToScreen(screen);
                }
                swiping = false;
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        if (scroller.isFinished() && !swiping) {
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    public boolean acceptDrop(DragObject d, int x, int y, int xOffset, int yOffset, Object data) {
        if (!(data instanceof ItemInfo) || getChildCount() == 0) {
            return false;
        }
        int[] cell = cellAt(x, y);
        return isCellFree(currentScreen, cell[0], cell[1], draggedView);
    }

    /**
     * A desktop item moves to the cell under the finger; an app from the drawer is stored there as
     * a new desktop item.
     */
    @Override
    public void onDrop(DragObject d, int x, int y, int xOffset, int yOffset, Object data) {
        ItemInfo info = (ItemInfo) data;
        int[] cell = cellAt(x, y);
        if (d == this && draggedView != null) {
            ((ViewGroup) draggedView.getParent()).removeView(draggedView);
            info.screen = currentScreen;
            info.cellX = cell[0];
            info.cellY = cell[1];
            LauncherModel.updateItemInDatabase(getContext(), info);
            getPage(currentScreen).addView(draggedView);
        } else {
            launcher.addItem(info, currentScreen, cell[0], cell[1]);
        }
    }

    @Override
    public void onDragEnter(DragObject d, int x, int y, int xOffset, int yOffset, Object data) {
    }

    @Override
    public void onDragOver(DragObject d, int x, int y, int xOffset, int yOffset, Object data) {
    }

    @Override
    public void onDragExit(DragObject d, int x, int y, int xOffset, int yOffset, Object data) {
    }

    /**
     * A desktop item dropped into a folder leaves the desktop; otherwise it shows again.
     */
    @Override
    public void onDragEnd(View target, boolean success) {
        View view = draggedView;
        draggedView = null;
        if (view == null) {
            return;
        }
        if (success && target != this) {
            ((ViewGroup) view.getParent()).removeView(view);
            Launcher.getModel().getDesktopItems().remove(view.getTag());
        } else {
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * One page: children fill the cell of their ItemInfo.
     */
    private class Page extends ViewGroup {

        Page(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / columns, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height / rows, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int cellWidth = (r - l) / columns;
            int cellHeight = (b - t) / rows;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ItemInfo info = (ItemInfo) child.getTag();
                int left = info.cellX * cellWidth;
                int top = info.cellY * cellHeight;
                child.layout(left, top, left + cellWidth, top + cellHeight);
            }
        }
    }
}
