/*
 * Screen for creating a calendar meeting. onCreate reads a start Calendar from the launching
 * intent, sets the end one hour later, and fills the organizer and folder spinners from accounts
 * that have pinned folders. Picker dialogs report back through startListener and endListener,
 * which change startTime or endTime in place and redraw the labels through updateTimeLabel. The
 * send button runs sendMeetingRequest, which builds an Appointment, leaves it in
 * UserProfile.pendingAppointment, starts InkyInterfaceService with SEND_MEETING_CREATION and
 * closes the screen. The result stays RESULT_CANCELED unless sendMeetingRequest runs.
 */
package com.branezo.inky_secure.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.aa;
import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CreateEventActivity extends AppCompatActivity {
    /**
     * Bound in onCreate; sendMeetingRequest copies the subject, location and notes text into the
     * Appointment.
     */
    private EditText subjectField;
    private EditText locationField;
    private EditText durationField;
    private EditText timeZoneField;
    private EditText notesField;
    private CheckBox allDayCheckBox;
    /**
     * Holds labels of accounts with at least one pinned folder; sendMeetingRequest matches its
     * selection against FolderManager.label to find the organizer account.
     */
    Spinner organizerSpinner;
    /**
     * Holds the pinned folder names of the selected account; its selection is matched against
     * FolderItem.name to pick the folder key.
     */
    private Spinner attendeeSpinner;

    /**
     * Show the formatted start and end times; updateTimeLabel rewrites them after each pick or
     * all-day toggle.
     */
    TextView startText;
    TextView endText;

    /**
     * Changed in place by the picker callbacks and read when the request is built; endTime begins
     * as a clone of startTime plus one hour.
     */
    Calendar startTime;
    Calendar endTime;

    /**
     * Last recurrence choice from the start picker, with its rule; the all-day toggle reads both
     * back when it redraws the end label.
     */
    aa recurrenceOption = aa.DOES_NOT_REPEAT;
    String recurrenceRule = null;


    /**
     *
     * @param label TextView label
     * @param cal Calendar containing only date/time info
     * @param option None/Daily/Weekly/Monthly/Yearly....
     * @param rule String representing the recurrence rule
     */
    final void updateTimeLabel(Calendar cal, TextView label, aa option, String rule) {
        // US locale keeps the label format independent of the device locale; a 14:05 time prints
        // as 2:05 PM, and the date prints as two-digit month and day with a four-digit year, both
        // passed into the format_date_and_time string.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

        // Format the date/time
        String timeString = "" + getString(R.string.format_date_and_time, dateFormat.format(cal.getTime()), timeFormat.format(cal.getTime()));

        // If this meeting has a recurrence rule, add a string to indicate this
        switch (option) {
            // DOES_NOT_REPEAT adds nothing; DAILY through YEARLY append a space plus
            // repeat_relation filled with the matching repeat word.
            case DOES_NOT_REPEAT:
                break;
            case DAILY:
                timeString +=  " " + getString(R.string.repeat_relation, getString(R.string.repeat_daily));
                break;
            case WEEKLY:
                timeString +=  " " + getString(R.string.repeat_relation, getString(R.string.repeat_weekly));
                break;
            case MONTHLY:
                timeString +=  " " + getString(R.string.repeat_relation, getString(R.string.repeat_monthly));
                break;
            case YEARLY:
                timeString +=  " " + getString(R.string.repeat_relation, getString(R.string.repeat_yearly));
                break;
            // CUSTOM appends repeat_custom directly instead of filling repeat_relation.
            case CUSTOM:
                timeString +=  " " + getString(R.string.repeat_custom);
                break;
        }

        label.setText(timeString);
    }


    /**
     * Callback for the start picker: writes the picked fields into startTime and stores the
     * recurrence choice and rule as the activity's recurrence state.
     */
    PickerCallback startListener = new PickerCallback() {
        @Override
        public void onCancelled() {
            Log.e("Recurrence Cancelled", "NOW");
        }

        @Override
        public void onDateTimeSelected(int year, int month, int dayOfMonth, int hourOfDay, int minute, aa recurrenceKey, String s) {
            Log.e("Recurrence", month + "-" + dayOfMonth + "-" + year + ", " + hourOfDay + ":" + minute + ", recur: " + s + ", option: " + recurrenceKey.toString());

            // Calendar.set with these five fields leaves seconds and milliseconds as they were in
            // the intent's Calendar; month is zero-based, as Calendar expects.
            startTime.set(year, month, dayOfMonth, hourOfDay, minute);

            // Only this callback updates recurrenceOption and recurrenceRule, so the all-day
            // toggle shows the start picker's recurrence on the end label.
            recurrenceOption = recurrenceKey;
            recurrenceRule = s;
            updateTimeLabel(startTime, startText, recurrenceKey, s);
        }
    };


    /**
     * Callback for the end picker: updates endTime and its label only, and leaves the recurrence
     * fields alone.
     */
    PickerCallback endListener = new PickerCallback() {
        @Override
        public void onCancelled() {
            Log.e("Recurrence Cancelled", "NOW");
        }

        @Override
        public void onDateTimeSelected(int year, int month, int dayOfMonth, int hourOfDay, int minute, aa recurrenceKey, String s) {
            Log.e("Recurrence", month + "-" + dayOfMonth + "-" + year + ", " + hourOfDay + ":" + minute + ", recur: " + s + ", option: " + recurrenceKey.toString());

            endTime.set(year, month, dayOfMonth, hourOfDay, minute);
            updateTimeLabel(endTime, endText, recurrenceKey, s);
        }
    };

    /**
     * Builds the Appointment from the form, hands it to the service through a static field and
     * closes the screen; the send button's click handler calls it.
     */
    final void sendMeetingRequest() {
        // Sets the OK result first, so the caller sees success while the actual sending happens in
        // the service.
        setResult(RESULT_OK, new Intent());

        final Appointment meetingRequest = new Appointment();

        meetingRequest.meetingType = AppointmentType.SINGLE;

        meetingRequest.startCalendar = startTime;
        // Epoch milliseconds become whole seconds; for example 1,700,000,000,500 ms divides to
        // 1,700,000,000.
        meetingRequest.startUtcSeconds = (int) (startTime.getTimeInMillis() / 1000);
        meetingRequest.endCalendar = endTime;
        meetingRequest.endUtcSeconds = (int) (endTime.getTimeInMillis() / 1000);

        meetingRequest.subject = subjectField.getText().toString();

        meetingRequest.location = locationField.getText().toString();

        // The search below must set this, because the organizer fields further down read it.
        FolderManager chosenFolder = null;

        // Validate account selection
        chosenFolderSearch: for (FolderManager f : UserProfile.getAccounts().values()) {
            // The first account whose label equals the organizer selection wins. The labelled
            // break leaves both loops once a folder name matches, and the plain break below ends
            // the search even when no folder matches, leaving folder unset.
            if (organizerSpinner.getSelectedItem().equals(f.label)) {
                chosenFolder = f;

                meetingRequest.accountUid = chosenFolder.accountName;

                // Validate folder selection
                for (java.util.Map.Entry<String, FolderItem> folderItem : f.folders.entrySet()) {
                    // Folders are matched by display name but the map key is stored, so two
                    // folders with the same name resolve to whichever the map yields first.
                    if (attendeeSpinner.getSelectedItem().equals(folderItem.getValue().name)) {
                        meetingRequest.folder = folderItem.getKey();
                        break chosenFolderSearch;
                    }
                }
                break;
            }
        }

        meetingRequest.isAllDay = allDayCheckBox.isChecked();
        // Clearing first makes the list hold exactly ACCEPT and DECLINE, whatever the Appointment
        // already contained.
        meetingRequest.validResponses.clear();
        meetingRequest.validResponses.add(MeetingResponse.ACCEPT);
        meetingRequest.validResponses.add(MeetingResponse.DECLINE);

        meetingRequest.myResponse = MyResponseType.ORGANIZER;

        meetingRequest.isResponseRequired = false;

        meetingRequest.freeBusy = FreeBusyStatus.BUSY;

        meetingRequest.organizer = new AttendeeAddressInfo();
        // The account label, the same text shown in organizerSpinner, becomes the organizer
        // address.
        meetingRequest.organizer.address = chosenFolder.label;
        meetingRequest.organizer.responseType = MyResponseType.ORGANIZER;
        // The organizer name is the first entry of folderNames, so that list must not be empty.
        meetingRequest.organizer.friendlyName =  chosenFolder.folderNames.get(0);

        // SendMode.getValue turns this into send_to_all_and_save.
        meetingRequest.invitationsMode = SendMode.SEND_TO_ALL_AND_SAVE;

        meetingRequest.bodyText = notesField.getText().toString();

        // The intent carries only the request type; the Appointment itself is left in this static
        // field for the service side.
        UserProfile.pendingAppointment = meetingRequest;

        Intent i = new Intent(this, InkyInterfaceService.class);
        i.putExtra("CoreRequestType", ServiceRequest.SEND_MEETING_CREATION);
        startService(i);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_event);

        startText = (TextView) findViewById(R.id.startTextLabel);
        endText = (TextView) findViewById(R.id.endTextLabel);

        subjectField = ((EditText)findViewById(R.id.subjectField));
        locationField = ((EditText)findViewById(R.id.locationField));
        durationField = ((EditText)findViewById(R.id.durationField));
        timeZoneField = ((EditText)findViewById(R.id.timeZoneField));
        notesField = ((EditText)findViewById(R.id.notesField));

        // Default result. Cancel, back and the no-folders exit all finish with it; only
        // sendMeetingRequest replaces it.
        setResult(RESULT_CANCELED);

        // The launching intent must supply a Calendar under StartTime. Cloning keeps endTime
        // separate, so adding an hour (09:30 to 10:30) does not move startTime.
        startTime = (Calendar) getIntent().getSerializableExtra("StartTime");
        endTime = (Calendar) startTime.clone();
        endTime.add(Calendar.HOUR_OF_DAY, 1);

        // Both labels start without a repeat suffix, matching the initial DOES_NOT_REPEAT state.
        updateTimeLabel(startTime, startText, aa.DOES_NOT_REPEAT, null);
        updateTimeLabel(endTime, endText, aa.DOES_NOT_REPEAT, null);

        // Each click builds a new picker fragment seeded from the current startTime, and its
        // result arrives in startListener.
        findViewById(R.id.startTimeView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerFragment pickerFrag = new DateTimePickerFragment();
                Bundle startOptionsBundle = new Bundle();

                SublimeOptions opts = new SublimeOptions();

                opts.a(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
                opts.a(startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), false);

                startOptionsBundle.putParcelable("PickerOptions", opts);
                pickerFrag.setArguments(startOptionsBundle);

                pickerFrag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

                pickerFrag.setListener(startListener);

                // Now add the fragment to the Activity
                pickerFrag.show(getSupportFragmentManager(), "TimeDatePicker");
            }
        });

        // Held in a final local so the all-day listener can enable and disable the row.
        final View endTimeRow = findViewById(R.id.endTimeView);
        endTimeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Configure picker for recurrence rule
                DateTimePickerFragment pickerFrag = new DateTimePickerFragment();
                Bundle endOptionsBundle = new Bundle();

                SublimeOptions opts = new SublimeOptions();

                // Seeded from the current endTime, so reopening the picker shows the last chosen
                // end.
                opts.a(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
                opts.a(endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), false);
                opts.a((String) null);
                opts.a(SublimeOptions.a | SublimeOptions.b_3);

                endOptionsBundle.putParcelable("PickerOptions", opts);
                pickerFrag.setArguments(endOptionsBundle);

                pickerFrag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

                // Set the pickerCallbackListener
                pickerFrag.setListener(endListener);

                // Now add the fragment to the Activity
                pickerFrag.show(getSupportFragmentManager(), "TimeDatePicker");
            }
        });

        // Finishes with the RESULT_CANCELED set earlier.
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        allDayCheckBox = (CheckBox) findViewById(R.id.allDayCheckBox);
        allDayCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking all-day disables the end picker and shows the end-of-day text without
                // changing endTime. Unchecking redraws the stored endTime with the start picker's
                // recurrence suffix.
                endTimeRow.setEnabled(!isChecked);

                if (isChecked)
                    endText.setText(getString(R.string.time_end_of_day));
                else
                    updateTimeLabel(endTime, endText, recurrenceOption, recurrenceRule);
            }
        });

        findViewById(R.id.sendInvitationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMeetingRequest();
            }
        });

        // Six repeat labels, in the same order as updateTimeLabel's cases: none, daily, weekly,
        // monthly, yearly, custom.
        List<String> l = new ArrayList<>();
        l.add(getString(R.string.option_none));
        l.add(getString(R.string.option_daily));
        l.add(getString(R.string.option_weekly));
        l.add(getString(R.string.option_monthly));
        l.add(getString(R.string.option_yearly));
        l.add(getString(R.string.option_custom));

        ArrayAdapter<String> optionsAdapter = new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item,
                l);
        ((Spinner)findViewById(R.id.repeatSpinner)).setAdapter(optionsAdapter);

        ArrayList<String> accountNames = new ArrayList<>();
        ArrayList<String> folderNames = new ArrayList<>();

        // noFolders stays true until some account has a pinned folder. includePinnedFolders is
        // cleared after the first account iterated, so only that account's pinned names fill the
        // initial folder list; the organizer listener replaces them on selection.
        boolean noFolders = true;
        boolean includePinnedFolders = true;

        for (FolderManager fm : UserProfile.getAccounts().values()) {

            boolean hasPinnedFolders = false;
            for (FolderItem fi : fm.folders.values()) {
                if (fi.pinned) {
                    if (includePinnedFolders)
                        folderNames.add(fi.name);

                    hasPinnedFolders = true;
                }
            }

            // An account is offered as organizer only when it has at least one pinned folder.
            if (hasPinnedFolders) {
                accountNames.add(fm.label);
                noFolders = false;
            }
            includePinnedFolders = false;
        }

        // With no pinned folder in any account, the screen shows a toast and closes with
        // RESULT_CANCELED, and the spinners are never bound.
        if (noFolders) {
            AppHelper.showToastRes(this, R.string.new_meeting_no_folders, true);
            finish();
        } else {

            ArrayAdapter<String> userAdapter = new ArrayAdapter<>(this,
                    R.layout.support_simple_spinner_dropdown_item,
                    accountNames);

            organizerSpinner = (Spinner) findViewById(R.id.organizerSpinner);
            organizerSpinner.setAdapter(userAdapter);

            final ArrayAdapter<String> foldersAdapter = new ArrayAdapter<>(this,
                    R.layout.support_simple_spinner_dropdown_item,
                    folderNames);

            attendeeSpinner = (Spinner) findViewById(R.id.attendeeSpinner);
            attendeeSpinner.setAdapter(foldersAdapter);

            // Each organizer pick rebuilds the folder list from that account's pinned folders;
            // foldersAdapter is final so this anonymous listener can reach it.
            organizerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    foldersAdapter.clear();
                    for (FolderManager fm : UserProfile.getAccounts().values()) {
                        // Matches by label as sendMeetingRequest does; break stops at the first
                        // account with that label.
                        if (organizerSpinner.getItemAtPosition(position).equals(fm.label)) {
                            for (FolderItem fi : fm.folders.values()) {
                                if (fi.pinned) {
                                    foldersAdapter.add(fi.name);
                                }
                            }
                            break;
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }
}
