/*
 * Asks for a PIN before running an action. The stored PIN is read from default preferences once,
 * in the constructor. The build-level global password from Config is also accepted, and entering
 * it clears the stored PIN. In info mode only the global password passes, and the forgot-password
 * hint is shown from the start. The accept button's click handler is replaced in onShow, so a
 * wrong entry keeps the dialog open. Cancelling runs onCancel, which unlocks the workspace and
 * clears the waiting flag.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.Config;

import mobi.zalrefen.android.stock.launcher.Launcher;

public class PasswordDialog implements DialogInterface.OnCancelListener {

	private static final String GLOBAL_PASSWORD = Config.BuildHolder.BUILD.password;
	private Context context;
	private final Launcher launcher;
	private final String correctPassword;

	public PasswordDialog(Context context, final Launcher launcher) {
		this.context = context;
		this.launcher = launcher;
		// This fallback is the comparison value when nothing is stored under key_pin. That
		// includes after resetPassword, since putString with null removes the key.
		correctPassword = PreferenceManager.getDefaultSharedPreferences(
				launcher).getString(launcher.getString(R.string.key_pin),
						"_!@#$%^&*#@!$#$#%");
	}

	public Dialog createDialog(final Runnable action) {
		// Normal mode: either the stored PIN or the global password is accepted.
		return createDialog(action, false);
	}

	public Dialog createDialog(final Runnable action, final boolean showInfo) {
		launcher.setWaitingForResult(true);

		LayoutInflater inflater = launcher.getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_password, null);

		final EditText password = (EditText) view.findViewById(R.id.dialog_password_pin);

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setPositiveButton(R.string.dialogs_button_accept, null)
		.setNegativeButton(R.string.dialogs_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.cancel();
			}
		});

		final Dialog dialog = builder.setView(view).setCancelable(true).create();
		dialog.setOnCancelListener(this);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// getButton is called in onShow because an AlertDialog's buttons are created only
				// when the dialog is shown.
				final Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				b.setEnabled(false);
				password.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Accept is enabled as soon as the field holds at least one character.
						b.setEnabled(password.getText().length() != 0);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String passwordString = password.getText().toString();
						if (isCorrectAnswer(passwordString, showInfo)) {
							// The global password clears the stored PIN as well as unlocking. The
							// reset toast is skipped in info mode, where the hint already explains
							// this.
							if (GLOBAL_PASSWORD.equals(passwordString)) {
								resetPassword();
								if (!showInfo) {
									Toast.makeText(launcher, launcher.getString(R.string.dialogs_password_reset), Toast.LENGTH_LONG).show();
								}
							}

							if (action != null) {
								action.run();
							}
							// Uses dismiss rather than cancel, so onCancel's unlock does not run
							// after a correct entry.
							dialog.dismiss();
						} else if (Config.BuildHolder.BUILD == Config.Build.KIDS_SHELL) {
							final TextView hint = (TextView) view.findViewById(R.id.dialog_password_hint);
							if (hint.getVisibility() == TextView.GONE) {
								hint.setVisibility(TextView.VISIBLE);
								hint.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										hint.setText(R.string.dialogs_password_forgot_password_text);										
									}
								});
							}
						}
					}
				});
			}
		});


		// Info mode shows the forgot-password text immediately, without waiting for a wrong entry.
		if (showInfo) {
			final TextView hint = (TextView) view.findViewById(R.id.dialog_password_hint);
			hint.setVisibility(TextView.VISIBLE);
			hint.setText(R.string.dialogs_password_forgot_password_text);
		}


		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the soft keyboard visible whenever the field gains focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});


		return dialog;
	}

	private void resetPassword() {
		if (Config.BuildHolder.BUILD == Config.Build.KIDS_SHELL) {
			// In the KIDS_SHELL build the PIN requirement is also switched off by setting
			// key_use_pin to false.
			PreferenceManager.getDefaultSharedPreferences(launcher).edit().putBoolean(launcher.getString(R.string.key_use_pin), false).commit();
		}
		PreferenceManager.getDefaultSharedPreferences(launcher)
		.edit()
		.putString(launcher.getString(R.string.key_pin),
				null).commit();
	}


	private boolean isCorrectAnswer(String password, boolean globalOnly) {
		// In info mode, for example, entering the correct stored PIN "1234" still returns false.
		// Normal mode accepts either value.
		return globalOnly ? GLOBAL_PASSWORD.equals(password)
				: password.equals(correctPassword) || GLOBAL_PASSWORD.equals(password);

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		launcher.getWorkspace().unlock();
		launcher.setWaitingForResult(false);
	}
}
