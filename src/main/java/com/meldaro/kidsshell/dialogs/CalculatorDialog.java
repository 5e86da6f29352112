/*
 * Guards an action behind a multiplication problem. createDialog marks the launcher as waiting,
 * inflates the calculator layout, draws two factors from 4 to 9 and wires the digit, clear and OK
 * keys. A correct product runs the action and cancels the dialog, and onCancel then unlocks the
 * workspace and clears the waiting flag. After three wrong answers a "cannot solve" view appears
 * that hands over to PasswordDialog in info mode. The fields calculator and result are first set
 * in createDialog, so generateProblem and initButtons work only after that inflation.
 */
package com.meldaro.kidsshell.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldaro.kidsshell.R;

import java.util.Random;

import mobi.zalrefen.android.stock.launcher.Launcher;

public class CalculatorDialog implements DialogInterface.OnCancelListener {

    private EditText result;

    private static final String DEFAULT_TEXT = "0";
    /**
     * Together with NUMBER_OF_DIGITS this fixes each factor's range: 4 + nextInt(10 - 4) yields 4
     * through 9.
     */
    private static final int digitOffset = 4;
    private static final int NUMBER_OF_DIGITS = 10;
    private static final String SEPARATOR = " x ";
	private View calculator;
    private int digit1 = 0;
    private int digit2 = 0;
    /**
     * Counts wrong answers and stops at 3. Starting at 1, two wrong answers raise it to 3, and the
     * third shows the cannot-solve view. Every later wrong answer shows it again.
     */
    private int counter = 1;
    private Context context;
    private final Launcher launcher;

    public CalculatorDialog(Context context, Launcher launcher) {
        this.context = context;
        this.launcher = launcher;
    }

    public Dialog createDialog(final Runnable action) {
        // Marks a pending dialog result for the launcher. onCancel clears it.
        launcher.setWaitingForResult(true);

        LayoutInflater inflater = launcher.getLayoutInflater();
        calculator = inflater.inflate(R.layout.calculator, null);

        result = (EditText) calculator.findViewById(R.id.calculator_result);

		generateProblem();

        final Dialog dialog = new AlertDialog.Builder(context)
                .setView(calculator)
                .setCancelable(true).create();

        // Every cancel path leads here: back, a correct OK, or C pressed on an empty display. Each
        // one unlocks the workspace.
        dialog.setOnCancelListener(this);

        // consume every key except back
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks the key as handled. Back returns false, so it falls through
                // to the default cancel, which works because setCancelable(true) is set.
                return keyCode != KeyEvent.KEYCODE_BACK;
            }
        });

        initButtons(dialog);

        calculator.findViewById(R.id.calculator_buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before cancel, so it runs while the workspace is still locked.
                // onCancel unlocks it afterwards.
                if (isCorrectAnswer()) {
                    if (action != null) {
                        action.run();
                    }
                    dialog.cancel();
                } else {
                	// The view is shown on the third wrong press. Earlier wrong presses only raise
                	// the counter.
                	if (counter == 3) {
						calculator.findViewById(R.id.calculator_cannot_solve).setVisibility(View.VISIBLE);
					}  else if (counter < 3) {
                        counter++;
                    }
                    // A wrong answer always brings a fresh problem, and the display resets to "0".
                    generateProblem();
                }
            }
        });

		calculator.findViewById(R.id.calculator_cannot_solve).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses dismiss rather than cancel, so onCancel does not run. The workspace stays
				// locked while PasswordDialog takes over, and in info mode that dialog accepts
				// only the global password.
				dialog.dismiss();
				new PasswordDialog(context, launcher).createDialog(action, true).show();
			}
		});

        return dialog;
    }

    private boolean isCorrectAnswer() {
    	int answer;
		try {
			// Input that is too long for an int, for example eleven digits, throws
			// NumberFormatException and counts as wrong.
			answer = Integer.valueOf(result.getText().toString());
		} catch (NumberFormatException e) {
			return false;
		}
		return digit1 * digit2 == answer;
    }

    private String getProblemText() {
        return String.valueOf(digit1) + SEPARATOR + String.valueOf(digit2);
    }

	private void generateProblem() {
		// The generator is seeded with the current time. For example, factors 7 and 8 expect the
		// answer 56.
		Random r = new Random(System.currentTimeMillis());
		digit1 = digitOffset + r.nextInt(NUMBER_OF_DIGITS - digitOffset);
		digit2 = digitOffset + r.nextInt(NUMBER_OF_DIGITS - digitOffset);
        TextView calculatorEquation = (TextView) calculator.findViewById(R.id.calculator_equation);
        calculatorEquation.setText(getProblemText());
        result.setText(DEFAULT_TEXT);
	}

    private void initButtons(final Dialog dialog) {
        // This local shadows the field but looks up the same view id, so both refer to the same
        // EditText.
        final EditText result = (EditText) calculator.findViewById(R.id.calculator_result);

        calculator.findViewById(R.id.calculator_button1).setOnClickListener(new CalculatorButtonClick(1, result));
        calculator.findViewById(R.id.calculator_button2).setOnClickListener(new CalculatorButtonClick(2, result));
        calculator.findViewById(R.id.calculator_button3).setOnClickListener(new CalculatorButtonClick(3, result));
        calculator.findViewById(R.id.calculator_button4).setOnClickListener(new CalculatorButtonClick(4, result));
        calculator.findViewById(R.id.calculator_button5).setOnClickListener(new CalculatorButtonClick(5, result));
        calculator.findViewById(R.id.calculator_button6).setOnClickListener(new CalculatorButtonClick(6, result));
        calculator.findViewById(R.id.calculator_button7).setOnClickListener(new CalculatorButtonClick(7, result));
        calculator.findViewById(R.id.calculator_button8).setOnClickListener(new CalculatorButtonClick(8, result));
        calculator.findViewById(R.id.calculator_button9).setOnClickListener(new CalculatorButtonClick(9, result));
		calculator.findViewById(R.id.calculator_button0).setOnClickListener(new CalculatorButtonClick(0, result));

        calculator.findViewById(R.id.calculator_buttonC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // C works in two steps. The first press clears the entry back to "0", and a press
                // while "0" is shown cancels the dialog.
                if (DEFAULT_TEXT.equals(result.getText().toString())) {
                    dialog.cancel();
                } else {
                    result.setText(DEFAULT_TEXT);
                }
            }
        });
    }

    /**
     * Appends its digit to the display, replacing a lone "0". For example, "0", then 5, then 6
     * gives "5", then "56".
     */
    private static class CalculatorButtonClick implements View.OnClickListener {
        private final int digit;
        private final EditText result;

        public CalculatorButtonClick(int digit, EditText result) {
            this.digit = digit;
            this.result = result;
        }

        @Override
        public void onClick(View v) {
            String currentText = result.getText().toString();
            if (currentText.equals(DEFAULT_TEXT)) {
                result.setText(String.valueOf(digit));
            } else {
                result.setText(currentText + String.valueOf(digit));
            }
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        launcher.getWorkspace().unlock();
        launcher.setWaitingForResult(false);
    }
}
