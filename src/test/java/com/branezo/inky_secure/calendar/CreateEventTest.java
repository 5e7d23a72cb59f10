/*
 * Drives the calendar's month view. A long press on the day five days from now opens the new event
 * page with that day preset. The test types a subject and location, sets start and end in the
 * shared date and time picker dialog, and sends. It then waits for the inbox and checks the core's
 * appointment list until an appointment with that subject has the exact start and end seconds and
 * the location. It also waits until the month view marks that day.
 */
package com.branezo.inky_secure.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press on a day of the month view: a new meeting with picked dates, times and recurrence reaches the core (CreateAppointment). */
@RunWith(RobolectricTestRunner.class)
public class CreateEventTest {
    /**
     * JUnit builds a new instance for each test method, so each run gets its own driver, and
     * stop() shuts it down afterwards.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    /** Opens the start or end picker, picks a day and time (and a recurrence where offered) and taps OK. */
    private void pick(CreateEventActivity page, int row, Calendar at, int recurrence) {
        // The row's click opens the picker dialog. The settle lets the fragment get added so the
        // lookup by tag below finds it.
        page.findViewById(row).performClick();
        app.settle(200);
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("TimeDatePicker");
        // The dialog's root view is the SublimePicker, so its date, time and recurrence controls
        // are set directly instead of by touch.
        SublimePicker picker = (SublimePicker) dialog.getView();
        picker.getDatePicker().updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        picker.getTimePicker().setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        picker.getTimePicker().setCurrentMinute(at.get(Calendar.MINUTE));
        // A negative recurrence leaves the spinner untouched; the end-time call passes -1.
        if (recurrence >= 0) picker.getRecurrenceSpinner().setSelection(recurrence);
        app.settle(200);
        // This relies on the picker's layout: its last child is the button bar and that bar's
        // second child is the OK button.
        ViewGroup buttons = (ViewGroup) picker.getChildAt(picker.getChildCount() - 1);
        ((Button) buttons.getChildAt(1)).performClick();   // OK
        app.settle(200);
    }

    @Test
    public void newMeetingWithPickedTimesReachesTheCore() throws Exception {
        CalendarFragment calendar = CalendarViewsTest.fragment(CalendarViewsTest.openCalendar(app), CalendarFragment.class);
        // Day five days from now, at the current time of day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 5);
        CalendarViewsTest.cellOf(calendar.monthView, day).performLongClick();
        CreateEventActivity page = app.runUntilFront(CreateEventActivity.class, 3000);
        assertNotNull(page);
        // Only the day-of-year field is compared, so the time of day the page presets is not
        // pinned.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), page.startTime.get(Calendar.DAY_OF_YEAR));

        app.type(R.id.subjectField, "Team sync");
        app.type(R.id.locationField, "Room 2");
        // Start is the day after the pressed day at 14:30:00. Seconds are zeroed because the
        // picker sets only hour and minute, and the check below compares whole seconds.
        Calendar start = (Calendar) day.clone();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 14);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        // Index 2 of the recurrence spinner is the weekly choice, as the label check below
        // confirms.
        pick(page, R.id.startTimeView, start, 2);   // weekly
        Calendar end = (Calendar) start.clone();
        // End is 90 minutes after start, so 16:00 on the same day.
        end.add(Calendar.MINUTE, 90);
        pick(page, R.id.endTimeView, end, -1);
        String label = ((TextView) page.findViewById(R.id.startTextLabel)).getText().toString();
        // The start label must show both the time and the localized weekly text, which proves the
        // picker's result reached the page.
        assertTrue(label, label.contains("2:30 PM") && label.contains(page.getString(R.string.repeat_weekly)));

        app.click(R.id.sendInvitationButton);
        assertNotNull(app.runUntilFront(InboxPage.class, 3000));
        // runUntil repeats the check for up to 5 s. The core keeps UTC seconds, so the local
        // Calendars are compared through epoch millis divided by 1000, which also drops leftover
        // milliseconds.
        assertTrue("the new meeting in the core's calendar", app.runUntil(() -> {
            Appointment a = CalendarViewsTest.appointment("Team sync");
            return a != null && a.startUtcSeconds == start.getTimeInMillis() / 1000 && a.endUtcSeconds == end.getTimeInMillis() / 1000
                    && "Room 2".equals(a.location);
        }, 5000));
        // The month view must mark the appointment's day once it arrives, with no tap on the view.
        assertTrue("its day marked with no tap", app.runUntil(() -> CalendarListTest.marked(calendar, CalendarViewsTest.appointment("Team sync")), 5000));
    }
}
