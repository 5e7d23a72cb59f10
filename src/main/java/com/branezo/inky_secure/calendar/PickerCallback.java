/*
 * Listener that DateTimePickerFragment notifies before dismissing its dialog: onCancelled on one
 * picker callback, or onDateTimeSelected with the picked date and time fields and recurrence
 * values.
 */
package com.branezo.inky_secure.calendar;

import com.appeaser.sublimepickerlibrary.recurrencepicker.aa;

public interface PickerCallback {
    public void onCancelled();
    /**
     * DateTimePickerFragment passes its recurrence rule string as the last argument.
     */
    public void onDateTimeSelected(int year,
                                   int monthOfYear,
                                   int dayOfMonth,
                                   int hourOfDay,
                                   int minute,
                                   aa recurrence,
                                   String timeZone);
}
