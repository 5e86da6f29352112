/*
 * Shows a two-button alert that asks the user to buy the pro version. The buy button passes the
 * held Activity to InAppManager.purchase, and the close button only dismisses. Unlike the launcher
 * dialogs beside it, it sets no cancel listener and never changes the launcher's waiting state.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.billing.InAppManager;

public class BuyProVersionDialog {
    private InAppManager inAppManager;
    private Activity activity;

    public BuyProVersionDialog(Activity activity, InAppManager inAppManager) {
        this.activity = activity;
        this.inAppManager = inAppManager;
    }

    public Dialog create() {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.dialogs_buy_pro)
                .setPositiveButton(R.string.dialogs_button_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the Activity captured at construction. The dialog is not closed
                        // here; the alert's default button handling does that.
                        inAppManager.purchase(activity);
                    }
                })
                .setNegativeButton(R.string.dialogs_button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
