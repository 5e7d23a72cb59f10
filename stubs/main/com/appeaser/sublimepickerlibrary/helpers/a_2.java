package com.appeaser.sublimepickerlibrary.helpers;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.recurrencepicker.aa;

/**
 * Stand-in for SublimePicker's listener (SublimeListenerAdapter in the library, which no package
 * registry serves), under the names the app's callers use: a() is onCancelled and the long a(...)
 * is onDateTimeRecurrenceSet. The month is zero-based.
 */
public abstract class a_2 {
    public abstract void a();

    public abstract void a(SublimePicker sublimePicker, int year, int monthOfYear, int dayOfMonth,
                           int hourOfDay, int minute, aa recurrenceOption, String recurrenceRule);
}
