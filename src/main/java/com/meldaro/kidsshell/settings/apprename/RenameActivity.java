/*
 * Lists every application on the launcher desktop, including those inside folders, and lets the
 * user retitle one through a dialog. onCreate flattens the model's desktop items into one list of
 * ApplicationInfo for the adapter. onListItemClick edits the chosen entry in place and writes it
 * back through LauncherModel. It then refreshes the list and sets a preference flag marking
 * settings as changed.
 */
package com.meldaro.kidsshell.settings.apprename;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.meldaro.kidsshell.R;

import java.util.ArrayList;
import java.util.List;

import mobi.zalrefen.android.stock.launcher.ApplicationInfo;
import mobi.zalrefen.android.stock.launcher.ItemInfo;
import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.LauncherModel;
import mobi.zalrefen.android.stock.launcher.UserFolderInfo;

public class RenameActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only ApplicationInfo and UserFolderInfo entries are kept, and any other item type is
        // dropped. A folder contributes its contents one level deep, so an app inside a folder is
        // listed just like an app on the desktop.
        List<ItemInfo> desktopItems = Launcher.getModel().getDesktopItems();
        List<ApplicationInfo> appDesktopItems = new ArrayList<ApplicationInfo>();
        for (ItemInfo itemInfo : desktopItems) {
            if (itemInfo instanceof ApplicationInfo) {
                appDesktopItems.add((ApplicationInfo) itemInfo);
            } else if (itemInfo instanceof UserFolderInfo) {
                appDesktopItems.addAll(((UserFolderInfo) itemInfo).contents);
            }
        }

        setListAdapter(new RenameAdapter(this, appDesktopItems));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The cast holds because the adapter was built from ApplicationInfo objects only.
        final ApplicationInfo info = (ApplicationInfo) listView.getItemAtPosition(position);

        final EditText input = new EditText(this);
        input.setText(info.title);
        // Puts the cursor after the current title, so typing extends the title instead of
        // replacing it.
        input.setSelection(info.title.length());
        new AlertDialog.Builder(this)
            .setTitle("Rename")
            .setView(input)
            .setPositiveButton(R.string.dialogs_button_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The same object the list holds is changed, so the database write and the
                    // list refresh both see the new title. Surrounding spaces are trimmed, so "
                    // Games " is stored as "Games".
                    info.title = input.getText().toString().trim();
                    LauncherModel.updateItemInDatabase(RenameActivity.this, info);
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                    // commit() writes the flag synchronously, before the click handler returns.
                    PreferenceManager.getDefaultSharedPreferences(RenameActivity.this).edit().putBoolean(getString(R.string.key_settings_changed), true).commit();
                }
            })
            .setNegativeButton(R.string.dialogs_button_cancel, null)
            .create()
            .show();
    }
}
