/*
 * Holds the calendar helpers that the other calendar tests call, plus one test. openCalendar logs
 * in, opens the Calendar from the drawer and waits for the core's appointments and their month
 * marks. The other helpers find a fragment by type, an appointment by subject in the core's
 * calendar namespace, or a month cell by its CalendarDay tag. The test goes from a month cell to
 * the day list, then through the one-, three- and seven-day views and a week-view event click to
 * the event page. It then returns to the month view through the sync item and searches.
 */
package com.branezo.inky_secure.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.apps.NavItemType;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.discovery.AddAccountTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The calendar from the drawer: the core's appointments in the month, day, 3-day and week views; an event opened; search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h500dp")
public class CalendarViewsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * Logs in as a returning user (the one-time rating question answered before), opens the drawer's Calendar at once,
     * waits for the core's appointments and for the month view to mark them as their mail arrives.
     */
    static InboxPage openCalendar(AppDriver app) throws Exception {
        // commit writes synchronously, so the flag is stored before startLoggedIn runs.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.preferencesName, 0).edit().putBoolean("CalendarRatingShown", true).commit();
        InboxPage inbox = app.startLoggedIn();
        AddAccountTest.tapDrawer(app, inbox, NavItemType.CALENDAR);
        // Both subjects must be present in the core's calendar view before the fragment is looked
        // up.
        assertTrue(app.runUntil(() -> subjects().containsAll(Arrays.asList("Design review", "Dentist")), 10000));
        CalendarFragment page = fragment(inbox, CalendarFragment.class);
        assertTrue("marked with no tap", app.runUntil(() -> CalendarListTest.marked(page, appointment("Design review"))
                && CalendarListTest.marked(page, appointment("Dentist")), 5000));
        return inbox;
    }

    /**
     * Returns the first attached fragment of the type, or null when none is attached.
     */
    static <T extends Fragment> T fragment(InboxPage inbox, Class<T> type) {
        for (Fragment f : inbox.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Subjects in the core's group order across all groups; search() compares this list with
     * equals, so order and repeats matter.
     */
    static List<String> subjects() {
        List<String> s = new ArrayList<>();
        for (AppointmentGroup g : CoreView.forNamespace(CoreView.calendarNamespace).calendarEvents)
            for (Appointment a : g.appointments) s.add(a.subject);
        return s;
    }

    /**
     * The first appointment whose subject matches exactly, or null.
     */
    static Appointment appointment(String subject) {
        for (AppointmentGroup g : CoreView.forNamespace(CoreView.calendarNamespace).calendarEvents)
            for (Appointment a : g.appointments) if (subject.equals(a.subject)) return a;
        return null;
    }

    /** The month view's cell of this day. */
    static View cellOf(View v, Calendar day) {
        // A CalendarDay-tagged view is a leaf: its children are never searched, and it matches on
        // year and day of year, whatever the time of day.
        if (v.getTag() instanceof CalendarDay) {
            Calendar d = ((CalendarDay) v.getTag()).day;
            return d.get(Calendar.YEAR) == day.get(Calendar.YEAR) && d.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR) ? v : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = cellOf(((ViewGroup) v).getChildAt(i), day);
            if (c != null) return c;
        }
        return null;
    }

    @Test
    public void monthDayThreeDayWeekAndSearch() throws Exception {
        CalendarFragment page = fragment(openCalendar(app), CalendarFragment.class);
        Appointment review = appointment("Design review");
        View cell = cellOf(page.monthView, review.startCalendar);
        assertTrue("its day is marked", ((CalendarDay) cell.getTag()).highlighted);
        cell.performClick();
        ViewGroup list = page.getView().findViewById(R.id.appointments_container);
        // Exactly one appointment on that day.
        assertEquals(1, list.getChildCount());
        assertEquals("Design review", ((TextView) list.getChildAt(0).findViewById(R.id.subject)).getText().toString());

        Menu menu = InboxPage.getPrimaryToolbar().getMenu();
        // The w820dp qualifier makes the screen wide enough for the week item.
        assertTrue("a wide screen offers the week", menu.findItem(R.id.menu_week_view).isVisible());
        // Each pair is a menu item id and the number of days its view shows; the first item gives
        // one day.
        int[][] views = {{R.id.menu_three_day_view, 1}, {R.id.menu_three_days_view, 3}, {R.id.menu_week_view, 7}};
        WeekView week = page.weekView;
        for (int[] v : views) {
            menu.performIdentifierAction(v[0], 0);
            // After each switch the week view is visible and the month view is gone.
            assertEquals(Arrays.asList(View.VISIBLE, View.GONE, v[1]),
                    Arrays.asList(week.getVisibility(), page.monthView.getVisibility(), week.getNumberOfVisibleDays()));
        }
        app.settle(200);
        // Bitmap.createBitmap throws on a zero width or height, so the week view must have been
        // laid out during the settle.
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)));   // as the screen does
        Calendar m = review.startCalendar;
        WeekViewEvent event = null;
        // The month listener takes a 1-based month, hence the +1 on Calendar's 0-based MONTH.
        // Events match by name and by start millis, and the 1000L keeps the multiplication in
        // long. If nothing matches, event stays null.
        for (WeekViewEvent e : week.getMonthChangeListener().onMonthChange(m.get(Calendar.YEAR), m.get(Calendar.MONTH) + 1))
            if (e.getName().equals("Design review") && e.getStartTime().getTimeInMillis() == review.startUtcSeconds * 1000L) event = e;
        week.getEventClickListener().onEventClick(event, new RectF());
        assertEquals("Design review", ((TextView) app.runUntilFront(CalendarEventActivity.class, 3000).findViewById(R.id.event_subject)).getText().toString());
        app.front().finish();
        app.runUntilFront(InboxPage.class, 3000);

        // The sync item brings the month view back.
        menu.performIdentifierAction(R.id.menu_sync, 0);
        assertEquals(View.VISIBLE, page.monthView.getVisibility());
        search(app, menu, "Dentist", "Dentist");
    }

    /** Searches from the toolbar's search item, then closes it: the calendar shows the matches, then everything again. */
    static void search(AppDriver app, Menu menu, String query, String... found) {
        // The action view is expanded first so the SearchView exists, and setQuery with true also
        // submits. The shown subjects must then equal the expected list exactly. After the search
        // closes, the list must be back to the two seeded appointments.
        MenuItem item = menu.findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        assertTrue(app.runUntil(() -> subjects().equals(Arrays.asList(found)), 5000));
        item.collapseActionView();
        assertTrue(app.runUntil(() -> subjects().size() == 2, 5000));
    }
}
