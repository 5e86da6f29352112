// Replacement for the number picker preference library (not served here): a DialogPreference
// around android.widget.NumberPicker.
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * Stores an int chosen in a dialog. The value is offered within the range given by setRange and
 * is handed to change listeners as an Integer before it is persisted. Without setRange it offers
 * 1 to 9 (the number of desktop screens is picked with no range set).
 */
public class NumberPickerPreference extends DialogPreference {
    private int min = 1;
    private int max = 9;
    private int value;
    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        if (picker != null) {
            picker.setMinValue(min);
            picker.setMaxValue(max);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            value = getPersistedInt(value);
        } else {
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }

    /**
     * Shows the stored value, which others may have written meanwhile, kept within the range.
     */
    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, getPersistedInt(value))));
        picker.setWrapSelectorWheel(false);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Takes a number still being typed into the picker.
            picker.clearFocus();
            int newValue = picker.getValue();
            if (callChangeListener(newValue)) {
                value = newValue;
                persistInt(newValue);
            }
        }
        picker = null;
    }
}
