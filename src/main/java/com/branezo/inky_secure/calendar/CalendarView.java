/*
 * Builds a fixed grid of 42 day cells once, in the constructor, and afterwards only relabels those
 * cells. Every change of month or selection goes through setCurrentCalendar, which moves
 * currentMonth to the first of the month and calls buildDays. buildDays recomputes each cell's
 * CalendarDay, its appointments, highlight and colors. Each cell carries its CalendarDay as its
 * tag, which the tap handlers read back. buildDays also records the CalendarDay that matches
 * selectedDay, and that is the object the listener receives.
 */
package com.branezo.inky_secure.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessagePool;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month grid of the calendar page: six weeks of CalendarDay cells built from the calendar
 * CoreView's appointments, with the days that hold an appointment highlighted. The same
 * appointments as the week view count: their message must be in MessagePool and their folder
 * shown. A tap selects a day (onRecurrenceChanged), or moves to its month when it lies outside the
 * month shown (onDateTimeChanged, as the arrows do); a long press asks for a new event on that day
 * (onDateChanged).
 */
public class CalendarView extends LinearLayout {

    /**
     * Six weeks cover any month. At most six leading days plus 31 days fill 37 cells, which fits
     * within 42.
     */
    private static final int WEEKS = 6;

    /**
     * Holds the first day of the shown month, keeping the time of day from the calendar it was set
     * from. buildDays starts its grid from it after clearing that time.
     */
    private final Calendar currentMonth = Calendar.getInstance();
    /**
     * The selected date. It is compared with each cell by year and day of year, so its time of day
     * does not matter.
     */
    private final Calendar selectedDay = Calendar.getInstance();
    private DateSelectionListener listener;
    private final TextView monthTitle;
    private final ArrayList<TextView> cells = new ArrayList<TextView>();
    private final ArrayList<CalendarDay> days = new ArrayList<CalendarDay>();
    /**
     * Recomputed by each buildDays. Because setCurrentCalendar always shows the month of
     * selectedDay, the selected day is found within the grid.
     */
    private CalendarDay selectedCalendarDay;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Converts 40 dp to pixels; at density 2.0 a cell is 80 px high.
        int cellHeight = (int) (40 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        header.addView(previous);
        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
        header.addView(next);
        addView(header);

        LinearLayout weekdays = new LinearLayout(context);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            // getShortWeekdays is indexed 1 to 7 starting from Sunday, so this rotates the names
            // to begin at the locale's first weekday. With Monday first (2), i = 0 gives (2 - 1 +
            // 0) % 7 + 1 = 2, Monday, and i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
            name.setText(names[(currentMonth.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekdays);

        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                // Both listeners are field initializers, which run before this constructor body,
                // so they are already set here.
                cell.setOnClickListener(cellClickListener);
                cell.setOnLongClickListener(cellLongClickListener);
                row.addView(cell, new LayoutParams(0, cellHeight, 1f));
                // Cells are appended row by row, so the list holds the 42 views in reading order,
                // the same order buildDays walks.
                cells.add(cell);
            }
            addView(row);
        }
        // Fills the grid with the current month and today selected. No listener is set yet, so
        // nothing is reported.
        setCurrentCalendar(Calendar.getInstance());
    }

