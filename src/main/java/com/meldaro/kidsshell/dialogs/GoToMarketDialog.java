/*
 * Offers to open the store page for an app that is not installed. createDialog reads "app_package"
 * and "app_title" from the bundle, loads the app's icon through MeldaRoApps and shows the title.
 * The positive button calls AppUtils.openGooglePlay. A dismiss listener is used instead of a
 * cancel listener, so the workspace unlock and waiting reset happen on every close path, including
 * both buttons.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.whisperartsapps.MeldaRoApps;

import mobi.zalrefen.android.stock.launcher.Launcher;

public class GoToMarketDialog implements DialogInterface.OnDismissListener {
    private final Launcher launcher;

    public GoToMarketDialog(Launcher launcher) {
        this.launcher = launcher;
    }

    public Dialog createDialog(Bundle bundle) {
        launcher.setWaitingForResult(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
        LayoutInflater inflater = launcher.getLayoutInflater();

        builder.setInverseBackgroundForced(true);
        View view = inflater.inflate(R.layout.app_not_installed_layout, null);

        // The bundle must contain this key. The package name is used for the icon lookup and for
        // the store link.
        final String packageName = bundle.getString("app_package");

        try {
            ((ImageView) view.findViewById(R.id.app_icon)).setImageResource(new MeldaRoApps(launcher).getIconIdForPackage(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            // For an unknown package, the waiting flag set above is cleared and null is returned,
            // so callers must check for null.
            Toast.makeText(launcher, "Not MeldaRo app", Toast.LENGTH_SHORT).show();
            launcher.setWaitingForResult(false);
            return null;

        }

        ((TextView) view.findViewById(R.id.app_title)).setText(bundle.getString("app_title"));
        builder.setView(view).setPositiveButton(R.string.dialogs_button_go_to_market, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AppUtils.openGooglePlay(launcher, packageName);
                // Dismissing after opening the store triggers onDismiss, which restores the
                // launcher.
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.dialogs_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        Dialog result = builder.create();
        result.setOnDismissListener(this);
        return result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Because this listens for dismiss, it also runs when the dialog is closed
        // programmatically, not only on cancel.
        launcher.getWorkspace().unlock();
        launcher.setWaitingForResult(false);
    }
}
