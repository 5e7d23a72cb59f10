/*
 * Clamps the integer typed into an editable field to a min–max range, rewriting the text only when
 * it falls outside the range. After each edit it notifies the owning RecurrenceOptionCreator and
 * then passes the resulting value to the overridable onValueChanged hook.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

import android.text.Editable;
import android.text.TextWatcher;

class IntRangeWatcher implements TextWatcher {

    private int minValue, maxValue, fallbackValue;
    final RecurrenceOptionCreator owner;

    public IntRangeWatcher(RecurrenceOptionCreator _owner, int _min,
                           int _fallback, int _max) {
        owner = _owner;

        minValue = _min;
        maxValue = _max;
        fallbackValue = _fallback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do Nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean fixed = false;

        int value;
        // Empty or non-numeric text falls back to fallbackValue, which is then range-checked like
        // any other value but written back only if it was clamped.
        try {
            value = Integer.parseInt(s.toString());
        } catch (NumberFormatException e) {
            value = fallbackValue;
        }

        if (value < minValue) {
            value = minValue;
            fixed = true;
        } else if (value > maxValue) {
            value = maxValue;
            fixed = true;
        }

        if (fixed) {
            // Rewriting the Editable fires afterTextChanged again; that second pass parses an
            // in-range value, so it does not rewrite again. Example: with min 1 and max 99, "150"
            // becomes "99".
            s.clear();
            s.append(Integer.toString(value));
        }

        owner.onFieldChanged();

        onValueChanged(value);
    }

    /**
     * Subclass hook that receives the clamped value, or the fallback value when the text did not
     * parse.
     */
    void onValueChanged(int value) {
        // Do Nothing
    }
}
