/*
 * Callbacks for a changed date, a changed recurrence option, or both changing together.
 */
package com.branezo.inky_secure.calendar;

import java.util.Calendar;

public interface DateSelectionListener {
    public void onDateChanged(Calendar pickerDate);
    public void onRecurrenceChanged(CalendarDay option);
    public void onDateTimeChanged(Calendar pickerDate, CalendarDay option);
}