    private final OnClickListener cellClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every cell has a CalendarDay tag by the time it can be tapped, because the
            // constructor ran buildDays.
            setSelection(((CalendarDay) v.getTag()).day);
        }
    };

    private final OnLongClickListener cellLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener == null)
                return false;
            // The new event starts on that day at the next full hour of the current time (late in
            // the evening at 23:00, so it stays on that day).
            Calendar start = (Calendar) ((CalendarDay) v.getTag()).day.clone();
            Calendar now = Calendar.getInstance();
            // The cloned day comes from startOfDay, so minutes and seconds are zero. A long press
            // at 14:35 starts the event at 15:00:00, and at 23:10 the hour stays 23 because
            // min(24, 23) = 23.
            start.set(Calendar.HOUR_OF_DAY, Math.min(now.get(Calendar.HOUR_OF_DAY) + 1, 23));
            listener.onDateChanged(start);
            return true;
        }
    };

    public void setCalendarViewListener(DateSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the month of cal with that day selected, without telling the listener.
     */
    public void setCurrentCalendar(Calendar cal) {
        // currentMonth keeps cal's time of day; only its day is forced to 1.
        currentMonth.setTimeInMillis(cal.getTimeInMillis());
        currentMonth.set(Calendar.DAY_OF_MONTH, 1);
        selectedDay.setTimeInMillis(cal.getTimeInMillis());
        buildDays();
    }

    /**
     * Selects the day of cal. Within the month shown the listener gets onRecurrenceChanged; a day of
     * another month moves there and the listener gets onDateTimeChanged.
     */
    public void setSelection(Calendar cal) {
        // Compared before setCurrentCalendar moves currentMonth, and this decides the callback.
        // While March is shown, a tap on a trailing 2 April cell reports onDateTimeChanged, and a
        // tap on 12 March reports onRecurrenceChanged.
        boolean sameMonth = cal.get(Calendar.YEAR) == currentMonth.get(Calendar.YEAR)
                && cal.get(Calendar.MONTH) == currentMonth.get(Calendar.MONTH);
        setCurrentCalendar(cal);
        if (listener != null) {
            if (sameMonth)
                listener.onRecurrenceChanged(selectedCalendarDay);
            else
                listener.onDateTimeChanged((Calendar) selectedDay.clone(), selectedCalendarDay);
        }
    }

    /**
     * Rebuilds the days from the current appointments and hands the selected day to the listener
     * again, so its list shows the new data.
     */
    public void refresh() {
        buildDays();
        if (listener != null)
            listener.onRecurrenceChanged(selectedCalendarDay);
    }

    private void moveMonth(int months) {
        // moveMonth hands the first of the target month to setSelection. The arrows therefore
        // select day 1 and always report onDateTimeChanged, since the month differs. Calendar.add
        // rolls the year: January minus one gives December of the previous year.
        Calendar cal = (Calendar) currentMonth.clone();
        cal.add(Calendar.MONTH, months);
        setSelection(cal);
    }

    private static Calendar startOfDay(Calendar cal) {
        Calendar day = (Calendar) cal.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Year and day of year together identify a date, and the time of day is ignored.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Appointments shown on the calendar: those whose message is in the pool and whose folder is
     * shown in the menu.
     */
    private ArrayList<Appointment> visibleAppointments() {
        ArrayList<Appointment> result = new ArrayList<Appointment>();
        // The calendar namespace is read on every call, so each rebuild reflects the current
        // events.
        for (AppointmentGroup group : CoreView.forNamespace(CoreView.calendarNamespace).calendarEvents) {
            for (Appointment appt : group.appointments) {
                Message msg = MessagePool.getMessage(appt.meetingId);
                // An appointment is skipped when its message is not in the pool, has no origin, or
                // belongs to an unknown account.
                if (msg == null || msg.origin == null)
                    continue;
                FolderManager folderMgr = UserProfile.getAccounts().get(msg.origin.accountUuid);
                if (folderMgr == null)
                    continue;
                FolderItem folder = folderMgr.getFolder(msg.origin.folder);
                if (folder.showInMenu)
                    result.add(appt);
            }
        }
        return result;
    }

    /**
     * Start and end in milliseconds. The end comes from endCalendar, else from the duration, else
     * it equals the start.
     */
    private static long[] timeRange(Appointment appt) {
        // Without startCalendar, startUtcSeconds is scaled to milliseconds. The 1000L keeps the
        // product in long arithmetic.
        long start = appt.startCalendar != null ? appt.startCalendar.getTimeInMillis() : appt.startUtcSeconds * 1000L;
        long end = start;
        if (appt.endCalendar != null) {
            end = appt.endCalendar.getTimeInMillis();
        } else if (appt.duration != null) {
            try {
                // duration is an ISO-8601 period, so "PT1H30M" adds 5,400,000 ms. An unparsable
                // text throws, and so does a period with months or years, which has no standard
                // duration. Both cases leave end at start.
                Period period = ISOPeriodFormat.standard().parsePeriod(appt.duration);
                end = start + period.toStandardDuration().getMillis();
            } catch (RuntimeException e) {
                end = start;
            }
        }
        // An end earlier than the start is clamped, so the range is never negative.
        return new long[]{start, Math.max(start, end)};
    }

    private void buildDays() {
        days.clear();
        ArrayList<Appointment> appointments = visibleAppointments();

        Calendar day = startOfDay(currentMonth);
        // Counts the days back from the 1st to the week's first day. If the 1st is a Wednesday (4)
        // and weeks start on Sunday (1), (4 - 1 + 7) % 7 = 3, so the grid starts three days
        // earlier. The +7 keeps the result non-negative: with Monday first and the 1st on a
        // Sunday, (1 - 2 + 7) % 7 = 6.
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        day.add(Calendar.DAY_OF_MONTH, -offset);
        Calendar today = Calendar.getInstance();
        // Cleared so a day object from the previous build is never reported.
        selectedCalendarDay = null;

        for (TextView cell : cells) {
            CalendarDay calendarDay = new CalendarDay();
            calendarDay.day = (Calendar) day.clone();
            // Comparing the month alone suffices, because 42 consecutive days can only reach the
            // neighbouring months, never the same month of another year.
            calendarDay.visible = day.get(Calendar.MONTH) == currentMonth.get(Calendar.MONTH);
            calendarDay.view = cell;

            Calendar nextDay = (Calendar) day.clone();
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            // Day bounds come from calendar arithmetic, so a day that crosses a daylight saving
            // change spans 23 or 25 hours rather than a fixed 86,400,000 ms.
            long dayStart = day.getTimeInMillis();
            long dayEnd = nextDay.getTimeInMillis();
            for (Appointment appt : appointments) {
                long[] range = timeRange(appt);
                // The day is the half-open range from dayStart to dayEnd. An appointment overlaps
                // it when it starts before the day ends and either ends after the day starts or
                // starts within the day; the second condition also keeps a zero-length appointment
                // placed exactly at dayStart. An event from 23:00 to 01:00 counts on both days.
                boolean overlaps = range[0] < dayEnd && (range[1] > dayStart || range[0] >= dayStart);
                if (!overlaps)
                    continue;
                boolean startsToday = range[0] >= dayStart;
                boolean endsToday = range[1] <= dayEnd;
                AppointmentSpan span;
                // An event from 23:00 to 01:00 is STARTS_TODAY on its first day and ENDS_TODAY on
                // the next. An event over three days is DURING_APPT on the middle day. An end
                // exactly at midnight counts as ending on the earlier day.
                if (startsToday && endsToday)
                    span = AppointmentSpan.ONLY_TODAY;
                else if (startsToday)
                    span = AppointmentSpan.STARTS_TODAY;
                else if (endsToday)
                    span = AppointmentSpan.ENDS_TODAY;
                else
                    span = AppointmentSpan.DURING_APPT;
                calendarDay.appointments.add(appt);
                calendarDay.spanByAppointment.put(appt, span);
            }
            calendarDay.highlighted = !calendarDay.appointments.isEmpty();
            // The selected day's CalendarDay, with the appointments just collected, is the object
            // the listener then receives.
            boolean selected = sameDay(day, selectedDay);
            if (selected)
                selectedCalendarDay = calendarDay;

            cell.setTag(calendarDay);
            cell.setText(Integer.toString(day.get(Calendar.DAY_OF_MONTH)));
            // today is read once per build, so a grid built before midnight keeps the old day in
            // bold until it is rebuilt.
            cell.setTypeface(sameDay(day, today) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            cell.setTextColor(ContextCompat.getColor(getContext(),
                    calendarDay.visible ? R.color.calendar_day_text : R.color.calendar_day_outside));
            if (selected)
                cell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.calendar_day_selected));
            else if (calendarDay.highlighted)
                cell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.calendar_day_highlight));
            else
                cell.setBackgroundColor(0);

            days.add(calendarDay);
            // nextDay becomes the next cell's day, so the walk advances by calendar days.
            day = nextDay;
        }
        // The month name and pattern follow the default locale.
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy").format(currentMonth.getTime()));
    }
}
