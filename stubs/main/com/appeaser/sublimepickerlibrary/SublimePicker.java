/*
 * Builds its whole view tree only in a(options, listener), clearing any earlier children, so each
 * getter returns null until that call and for any part the options leave inactive. The spinner,
 * the custom editor and OK share recurrenceOption and recurrenceRule. When the date or time part
 * is absent, OK reports the matching fields of the options' starting Calendar.
 */
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.helpers.a_2;
import com.appeaser.sublimepickerlibrary.recurrencepicker.RecurrenceOptionCreator;
import com.appeaser.sublimepickerlibrary.recurrencepicker.RecurrenceSelectionListener;
import com.appeaser.sublimepickerlibrary.recurrencepicker.aa;

import java.util.Calendar;

/**
 * Stand-in for SublimePicker's date, time and recurrence picker (the library is not served by any
 * package registry), a small working replacement built from Android's own DatePicker and
 * TimePicker and a recurrence spinner; "Custom" opens RecurrenceOptionCreator. a(options, listener)
 * is the library's initializePicker. OK reports the picked values to the listener (month
 * zero-based), Cancel reports a().
 */
public class SublimePicker extends LinearLayout implements RecurrenceSelectionListener {

    static final String[] RECURRENCE_LABELS = {"Does not repeat", "Daily", "Weekly", "Monthly", "Yearly", "Custom…"};

    private a_2 listener;
    private SublimeOptions options;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Spinner recurrenceSpinner;
    private RecurrenceOptionCreator optionCreator;
    private aa recurrenceOption = aa.DOES_NOT_REPEAT;
    private String recurrenceRule;

    public SublimePicker(Context context) {
        this(context, null);
    }

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void a(SublimeOptions sublimeOptions, a_2 callback) {
        listener = callback;
        options = sublimeOptions == null ? new SublimeOptions() : sublimeOptions;
        removeAllViews();
        Context context = getContext();

        ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        scroll.addView(content);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        Calendar start = options.getDateTime();
        if (options.isDatePickerActive()) {
            datePicker = new DatePicker(context);
            datePicker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), null);
            content.addView(datePicker);
        }
        if (options.isTimePickerActive()) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(options.is24HourView());
            timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(start.get(Calendar.MINUTE));
            content.addView(timePicker);
        }
        if (options.isRecurrencePickerActive()) {
            if (options.getRecurrenceRule() != null) {
                recurrenceOption = aa.CUSTOM;
                recurrenceRule = options.getRecurrenceRule();
            }
            recurrenceSpinner = new Spinner(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, RECURRENCE_LABELS);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            recurrenceSpinner.setAdapter(adapter);
            recurrenceSpinner.setSelection(recurrenceOption.ordinal());
            recurrenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    aa picked = aa.values()[position];
                    if (picked == aa.CUSTOM) {
                        if (recurrenceOption != aa.CUSTOM)
                            showCreator(true);
                    } else {
                        recurrenceOption = picked;
                        recurrenceRule = picked.presetRule();
                        showCreator(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            content.addView(recurrenceSpinner);
            optionCreator = new RecurrenceOptionCreator(context);
            optionCreator.setRecurrenceSelectionListener(this);
            content.addView(optionCreator);
            showCreator(false);
        }

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.a();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.a(SublimePicker.this, getYear(), getMonth(), getDayOfMonth(),
                            getHourOfDay(), getMinute(), recurrenceOption, recurrenceRule);
            }
        });
        buttons.addView(ok);
        addView(buttons);
    }

    /**
     * Shows the custom rule editor, or hides it to leave only the option list.
     */
    private void showCreator(boolean show) {
        if (optionCreator != null)
            optionCreator.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void onSelected(aa selectedKey, String recurrenceRuleStr) {
        recurrenceOption = selectedKey;
        recurrenceRule = recurrenceRuleStr;
        showCreator(false);
    }

    @Override
    public void onCancel() {
        showCreator(false);
        recurrenceSpinner.setSelection(recurrenceOption.ordinal());
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    public TimePicker getTimePicker() {
        return timePicker;
    }

    public Spinner getRecurrenceSpinner() {
        return recurrenceSpinner;
    }

    public RecurrenceOptionCreator getRecurrenceOptionCreator() {
        return optionCreator;
    }

    private int getYear() {
        return datePicker != null ? datePicker.getYear() : options.getDateTime().get(Calendar.YEAR);
    }

    private int getMonth() {
        return datePicker != null ? datePicker.getMonth() : options.getDateTime().get(Calendar.MONTH);
    }

    private int getDayOfMonth() {
        return datePicker != null ? datePicker.getDayOfMonth() : options.getDateTime().get(Calendar.DAY_OF_MONTH);
    }

    private int getHourOfDay() {
        return timePicker != null ? timePicker.getCurrentHour() : options.getDateTime().get(Calendar.HOUR_OF_DAY);
    }

    private int getMinute() {
        return timePicker != null ? timePicker.getCurrentMinute() : options.getDateTime().get(Calendar.MINUTE);
    }
}
