/*
 * With a wide screen the inbox is dual pane, so the calendar and the calendar list fragments are
 * both attached. The test checks that Dentist's day is marked, then unticks the "Calendar" row and
 * checks that the mark is gone. Last, it runs a search through the shared helper.
 */
package com.branezo.inky_secure.calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Dual pane: the calendar list beside the calendar; unticking a folder hides its appointments; the list's search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class CalendarListTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * Depth-first walk of the view tree; returns the first view tag that is a holder with this
     * exact title, or null when none matches.
     */
    private static CalendarItemHolder row(View v, String folder) {
        if (v.getTag() instanceof CalendarItemHolder && ((CalendarItemHolder) v.getTag()).title.equals(folder)) return (CalendarItemHolder) v.getTag();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CalendarItemHolder h = row(((ViewGroup) v).getChildAt(i), folder);
            if (h != null) return h;
        }
        return null;
    }

    /**
     * Reads the highlighted flag on the CalendarDay tag of the cell for the appointment's start
     * day; CalendarViewsTest uses it too.
     */
    static boolean marked(CalendarFragment calendar, Appointment a) {
        return ((CalendarDay) CalendarViewsTest.cellOf(calendar.monthView, a.startCalendar).getTag()).highlighted;
    }

    @Test
    public void toggleFolderAndSearch() throws Exception {
        InboxPage inbox = CalendarViewsTest.openCalendar(app);
        assertTrue(InboxPage.isDualPane());
        CalendarFragment calendar = CalendarViewsTest.fragment(inbox, CalendarFragment.class);
        Appointment dentist = CalendarViewsTest.appointment("Dentist");
        assertTrue(marked(calendar, dentist));

        CalendarItemHolder row = row(CalendarViewsTest.fragment(inbox, CalendarListFragment.class).getView(), "Calendar");
        assertTrue(row.checkBox.isChecked());
        // A click on the whole row toggles its checkbox.
        row.itemView.performClick();
        app.settle(300);
        assertFalse(row.checkBox.isChecked());
        assertFalse("the folder's appointment is hidden", marked(calendar, dentist));

        // Only Design review matches "review"; after the search closes, both appointments come
        // back.
        CalendarViewsTest.search(app, InboxPage.getPrimaryToolbar().getMenu(), "review", "Design review");
    }
}
