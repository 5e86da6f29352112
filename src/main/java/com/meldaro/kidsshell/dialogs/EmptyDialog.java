/*
 * Creates an alert with no content that holds the launcher in its waiting state until the user
 * presses back. The key listener consumes every other key. onCancel then unlocks the workspace and
 * clears the waiting flag.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import mobi.zalrefen.android.stock.launcher.Launcher;

public class EmptyDialog implements DialogInterface.OnCancelListener {

	private final Launcher launcher;

	public EmptyDialog(final Launcher launcher) {
		this.launcher = launcher;
	}

	public Dialog createDialog() {
		launcher.setWaitingForResult(true);
	
		final Dialog dialog = new AlertDialog.Builder(launcher)
			.setCancelable(true).create();
		dialog.setOnCancelListener(this);
		
		// consume every key except back
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true swallows the key. Back returns false, so it cancels the dialog
				// and triggers onCancel.
				return keyCode != KeyEvent.KEYCODE_BACK;
			}
		});

		return dialog;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		launcher.getWorkspace().unlock();
		launcher.setWaitingForResult(false);
	}
}
