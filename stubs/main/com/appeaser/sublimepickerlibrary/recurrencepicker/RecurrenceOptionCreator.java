package com.appeaser.sublimepickerlibrary.recurrencepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Stand-in for SublimePicker's custom recurrence editor (the library is not served by any package
 * registry): frequency, interval and an end (never, until a date, or after a number of events),
 * built into an RRULE text such as "FREQ=WEEKLY;INTERVAL=2;COUNT=5". The end spinner uses the
 * library's RecurrenceSpinnerAdapter and the number fields its IntRangeWatcher. Done reports
 * CUSTOM with the rule to the RecurrenceSelectionListener; Cancel reports onCancel.
 */
public class RecurrenceOptionCreator extends LinearLayout {

    /**
     * The rule being edited. end: 0 never, 1 until endDate, 2 after endCount events.
     */
    public static class RecurrenceModel {
        public static final int END_NEVER = 0;
        public static final int END_BY_DATE = 1;
        public static final int END_BY_COUNT = 2;

        public int freq;
        public int interval = 1;
        public int end = END_NEVER;
        public Calendar endDate;
        public int endCount = 5;
    }

    static final String[] FREQUENCIES = {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
    static final String[] FREQUENCY_LABELS = {"Daily", "Weekly", "Monthly", "Yearly"};

    final RecurrenceModel model = new RecurrenceModel();
    final Resources resources;

    Spinner freqSpinner;
    EditText intervalText;
    Spinner endSpinner;
    TextView endDateView;
    EditText endCountText;
    TextView postEndCountView;
    String endDateLabel = "Until a date";
    String endCountLabel = "For a number of events";
    boolean hidePostEndCount;

    private final ArrayList<CharSequence> endItems = new ArrayList<CharSequence>();
    private RecurrenceSpinnerAdapter endSpinnerAdapter;
    private RecurrenceSelectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    public RecurrenceOptionCreator(Context context) {
        this(context, null);
    }

    public RecurrenceOptionCreator(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        setOrientation(VERTICAL);
        model.endDate = Calendar.getInstance();
        model.endDate.add(Calendar.MONTH, 1);

        freqSpinner = new Spinner(context);
        ArrayAdapter<String> freqAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, FREQUENCY_LABELS);
        freqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        freqSpinner.setAdapter(freqAdapter);
        freqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model.freq = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        addView(freqSpinner);

        LinearLayout intervalRow = new LinearLayout(context);
        TextView every = new TextView(context);
        every.setText("Every");
        intervalRow.addView(every);
        intervalText = new EditText(context);
        intervalText.setInputType(InputType.TYPE_CLASS_NUMBER);
        intervalText.setText("1");
        intervalText.addTextChangedListener(new IntRangeWatcher(this, 1, 1, 99) {
            @Override
            void onValueChanged(int value) {
                model.interval = value;
            }
        });
        intervalRow.addView(intervalText);
        addView(intervalRow);

        LinearLayout endRow = new LinearLayout(context);
        endSpinner = new Spinner(context);
        endRow.addView(endSpinner);
        endDateView = new TextView(context);
        endDateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        model.endDate.set(year, month, dayOfMonth);
                        updateEndItems();
                    }
                }, model.endDate.get(Calendar.YEAR), model.endDate.get(Calendar.MONTH),
                        model.endDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        endRow.addView(endDateView);
        endCountText = new EditText(context);
        endCountText.setInputType(InputType.TYPE_CLASS_NUMBER);
        endCountText.setText(Integer.toString(model.endCount));
        endCountText.addTextChangedListener(new IntRangeWatcher(this, 1, 5, 730) {
            @Override
            void onValueChanged(int value) {
                model.endCount = value;
                updateEndItems();
            }
        });
        endRow.addView(endCountText);
        postEndCountView = new TextView(context);
        endRow.addView(postEndCountView);
        addView(endRow);

        endItems.add("Forever");
        endItems.add("");
        endItems.add("");
        updateEndItems();
        endSpinnerAdapter = new RecurrenceSpinnerAdapter(this, context, endItems,
                android.R.layout.simple_spinner_item, android.R.id.text1,
                android.R.layout.simple_spinner_dropdown_item);
        endSpinner.setAdapter(endSpinnerAdapter);
        endSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model.end = position;
                showEndFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showEndFields();

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
            }
        });
        buttons.addView(cancel);
        Button done = new Button(context);
        done.setText("Done");
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSelected(aa.CUSTOM, getRule());
            }
        });
        buttons.addView(done);
        addView(buttons);
    }

    public void setRecurrenceSelectionListener(RecurrenceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Called by the number watchers after each edit; the spinner texts are redrawn once the new
     * value is stored.
     */
    void onFieldChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                endSpinnerAdapter.notifyDataSetChanged();
            }
        });
    }

    private void updateEndItems() {
        String date = dateFormat.format(model.endDate.getTime());
        endDateView.setText(date);
        endItems.set(1, resources.getString(R.string.recurrence_end_date, date));
        endItems.set(2, resources.getQuantityString(R.plurals.recurrence_end_count, model.endCount, model.endCount));
        if (endSpinnerAdapter != null)
            endSpinnerAdapter.notifyDataSetChanged();
    }

    private void showEndFields() {
        endDateView.setVisibility(model.end == RecurrenceModel.END_BY_DATE ? VISIBLE : GONE);
        endCountText.setVisibility(model.end == RecurrenceModel.END_BY_COUNT ? VISIBLE : GONE);
        postEndCountView.setVisibility(model.end == RecurrenceModel.END_BY_COUNT && !hidePostEndCount ? VISIBLE : GONE);
    }

    /**
     * The RRULE text of the current choices.
     */
    public String getRule() {
        // The stub's rule only ever holds FREQ, INTERVAL, UNTIL and COUNT, so it has no weekday
        // choice for weekly repeats and no day-of-month or nth-weekday choice for monthly ones;
        // the library's editor offers both and writes them into the rule as BYDAY or BYMONTHDAY.
        StringBuilder rule = new StringBuilder("FREQ=").append(FREQUENCIES[model.freq]);
        if (model.interval > 1)
            rule.append(";INTERVAL=").append(model.interval);
        if (model.end == RecurrenceModel.END_BY_DATE)
            rule.append(";UNTIL=").append(new SimpleDateFormat("yyyyMMdd", Locale.US).format(model.endDate.getTime()));
        else if (model.end == RecurrenceModel.END_BY_COUNT)
            rule.append(";COUNT=").append(model.endCount);
        return rule.toString();
    }
}
