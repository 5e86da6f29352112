/*
 * Asks the user to rate the launcher, using three views. Rate opens the store page for this
 * package, later writes 0 to the stored launch count, and cancel only closes the dialog. Each view
 * calls dialog.cancel, so onCancel unlocks the workspace and clears the waiting flag raised in
 * createDialog.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.AppUtils;

import mobi.zalrefen.android.stock.launcher.Launcher;

public class RateOurAppDialog implements DialogInterface.OnCancelListener {

	private final Launcher launcher;
	/**
	 * Kept as a field so that later() can click it in code. It is null until createDialog has run.
	 */
	private View laterButton;

	public RateOurAppDialog(Launcher launcher) {
		this.launcher = launcher;
	}

	public Dialog createDialog() {
		launcher.setWaitingForResult(true);

		final View rateView = launcher.getLayoutInflater().inflate(R.layout.rate_our_app, null);
		
		final Dialog dialog = new AlertDialog.Builder(launcher)
				.setView(rateView)
				.setOnCancelListener(this)
				.create();
		
		rateView.findViewById(R.id.dialog_rate_app_rateit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses this app's own package name to find the store entry to rate.
				AppUtils.openGooglePlay(launcher, launcher.getPackageName());
				dialog.cancel();
			}
		}); 
		
		laterButton = rateView.findViewById(R.id.dialog_rate_app_later);
		laterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets "Launcher:LaunchCount" back to 0 and commits the change before closing.
				PreferenceManager.getDefaultSharedPreferences(launcher).edit().putInt("Launcher:LaunchCount", 0).commit();
				dialog.cancel();
			}
		}); 
		
		
		rateView.findViewById(R.id.dialog_rate_app_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		}); 
		
		// back button does not close the dialog
		dialog.setCancelable(false);
		
		return dialog;
	}

	public void later() {
		// Simulates a press of the later view, with the same reset and cancel. It must be called
		// after createDialog.
		laterButton.performClick();
	}
	
	@Override
	public void onCancel(final DialogInterface dialog) {
		launcher.getWorkspace().unlock();
		launcher.setWaitingForResult(false);
	}
}
