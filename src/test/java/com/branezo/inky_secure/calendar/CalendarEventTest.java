/*
 * Opens the calendar with CalendarViewsTest's helpers and taps the Design review day in the month
 * view. It then taps the first row of the day list to open CalendarEventActivity. The page's
 * subject, location, folder, time and response-required texts are checked. Choosing Accept in the
 * response spinner must show the sending toast, and the meeting's copy in MessagePool must later
 * hold ACCEPT.
 */
package com.branezo.inky_secure.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.msg.MessagePool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An invitation from the month view's day list: its details, then accepting it reaches the core (RespondToMeeting). */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsThenAccept() throws Exception {
        CalendarFragment calendar = CalendarViewsTest.fragment(CalendarViewsTest.openCalendar(app), CalendarFragment.class);
        Appointment review = CalendarViewsTest.appointment("Design review");
        CalendarViewsTest.cellOf(calendar.monthView, review.startCalendar).performClick();
        ((ViewGroup) calendar.getView().findViewById(R.id.appointments_container)).getChildAt(0).performClick();

        CalendarEventActivity page = app.runUntilFront(CalendarEventActivity.class, 3000);
        assertEquals("Design review", text(page, R.id.event_subject));
        assertEquals("Room 4B", text(page, R.id.event_location));
        assertEquals("INBOX", text(page, R.id.event_folder_name));
        // The expected text comes from describeTime with the page as context, so the check holds
        // whatever day and locale the test runs on.
        assertEquals(review.describeTime(page), text(page, R.id.event_time));
        assertEquals(page.getString(R.string.meeting_response_required), text(page, R.id.event_response_required));

        Spinner response = page.findViewById(R.id.event_response_spinner);
        response.setSelection(1);   // Accept
        // Lets the spinner's selection handler run before the toast is read.
        app.settle(300);
        assertEquals(page.getString(R.string.meeting_sending_response), ShadowToast.getTextOfLatestToast());
        // Reads the appointment again from MessagePool by meetingId, because the core's answer
        // updates the pool's message, not the object the test holds.
        assertTrue("the core's answer", app.runUntil(() ->
                MessagePool.getMessage(review.meetingId).appointment.myResponse == MyResponseType.ACCEPT, 5000));
    }
}
