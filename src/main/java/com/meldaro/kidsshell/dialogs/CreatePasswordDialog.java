/*
 * Builds a dialog for setting a new PIN. The accept button is enabled only when both fields are
 * non-empty and match. Accepting stores the first field's text in default shared preferences under
 * key_pin and then runs the runnable. The AlertDialog is built once in the constructor and
 * create() returns that same instance, so on every show the show listener clears both fields and
 * disables accept again.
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

import com.meldaro.kidsshell.R;

public class CreatePasswordDialog {

	private final AlertDialog dialog;

	public CreatePasswordDialog(final Context context, final Runnable runnable) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.dialog_set_password, null);
		final EditText pin = (EditText) view
				.findViewById(R.id.dialog_set_password_pin);
		final EditText pinVerify = (EditText) view
				.findViewById(R.id.dialog_set_password_pin_verify);

		dialog = new AlertDialog.Builder(context)
				.setPositiveButton(R.string.dialogs_button_accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// commit writes synchronously, so the runnable already sees the
								// new PIN.
								PreferenceManager
										.getDefaultSharedPreferences(context)
										.edit()
										.putString(
												context.getString(R.string.key_pin),
												pin.getText().toString())
										.commit();
								// The runnable is not null-checked, so callers must pass one.
								runnable.run();
							}
						})
				.setNegativeButton(R.string.dialogs_button_cancel, null)
				.create();
		// Sets the view after create() and with zero spacing around it.
		dialog.setView(view, 0, 0, 0, 0);

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable ed) {
				Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// "12" and "12" enables accept, while "12" and "1" disables it. If the first field
				// is empty, accept stays disabled even when both fields are empty.
				if (pin.length() == 0
						|| !pin.getText().toString()
								.equals(pinVerify.getText().toString())) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}
		};
		pin.addTextChangedListener(textWatcher);
		pinVerify.addTextChangedListener(textWatcher);

		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the soft keyboard visible whenever either field gains focus.
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		};

		pin.setOnFocusChangeListener(onFocusChangeListener);
		pinVerify.setOnFocusChangeListener(onFocusChangeListener);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface mdialog) {
				pin.setText("");
				pinVerify.setText("");
				// Clearing the fields above fires the watcher. The explicit disable keeps accept
				// off even if that callback does not change it.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
						false);
			}
		});
	}

	public Dialog create() {
		return dialog;
	}
}
