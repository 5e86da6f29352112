/*
 * Robolectric tests of the launcher's desktop, plus shared helpers that FolderTest imports
 * statically. Each test first writes preferences and stored rows: apps go in through the package
 * manager shadow and desktop items through LauncherModel. It then builds a fresh Launcher with
 * launch(), which starts from that stored state. Input is replayed as raw touch events sent to the
 * drag layer, at coordinates that where() measures in that layer's frame. Time is moved on by
 * advancing the main looper, so long presses and scroll animations finish. Results are read from
 * workspace pages, started-activity intents, dialogs and the stored model.
 */
package mobi.zalrefen.android.stock.launcher;

import android.app.AlertDialog;
import android.content.*;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;

import mobi.zalrefen.android.stock.launcher.components.views.*;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;
import mobi.zalrefen.android.stock.launcher.folders.FolderIcon;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DesktopTest {
    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences.Editor edit() {
        return PreferenceManager.getDefaultSharedPreferences(ctx()).edit();
    }

    /** A launchable app pkg/pkg.Main. */
    public static ComponentName install(String pkg, String label) {
        // Registers pkg.Main as an activity with a MAIN/LAUNCHER filter so the launcher's app
        // query finds it, and sets the label as a plain non-localized string; e.g.
        // install("com.example.paint", "Paint") gives com.example.paint/com.example.paint.Main.
        ShadowPackageManager spm = shadowOf(ctx().getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, f);
        spm.getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
        return cn;
    }

    public static Launcher launch() {
        // Marking the wizard finished keeps the Launcher from starting the wizard, so tests see
        // the launcher itself; each call builds and fully sets up a new Launcher instance.
        edit().putBoolean(Constants.Settings.KEY_WIZARD_FINISHED, true).commit();
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    /**
     * Writes a desktop shortcut row before launch so the launcher loads it at start; the returned
     * item is what viewOf later matches by id.
     */
    static ItemInfoCopy store(ComponentName cn, String title, int screen, int x, int y) {
        ItemInfoCopy i = new ItemInfoCopy();
        i.title = title;
        i.intent = new Intent(Intent.ACTION_MAIN).setComponent(cn);
        LauncherModel.addItemToDatabase(ctx(), i, ItemInfo.CONTAINER_DESKTOP, screen, x, y, false, false);
        return i;
    }

    static void noFirstLaunch() {
        edit().putBoolean(Constants.Settings.KEY_IS_FIRST_LAUNCHER_LAUNCH, false).commit();
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever became due, e.g. 1000 for a
     * long press or a finished scroll; 0 runs only tasks already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Every event gets the current uptime as both down and event time and goes to the drag layer,
     * so x and y are in the drag layer's frame, as where() returns them.
     */
    static void touch(Launcher l, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        l.getDragLayer().dispatchTouchEvent(obtain(now, now, action, x, y, 0));
    }

    /**
     * Finds the view for info on one workspace page by comparing the ItemInfo id in each child's
     * tag. It returns null when the item is absent, which tests use to check that an item left the
     * page. Every child on the page must carry an ItemInfo tag.
     */
    static View viewOf(Workspace w, int screen, ItemInfo info) {
        ViewGroup page = w.getPage(screen);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (((ItemInfo) page.getChildAt(i).getTag()).id == info.id) return page.getChildAt(i);
        }
        return null;
    }

    /**
     * Converts v's window position into the drag layer's frame by subtracting the layer's own
     * window position, e.g. a view at (40, 300) in a layer at (0, 80) gives (40, 220).
     */
    static int[] where(Launcher l, View v) {
        int[] at = new int[2], layer = new int[2];
        v.getLocationInWindow(at);
        l.getDragLayer().getLocationInWindow(layer);
        return new int[]{at[0] - layer[0], at[1] - layer[1]};
    }

    /**
     * The shown wallpaper is identified by one pixel at (3, 3) of its bitmap; asset() reads the
     * same pixel from the image file, relative to the working directory, for comparison.
     */
    static int pixel(Launcher l) {
        return ((BitmapDrawable) ((ImageView) l.findViewById(R.id.launcher_wallpaper)).getDrawable()).getBitmap().getPixel(3, 3);
    }

    static int asset(String name) {
        return BitmapFactory.decodeFile("src/main/assets/" + name).getPixel(3, 3);
    }

    @Test
    public void storedItemsScreensAndWallpaper() {
        noFirstLaunch();
        // Five screens with a default screen of 4 yield current screen 3, so the stored default
        // counts from 1 while getCurrentScreen counts from 0.
        edit().putInt(ctx().getString(R.string.key_desktop_number_of_screens), 5)
                .putInt(ctx().getString(R.string.key_desktop_default_screen), 4)
                .putString(ctx().getString(R.string.key_wallpaper_string), "wa_wallpaper_1.png").commit();
        ItemInfoCopy app = store(install("com.example.paint", "Paint"), "Paint", 3, 2, 1);
        ItemInfo folder = new UserFolderInfo();
        LauncherModel.addItemToDatabase(ctx(), folder, -100, 0, 3, 3, false, false);

        Launcher l = launch();
        Workspace w = l.getWorkspace();
        assertEquals(5, w.getChildCount());
        assertEquals(3, w.getCurrentScreen());
        // Pages sit side by side, one workspace width apart, so screen 3 is shown at scroll 3 ×
        // width.
        assertEquals(3 * w.getWidth(), w.getScrollX());
        TextView shortcut = (TextView) viewOf(w, 3, app);
        assertEquals("Paint", shortcut.getText().toString());
        // Cell (2, 1) sits in a four-by-four grid that fills the workspace: with a width of 480,
        // left is 2 × 480 / 4 = 240, and top is one quarter of the height.
        assertEquals(2 * w.getWidth() / 4, shortcut.getLeft());
        assertEquals(w.getHeight() / 4, shortcut.getTop());
        assertTrue(viewOf(w, 0, folder) instanceof FolderIcon);
        assertEquals(asset("wa_wallpaper_1.png"), pixel(l));
        // Without a stored wallpaper name, a new launcher falls back to DEFAULT_WALLPAPER_ID.
        edit().remove(ctx().getString(R.string.key_wallpaper_string)).commit();
        assertEquals(asset(Constants.DEFAULT_WALLPAPER_ID), pixel(launch()));
    }

    @Test
    public void swipeAndDpadTurnScreens() {
        noFirstLaunch();
        ItemInfoCopy app = store(install("com.example.paint", "Paint"), "Paint", 0, 0, 0);
        Launcher l = launch();
        Workspace w = l.getWorkspace();
        // With no screen settings stored, the launcher opens on screen 1.
        assertEquals(1, w.getCurrentScreen());
        // A drag 150 px to the left (250 to 100) is long enough to turn one screen right, to
        // screen 2.
        touch(l, ACTION_DOWN, 250, 100);
        touch(l, ACTION_MOVE, 150, 100);
        touch(l, ACTION_UP, 100, 100);
        assertEquals(2, w.getCurrentScreen());
        idle(1000);
        // Idling lets the scroll run out; computeScroll then applies the scroller's end position
        // to scrollX.
        w.computeScroll(); // the next frame
        assertEquals(2 * w.getWidth(), w.getScrollX());
        // a short swipe springs back
        touch(l, ACTION_DOWN, 100, 100);
        // Here a move of 40 px to the right leaves the current screen at 2.
        touch(l, ACTION_MOVE, 130, 100);
        touch(l, ACTION_UP, 140, 100);
        assertEquals(2, w.getCurrentScreen());
        HandleView handle = (HandleView) l.findViewById(R.id.launcher_drawer_handle);
        // D-pad: one screen at a time, focus only on the shown one
        assertSame(w, handle.focusSearch(View.FOCUS_LEFT));
        assertFalse(w.requestFocus(View.FOCUS_LEFT));
        // The second search turns to screen 0, where the Paint shortcut takes the focus.
        handle.focusSearch(View.FOCUS_LEFT).requestFocus(View.FOCUS_LEFT);
        assertTrue(viewOf(w, 0, app).isFocused());
        handle.focusSearch(View.FOCUS_LEFT); // no screen further left
        assertEquals(0, w.getCurrentScreen());
        // Nothing lies below the handle, so the search down stays on it.
        assertSame(handle, handle.focusSearch(View.FOCUS_DOWN));
    }

    /** A D-pad move as the window makes it: to the view the focus finder gives, else an unhandled move. */
    static View dpad(Launcher l, int direction) {
        // findFocus must return a view, so a test focuses something before the first call; the
        // result is whatever holds focus after the move.
        View root = l.getWindow().getDecorView(), focused = root.findFocus(), next = focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
        else root.dispatchUnhandledMove(focused, direction);
        return root.findFocus();
    }

    @Test
    public void dpadTurnFromAnAppTakesTheFocusAlong() {
        noFirstLaunch();
        // Four screens leave screen 3 empty for the last step.
        edit().putInt(ctx().getString(R.string.key_desktop_number_of_screens), 4).commit();
        // Paint sits in the last column (x 3) of screen 1, so a move right leaves the page and
        // reaches the Music shortcut on screen 2.
        ItemInfoCopy paint = store(install("com.example.paint", "Paint"), "Paint", 1, 3, 0);
        ComponentName music = install("com.example.music", "Music");
        ItemInfoCopy song = store(music, "Music", 2, 3, 1);
        Launcher l = launch();
        Workspace w = l.getWorkspace();
        viewOf(w, 1, paint).requestFocus();
        assertSame(viewOf(w, 2, song), dpad(l, View.FOCUS_RIGHT));
        assertEquals(2, w.getCurrentScreen());
        shadowOf(l).clearNextStartedActivities();
        // Enter down and up on the focused shortcut launch it, as a click would.
        l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(music, shadowOf(l).getNextStartedActivity().getComponent());
        // a screen with no app hands the focus to the drawer handle
        assertSame(l.findViewById(R.id.launcher_drawer_handle), dpad(l, View.FOCUS_RIGHT));
        assertEquals(3, w.getCurrentScreen());
    }

    @Test
    public void tapLaunchesOrOffersStore() {
        noFirstLaunch();
        // Kids mode hides the app drawer, which the next assertion checks.
        edit().putBoolean("kidsMode", true).commit();
        ComponentName paint = install("com.example.paint", "Paint");
        ItemInfoCopy app = store(paint, "Paint", 1, 0, 0);
        // This component is never installed, so tapping Math starts nothing and offers the store
        // instead.
        ItemInfoCopy math = store(new ComponentName("com.meldaro.kids.math", "com.meldaro.kids.math.MenuActivity"), "Math", 1, 1, 0);
        Launcher l = launch();
        assertEquals(View.GONE, l.findViewById(R.id.launcher_drawer).getVisibility());
        shadowOf(l).clearNextStartedActivities();

        viewOf(l.getWorkspace(), 1, app).performClick();
        assertEquals(paint, shadowOf(l).getNextStartedActivity().getComponent());
        // A launch also records key_starting_app as true in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(l).getBoolean(l.getString(R.string.key_starting_app), false));

        viewOf(l.getWorkspace(), 1, math).performClick();
        assertNull(shadowOf(l).getNextStartedActivity());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Math", ((TextView) d.findViewById(R.id.app_title)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs the work the positive button posted, which starts the store intent for the
        // package's market URI.
        idle(0);
        assertEquals(Config.MARKET.getAppUri("com.meldaro.kids.math"), shadowOf(l).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerKeysAndDropOnDesktop() {
        noFirstLaunch();
        install("com.example.paint", "Paint");
        Launcher l = launch();
        SlidingDrawer drawer = (SlidingDrawer) l.findViewById(R.id.launcher_drawer);
        GridView grid = l.getAppsGrid();
        HandleView handle = (HandleView) l.findViewById(R.id.launcher_drawer_handle);
        assertTrue(drawer.isShown());
        int paint = grid.getCount() - 1; // by label, after "Kids Shell"
        assertEquals("Paint", ((ItemInfoCopy) grid.getItemAtPosition(paint)).title.toString());

        int end = KeyEvent.KEYCODE_MOVE_END, up = KeyEvent.KEYCODE_DPAD_UP;
        // MOVE_END on the handle is handled only while the drawer is open: false before, true
        // after, and then it selects the last grid entry; DPAD_UP is left unhandled.
        assertFalse(handle.onKeyDown(end, new KeyEvent(0, end)));
        drawer.open();
        // idle(100) lets the drawer finish opening before keys are sent.
        idle(100);
        assertTrue(handle.onKeyDown(end, new KeyEvent(0, end)));
        assertEquals(grid.getCount() - 1, grid.getSelectedItemPosition());
        assertFalse(handle.onKeyDown(up, new KeyEvent(0, up)));

        // Grid children cover only the visible rows, so the adapter position is turned into a
        // child index by subtracting the first visible position.
        int[] at = where(l, grid.getChildAt(paint - grid.getFirstVisiblePosition()));
        touch(l, ACTION_DOWN, at[0] + 5, at[1] + 5);
        idle(1000); // a long press
        // A long press on an app in the open drawer closes the drawer and starts a drag.
        assertFalse(drawer.isOpened());
        Workspace w = l.getWorkspace();
        // At 7/8 of the workspace size the point falls in the last of four cells each way (0.875 ×
        // 4 = 3.5), so the drop lands at cell (3, 3) of screen 1, the one shown.
        touch(l, ACTION_MOVE, w.getWidth() * 7 / 8, w.getHeight() * 7 / 8);
        touch(l, ACTION_UP, w.getWidth() * 7 / 8, w.getHeight() * 7 / 8);
        // A separate LauncherModel reloads items from storage, so the drop is checked as stored
        // and not only as shown.
        LauncherModel stored = new LauncherModel();
        stored.loadItems(l);
        ItemInfoCopy item = (ItemInfoCopy) stored.getDesktopItems().get(0);
        assertEquals("Paint", item.title.toString());
        assertEquals("1:3,3", item.screen + ":" + item.cellX + "," + item.cellY);
        assertNotNull(viewOf(w, 1, item));
    }
}
