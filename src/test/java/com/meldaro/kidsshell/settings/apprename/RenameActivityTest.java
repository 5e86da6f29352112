/*
 * Checks the rename list built from desktop items, where a folder is replaced by the app inside
 * it. Also checks that a new name reaches the Launcher's workspace after returning from settings.
 */
package com.meldaro.kidsshell.settings.apprename;

import android.content.Intent;
import android.widget.*;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.settings.SettingsActivity;
import mobi.zalrefen.android.stock.launcher.*;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static com.meldaro.kidsshell.settings.Nav.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RenameActivityTest {

    @Test
    public void listsDesktopAndFolderAppsAndRenames() {
        SettingsActivity s = settings();
        UserFolderInfo folder = new UserFolderInfo();
        LauncherModel.addItemToDatabase(s, folder, -100, 0, 3, 3, true, false);
        ItemInfoCopy inside = new ItemInfoCopy();
        inside.title = "Inside";
        inside.intent = new Intent("inside");
        LauncherModel.addItemToDatabase(s, inside, folder.id, 0, 0, 0, true, false);
        RenameActivity r = Robolectric.buildActivity(RenameActivity.class, tap(s, R.string.key_remane_apps)).setup().get();
        ListView list = r.getListView();
        int apps = Launcher.getModel().getDesktopItems().size(); // the folder counts as its one app
        assertEquals(apps, list.getCount());
        // The folder's app must come last and be the same object, so the list holds model items
        // rather than copies.
        assertSame(inside, list.getItemAtPosition(apps - 1));
        list.performItemClick(null, 0, 0);
        // The name is entered with spaces around it, and these must be trimmed both in the list
        // and on the workspace.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(" Tom ");
        dialog().getButton(-1).performClick();
        idle();
        assertEquals("Tom", ((ApplicationInfo) list.getItemAtPosition(0)).title);
        back();
        // "|Tom|" matches a TextView whose whole text is Tom, because texts() puts '|' after every
        // view.
        assertTrue(texts(home.get().getWorkspace()).contains("|Tom|"));
    }
}
