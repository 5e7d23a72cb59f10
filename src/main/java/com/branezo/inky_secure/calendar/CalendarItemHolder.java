/*
 * Per-row state for the calendar list: the row view, its checkbox, and the account key and folder
 * name that find the row's folder.
 */
package com.branezo.inky_secure.calendar;

import android.view.View;
import android.widget.CheckBox;

class CalendarItemHolder {
    public View itemView;
    public CheckBox checkBox;
    public String profileKey;
    public String title;

    final CalendarListFragment owner;

    CalendarItemHolder(CalendarListFragment o) {
        owner = o;
    }
}
