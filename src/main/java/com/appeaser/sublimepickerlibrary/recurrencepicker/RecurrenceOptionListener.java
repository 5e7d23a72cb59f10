/*
 * Callback for a chosen recurrence option string or a dismissal.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public interface RecurrenceOptionListener {
    void onOptionSelected(String selectedOption);
    void onDismiss();
}
