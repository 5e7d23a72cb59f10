/*
 * Dialog that hosts a SublimePicker inflated from a layout, set up with SublimeOptions from the
 * "PickerOptions" argument, and relays its outcome to a PickerCallback given through setListener.
 * pickerCallback's no-argument method reports onCancelled. The other method forwards the picked
 * date, time and recurrence values to onDateTimeSelected. Each path skips the listener when none
 * is set and then dismisses the dialog.
 */
package com.branezo.inky_secure.calendar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.helpers.a_2;
import com.appeaser.sublimepickerlibrary.recurrencepicker.aa;
import com.branezo.inky_secure.R;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimePickerFragment extends DialogFragment {

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * May be null; both relay paths check it before calling.
     */
    PickerCallback listener;

    public void setListener(PickerCallback listener) {
        this.listener = listener;
    }

    public DateTimePickerFragment() {
        // The time format renders in GMT+0 instead of the device's time zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    private a_2 pickerCallback = new a_2() {
        @Override
        public void a() {
            if(listener != null) { listener.onCancelled(); }
            dismiss();
        }

        // Forwards every picked value unchanged; recurrenceRule becomes the listener's last
        // argument.
        @Override
        public void a(SublimePicker sublimePicker, int year,
                          int monthOfYear, int dayOfMonth,
                          int hourOfDay, int minute,
                          aa recurrenceOption,
                          String recurrenceRule) {

            if(listener != null) {
                listener.onDateTimeSelected(
                        year, monthOfYear, dayOfMonth,
                        hourOfDay, minute, recurrenceOption, recurrenceRule);
            }
            dismiss();
        }
    };

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {

        SublimePicker pickerViewGroup = (SublimePicker) getActivity().getLayoutInflater()
                .inflate(R.layout.date_time_picker, container);

        Bundle argsBundle = getArguments();

        // With no arguments bundle, or no "PickerOptions" entry, options stay null and are passed
        // on as null.
        SublimeOptions options = argsBundle == null ? null :
                (SublimeOptions) argsBundle.getParcelable("PickerOptions");

        pickerViewGroup.a(options, pickerCallback);

        return pickerViewGroup;
    }

}
