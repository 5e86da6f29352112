/*
 * Robolectric tests for the files-folder feature: the parent menu adds a folder icon to the
 * desktop through a folder chooser, the folder lists its files with image previews, and tapping a
 * file opens it in the internal player (pro) or in an external app remembered per extension. setUp
 * writes a Pics folder on external storage holding a decodable PNG, an empty mp4 and an empty txt,
 * and makes AsyncTask work run inline so previews are built synchronously. The tests then drive
 * the launcher and FilesFolderActivity by hand, passing intents and results between them.
 */
package com.meldaro.kidsshell.files;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.mediaplayer.MediaPlayerActivity;
import com.meldaro.kidsshell.utilities.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import mobi.zalrefen.android.stock.launcher.FilesFolderInfo;
import mobi.zalrefen.android.stock.launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesFolderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * JUnit makes a new instance per test, so these fields are rebuilt each time while the files
     * on external storage are rewritten in setUp.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Pics");

    @Before
    public void setUp() throws Exception {
        dir.mkdirs();
        // An 8x8 PNG that can be decoded, so its preview can be a real bitmap; the mp4 and txt are
        // empty files.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "a.png")));
        new File(dir, "b.mp4").createNewFile();
        new File(dir, "c.txt").createNewFile();
        // Runnable::run executes each AsyncTask's background work on the calling thread, so
        // previews are ready without waiting on a worker.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Clicks a grid item by position with no view and an id of 0.
     */
    private void tap(FilesFolderActivity activity, int position) {
        ((GridView) activity.findViewById(R.id.files_grid)).performItemClick(null, position, 0);
    }

    private ImageView preview(GridView grid, int position) {
        // getChildAt indexes laid-out children, so a position matches a child only while the grid
        // shows its rows from the top.
        return (ImageView) grid.getChildAt(position).findViewById(R.id.files_row_icon);
    }

    @Test
    public void parentMenuPutsFilesFolderOnDesktopThatListsFilesWithPreviews() {
        prefs.edit().putBoolean(Constants.Settings.KEY_WIZARD_FINISHED, true).commit();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        RoboMenu menu = new RoboMenu(launcher);
        launcher.onCreateOptionsMenu(menu);
        launcher.onOptionsItemSelected(menu.findMenuItem(app.getString(R.string.launcher_menu_add_files_folder)));
        // The add-folder menu item starts the chooser for a result with SELECT_FOLDER.
        ShadowActivity.IntentForResult select = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Constants.Requests.SELECT_FOLDER, select.requestCode);
        FilesFolderActivity chooser = Robolectric.buildActivity(FilesFolderActivity.class, select.intent).setup().get();
        // With row 0 being the parent folder, row 1 is the next entry; the path check below shows
        // the chosen folder ends up as Pics.
        tap(chooser, 1); // row 0: parent folder
        chooser.findViewById(R.id.files_choose).performClick();
        // Robolectric does not route results between activities, so the chooser's result code and
        // intent are handed to the launcher here.
        shadowOf(launcher).receiveResult(select.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        Object[] items = Launcher.getModel().getDesktopItems().toArray();
        // The new folder is expected as the last desktop item.
        FilesFolderInfo folder = (FilesFolderInfo) items[items.length - 1];
        assertEquals(dir.getAbsolutePath(), folder.path);
        // The workspace icon is found by its tag, which is the FilesFolderInfo itself.
        View icon = launcher.getWorkspace().findViewWithTag(folder);
        assertEquals("Pics", ((TextView) icon.findViewById(R.id.launcher_files_folder_title)).getText());
        icon.performClick();
        FilesFolderActivity files = Robolectric.buildActivity(FilesFolderActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Idling the main looper lets preview work posted to it finish before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) files.findViewById(R.id.files_grid);
        // Position 0 is a.png with a decoded bitmap preview and position 2 is c.txt with the stock
        // agenda icon, so the listing is expected in a, b, c order.
        assertTrue(preview(grid, 0).getDrawable() instanceof BitmapDrawable);
        assertEquals(android.R.drawable.ic_menu_agenda, shadowOf(preview(grid, 2).getDrawable()).getCreatedFromResId());

        // Only with pro and the internal viewer both on does tapping the PNG open
        // MediaPlayerActivity with the file's absolute path.
        prefs.edit().putBoolean(app.getString(R.string.key_is_pro), true)
                .putBoolean(app.getString(R.string.key_use_internal_viewer), true).commit();
        tap(files, 0);
        Intent play = shadowOf(files).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(dir, "a.png").getAbsolutePath(), play.getStringExtra(MediaPlayerActivity.EXTRA_FILE_NAME));
    }

    @Test
    public void filesOpenInStoredAppElseChosenAppWhichIsStored() throws Exception {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // unpaid, the internal viewer (pro) is not used
        prefs.edit().putBoolean(app.getString(R.string.key_use_internal_viewer), true).commit();
        // Not pro here, so the internal-viewer setting above does not apply and the tap goes to an
        // external app.
        FilesFolderActivity files = Robolectric.buildActivity(FilesFolderActivity.class, new Intent(app,
                FilesFolderActivity.class).putExtra(FilesFolderActivity.EXTRA_FOLDER_PATH, dir.getPath())).setup().get();

        tap(files, 0);
        // Picking the only app in the chooser stores it: "png," is appended to the used-extensions
        // list and the app's intent is saved as a URI under the key "png".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("png,", prefs.getString(app.getString(R.string.key_used_extensions), null));
        assertEquals(viewer, Intent.parseUri(prefs.getString("png", null), 0).getComponent());
        // The second tap reuses the stored app, so two view intents are queued and the loop checks
        // both in order.
        tap(files, 0); // now the stored app, no chooser
        for (int run = 0; run < 2; run++) {
            Intent opened = shadowOf(files).getNextStartedActivity();
            assertEquals(viewer, opened.getComponent());
            assertTrue(opened.getData().getPath().endsWith("/Pics/a.png"));
            // Each view intent grants read permission on the file URI.
            assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // with pro, a file the player does not play goes to an app
        prefs.edit().putBoolean(app.getString(R.string.key_is_pro), true).commit();
        // With pro, c.txt is not something the player plays, and no app handles it, so nothing
        // starts and the no-apps toast shows.
        tap(files, 2);
        assertNull(shadowOf(files).getNextStartedActivity());
        assertEquals(app.getString(R.string.app_chooser_no_apps), ShadowToast.getTextOfLatestToast());
    }
}
