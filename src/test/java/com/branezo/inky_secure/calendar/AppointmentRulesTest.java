/*
 * Builds Appointment objects either from JSON shaped like the core's appointments or by setting
 * fields directly. It checks the parsed type, end date, recurrence pattern and deleted
 * occurrences, and the text describeTime gives. Times come from at(), which is today at a local
 * clock time, converted by seconds() to whole epoch seconds.
 */
package com.branezo.inky_secure.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How an appointment from the core is read (recurrence, all-day end) and described on the event page. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Integer division drops the milliseconds, for example 1700000000999 ms gives 1700000000 s.
     */
    private static int seconds(Calendar c) {
        return (int) (c.getTimeInMillis() / 1000);
    }

    /**
     * The milliseconds of the current moment stay in the Calendar, and seconds() truncates them
     * away.
     */
    private static Calendar at(int hour, int minute) {
        Calendar c = new GregorianCalendar();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    @Test
    public void recurringAllDayAppointment() throws Exception {
        // Midnight to the next midnight is a one-day all-day span; the check below expects the
        // parsed end to fall on the start day, not on the following day.
        Calendar start = at(0, 0), end = at(0, 0);
        end.add(Calendar.DAY_OF_MONTH, 1);
        // The recurrance object carries both the RRULE string and a parsed pattern, and the
        // assertions read the pattern; the constructor's second argument equals mid.
        Appointment a = new Appointment(new JSONObject()
                .put("mid", 7).put("meeting_type", "recurringmaster").put("is_all_day", true)
                .put("start_utc_seconds", seconds(start)).put("end_utc_seconds", seconds(end)).put("calendar_uid", "c7")
                .put("recurrance", new JSONObject().put("RRULE", "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO;COUNT=5")
                        .put("pattern", new JSONObject().put("freq", "WEEKLY").put("byday", "MO").put("interval", 2).put("count", 5))
                        .put("deleted_occurrences", new org.json.JSONArray().put(3))), 7);

        assertEquals(AppointmentType.RECURRING_MASTER, a.meetingType);
        assertEquals("an all-day end stays on its day", start.get(Calendar.DAY_OF_YEAR), a.endCalendar.get(Calendar.DAY_OF_YEAR));
        Recurrence p = a.recurrence.pattern;
        // The relation is not given in the JSON, so ABSOLUTE is what the parser yields for this
        // weekly pattern.
        assertEquals(Arrays.asList(Frequency.WEEKLY, Weekday.MO, 2, 5, RelationType.ABSOLUTE),
                Arrays.asList(p.frequency, p.byDay, p.interval, p.count, p.relation));
        assertEquals(Arrays.asList(3), a.recurrence.deletedOccurrences);
        // An all-day appointment is described as its "MMM dd" date in the default locale followed
        // by " (All day)".
        assertEquals(new SimpleDateFormat("MMM dd").format(start.getTime()) + " (All day)", a.describeTime(context));
    }

    @Test
    public void appointmentGivenOnlyByItsLocalStartTime() throws Exception {
        // Only the start_time fields are given, and only the hour and the location are checked.
        Appointment a = new Appointment(new JSONObject().put("mid", 8).put("location", "Cafe")
                .put("start_time", new JSONObject().put("year", 2026).put("month", 5).put("day", 4).put("hour", 12).put("minute", 0)), 8);
        assertEquals(12, a.startTime.hour);
        assertEquals("Cafe", a.location);
    }

    @Test
    public void shortMeetingAtLongMeetingFromTo() throws Exception {
        // The no-argument constructor; the needed fields are set by hand.
        Appointment a = new Appointment();
        Calendar start = at(14, 30);
        a.startUtcSeconds = seconds(start);
        a.endUtcSeconds = a.startUtcSeconds + 90 * 60;
        a.duration = "PT1H30M";
        String day = new SimpleDateFormat("MMM dd").format(start.getTime());
        // 90 minutes from 14:30 gives "at 2:30pm (1.50 hours)": only the start is shown and the
        // hours have two decimals.
        assertEquals(day + " at 2:30pm (1.50 hours)", a.describeTime(context));

        a.startUtcSeconds = seconds(at(9, 0));
        a.endUtcSeconds = a.startUtcSeconds + 4 * 3600;
        a.duration = "PT4H";
        // 4 hours from 9:00 gives "from 9am to 1pm (4 hours)": start and end are shown without
        // minutes and the whole hour count has no decimals; day still applies because both times
        // are today.
        assertEquals(day + " from 9am to 1pm (4 hours)", a.describeTime(context));
    }
}
