/*
 * Warns that no default shell is set and offers to set one now. The positive button runs the
 * optional action and then cancels, while the negative button only cancels. Both paths reach
 * onCancel, which unlocks the workspace and clears the waiting flag raised in createDialog.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.meldaro.kidsshell.R;

import mobi.zalrefen.android.stock.launcher.Launcher;

public class NoDefaultShellDialog implements DialogInterface.OnCancelListener {

    private final Launcher launcher;

    public NoDefaultShellDialog(Launcher launcher) {
        this.launcher = launcher;
    }

    public Dialog createDialog(final Runnable action) {
        launcher.setWaitingForResult(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(launcher)
            .setTitle(R.string.dialogs_no_default_shell)
            .setMessage(R.string.dialogs_no_default_shell_message)
            .setPositiveButton(R.string.dialogs_button_set_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A null action is allowed, and the button then only closes the dialog.
                    if (null != action) {
                        action.run();
                    }
                    // Uses cancel rather than dismiss, so onCancel runs and the launcher is
                    // restored after the action.
                    dialog.cancel();
                }
            })
            .setNegativeButton(R.string.dialogs_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Also uses cancel, so declining restores the launcher in the same way as
                    // accepting.
                    dialog.cancel();
                }
            });
        
        final Dialog dialog = builder.create();
        dialog.setOnCancelListener(this);
        return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        launcher.getWorkspace().unlock();
        launcher.setWaitingForResult(false);
    }

}
