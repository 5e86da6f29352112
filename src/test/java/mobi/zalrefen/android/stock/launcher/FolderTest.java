/*
 * Robolectric tests of user folders on the desktop, built on DesktopTest's static helpers. Each
 * test stores items, starts a Launcher and moves apps into folders by long-press drags through the
 * drag layer. One test checks that a folder and its contents survive a new launch. Another checks
 * the preview slots and which drops a closed folder icon and an open folder accept. The last
 * checks that a rename made in RenameActivity shows on the desktop once the launcher resumes.
 */
package mobi.zalrefen.android.stock.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.*;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.settings.apprename.RenameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.zalrefen.android.stock.launcher.components.views.Workspace;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.*;
import mobi.zalrefen.android.stock.launcher.folders.*;

import static android.view.MotionEvent.*;
import static mobi.zalrefen.android.stock.launcher.DesktopTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    /** Long-presses v, drags it onto the view to and lets go. */
    static void drag(Launcher l, View v, View to) {
        // Starts 5 px inside v and ends 10 px inside to, both in drag-layer coordinates;
        // idle(1000) between press and move makes the press a long press, which starts the drag.
        int[] at = where(l, v), end = where(l, to);
        touch(l, ACTION_DOWN, at[0] + 5, at[1] + 5);
        idle(1000);
        touch(l, ACTION_MOVE, end[0] + 10, end[1] + 10);
        touch(l, ACTION_UP, end[0] + 10, end[1] + 10);
    }

    /**
     * Returns the visibility of the child with the given id, as View.VISIBLE (0), INVISIBLE (4) or
     * GONE (8).
     */
    static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void folderTakesAppsKeptOnRestart() {
        noFirstLaunch();
        ComponentName paint = install("com.example.paint", "Paint");
        ItemInfoCopy a = store(paint, "Paint", 1, 0, 0);
        ItemInfoCopy b = store(install("com.example.draw", "Draw"), "Draw", 1, 3, 0);
        Launcher l = launch();
        Workspace w = l.getWorkspace();
        // Menu item 3 adds a folder; it becomes the third desktop item, after the two stored apps,
        // at cell (1, 0) of screen 1, next to Paint at (0, 0).
        shadowOf(l).clickMenuItem(3); // add folder
        UserFolderInfo folder = (UserFolderInfo) Launcher.getModel().getDesktopItems().get(2);
        assertEquals("1:1,0", folder.screen + ":" + folder.cellX + "," + folder.cellY);
        FolderIcon icon = (FolderIcon) viewOf(w, 1, folder);
        idle(100);
        drag(l, viewOf(w, 1, a), icon);
        // Dropping an app on the icon removes its shortcut from the page and fills only the first
        // preview slot.
        assertNull(viewOf(w, 1, a));
        assertEquals(View.VISIBLE, shown(icon, R.id.app_preview_1));
        assertEquals(View.INVISIBLE, shown(icon, R.id.app_preview_2));

        icon.performClick();
        idle(100);
        ListView list = (ListView) l.findViewById(R.id.folder_content);
        assertEquals(1, list.getCount());
        // The open folder's list is also a drop target; the second app fills the second preview.
        drag(l, viewOf(w, 1, b), list);
        assertEquals(2, list.getCount());
        assertEquals(View.VISIBLE, shown(icon, R.id.app_preview_2));

        // A new launch reads the database, so only the folder is left on the desktop, holding
        // Paint then Draw in the order they were added.
        l = launch(); // a restart reads the moves back
        assertEquals(1, Launcher.getModel().getDesktopItems().size());
        folder = (UserFolderInfo) Launcher.getModel().getDesktopItems().get(0);
        assertEquals("Draw", folder.contents.get(1).title.toString());
        viewOf(l.getWorkspace(), 1, folder).performClick();
        ((ListView) l.findViewById(R.id.folder_content)).performItemClick(null, 0, 0);
        assertEquals(paint, shadowOf(l).getNextStartedActivity().getComponent());
    }

    @Test
    public void folderPreviewsAndDropRules() {
        noFirstLaunch();
        Launcher l = launch();
        UserFolderInfo info = new UserFolderInfo();
        info.id = 7;
        ItemInfoCopy app = new ItemInfoCopy();
        app.icon = new ColorDrawable();
        // The same item added twice still counts as two entries for previews.
        info.add(app);
        info.add(app);
        FolderIcon icon = FolderIcon.create(0, l, l.getWorkspace(), info);
        int[] slots = {R.id.app_preview_1, R.id.app_preview_2, R.id.app_preview_3, R.id.app_preview_4};
        String seen = "";
        for (int id : slots) seen += shown(icon, id) + " ";
        for (int i = 0; i < 3; i++) info.add(app);
        icon.updatePreviews();
        for (int id : slots) seen += shown(icon, id) + " ";
        // Two entries show slots 1 and 2 (0) and hide slots 3 and 4 (4); with five entries all
        // four slots show, so at most four previews appear.
        assertEquals("0 0 4 4 0 0 0 0 ", seen);

        UserFolder open = UserFolder.create(l);
        open.bindInfo(info);
        String accepted = "";
        for (int type = 0; type < 4; type++) {
            // The containers tried are the desktop, -1, and 7, the folder's own id.
            for (long container : new long[]{ItemInfo.CONTAINER_DESKTOP, -1, 7}) {
                DropInfo d = new DropInfo();
                d.itemType = type;
                d.container = container;
                boolean ok = icon.acceptDrop(null, 0, 0, 0, 0, d);
                // The closed icon and the open folder must agree on every type and container pair.
                assertEquals(ok, open.acceptDrop(null, 0, 0, 0, 0, d));
                accepted += ok ? type + ":" + container + " " : "";
            }
        }
        // Only item types 0 and 1 are accepted, and only from the desktop or -1, never from the
        // folder itself.
        assertEquals("0:-100 0:-1 1:-100 1:-1 ", accepted);
    }

    @Test
    public void renamedAppShownOnDesktop() {
        noFirstLaunch();
        ItemInfoCopy app = store(install("com.example.paint", "Paint"), "Paint", 1, 0, 0);
        ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class).setup();
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class).setup().get();
        // The launcher is paused while RenameActivity is in front and resumed after the rename, so
        // the test checks that resuming shows the new name.
        c.pause();
        rename.getListView().performItemClick(null, 0, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(" Drawing ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs the work the dialog's button posted, before the launcher resumes.
        idle(0);
        c.resume();
        assertEquals("Drawing", ((TextView) viewOf(c.get().getWorkspace(), 1, app)).getText().toString());
    }
}
