/*
 * Shows calendar appointments either as a month grid with a tappable day list under it or as a 1-,
 * 3- or 7-day timeline in WeekView, switching between them from toolbar items. Both views read
 * appointments that the calendar-namespace CoreView holds; loadEvents and search change that
 * CoreView's query and send a view request, and local broadcasts then make whichever view is
 * showing redraw. The toolbar menu, its listener and the broadcast receiver are set up in onResume
 * and torn down in onPause, and the paused flag makes the receiver ignore updates in between. The
 * timeline's first visible day, first hour and day count are captured on pause, saved to and
 * restored from the instance-state bundle, and reapplied on resume.
 */
package com.branezo.inky_secure.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.ExpressionField;
import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessagePool;
import com.flurry.android.FlurryAgent;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarFragment extends Fragment {
    WeekView weekView;
    CalendarView monthView;
    /**
     * Starts true, so the month grid is the initial mode; it decides which view a data update
     * redraws and which toolbar items are visible.
     */
    boolean showingMonth = true;
    /**
     * These four items are looked up from the freshly inflated toolbar menu in each onResume, so
     * they refer to the current menu only after that call.
     */
    MenuItem dayItem;
    MenuItem threeDayItem;
    MenuItem weekItem;
    MenuItem monthItem;
    /**
     * Timeline position captured from weekView in onPause; onResume reapplies it only when
     * firstDay is non-null, that is, after at least one pause or a restored bundle.
     */
    private Calendar firstDay;
    private int numDays;
    private double firstHour;
    ScrollView scrollView;
    /**
     * True from onPause until the end of onResume; while set, the receiver drops every broadcast,
     * and onResume redraws both views to catch up.
     */
    boolean paused;
    /**
     * Lets only the first onCreateView of this fragment instance jump the timeline to today.
     */
    private boolean viewInitialized;

    private LinearLayout appointmentsContainer;

    private SearchView searchView;
    private MenuItem searchItem;

    /**
     * A VIEW_UPDATE_REQUEST is acted on only when its Namespace extra is the calendar namespace,
     * while list-update and MESSAGES_UPDATED broadcasts always redraw; the redraw goes to the
     * month grid or the timeline depending on showingMonth.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!paused) {
                if ("com.branezo.inky_secure.VIEW_UPDATE_REQUEST".equals(intent.getAction())) {
                    String namespace = intent.getStringExtra("Namespace");
                    if (namespace == null) {
                        // A request without a Namespace extra is logged and otherwise ignored.
                        Log.e("CalendarFragment::onReceive", "Received null Namespace in intent");
                    } else if (namespace.equals(CoreView.calendarNamespace)) {
                        Log.e("Got coreview update", "NOW");
                        if (showingMonth)
                            monthView.refresh();
                        else
                            weekView.notifyDatasetChanged();
                    }
                } else if (CalendarListFragment.listUpdateAction.equals(intent.getAction())
                        || "com.branezo.inky_secure.MESSAGES_UPDATED".equals(intent.getAction())) {
                    if (showingMonth)
                        monthView.refresh();
                    else
                        weekView.notifyDatasetChanged();
                }
            }
        }
    };

    /**
     * Switches to the month grid and reloads a three-month window around the timeline's first
     * visible day. Example: first visible day the 15th of March gives firstDay the 1st of
     * February, and lastDay goes 15th of May, then 1st of May, then the 30th of April. In
     * dual-pane mode the week item is offered as the way back; otherwise the three-day item is.
     */
    final void showMonth() {
        weekView.setVisibility(View.GONE);
        monthView.setVisibility(View.VISIBLE);
        dayItem.setVisible(false);
        threeDayItem.setVisible(!InboxPage.isDualPane());
        weekItem.setVisible(InboxPage.isDualPane());
        monthItem.setVisible(false);
        showingMonth = true;
        // Each use clones the Calendar returned by the week view, so the month and day arithmetic
        // below never changes that object.
        monthView.setCurrentCalendar((Calendar)weekView.getFirstVisibleDay().clone());
        Calendar firstDay = (Calendar)weekView.getFirstVisibleDay().clone();
        firstDay.add(Calendar.MONTH, -1);
        firstDay.set(Calendar.DAY_OF_MONTH, 1);

        Calendar lastDay = (Calendar)weekView.getFirstVisibleDay().clone();
        lastDay.add(Calendar.MONTH, 2);
        lastDay.set(Calendar.DAY_OF_MONTH, 1);
        lastDay.add(Calendar.DAY_OF_MONTH, -1);

        loadEvents(firstDay, lastDay);
    }

    /**
     * WeekView calls this for each month it needs and passes a 1-based month, hence newMonth-1. It
     * walks every appointment in the CoreView's calendarEvents and keeps those whose meeting
     * message is in MessagePool, whose folder has showInMenu set, and whose start falls in the
     * month.
     */
    private com.alamkanak.weekview.MonthLoader.MonthChangeListener monthChangeListener = new com.alamkanak.weekview.MonthLoader.MonthChangeListener() {
        @Override
        public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
            // Populate the week view with some events.
            ArrayList<WeekViewEvent> events = new ArrayList<>();

            ArrayList<AppointmentGroup> allGroups = CoreView.forNamespace(CoreView.calendarNamespace).calendarEvents;

            Calendar firstDay = GregorianCalendar.getInstance();
            // set() leaves the current milliseconds in place, but the bounds are compared after
            // dividing by 1000, which drops them.
            firstDay.set(newYear, newMonth-1, 1, 0, 0, 0);

            Calendar lastDay = GregorianCalendar.getInstance();
            lastDay.set(newYear, newMonth-1, 1, 0, 0, 0);
            lastDay.add(Calendar.MONTH, 1);

            for(int groupIndex = 0; groupIndex < allGroups.size(); groupIndex++) {
                AppointmentGroup group = allGroups.get(groupIndex);
                for (int i = 0; i < group.appointments.size(); i++) {
                    Appointment appt = group.appointments.get(i);

                    Message msg = MessagePool.getMessage(appt.meetingId);
                    if(msg != null) {
                        FolderManager folderMgr = UserProfile.getAccounts().get(msg.origin.accountUuid);
                        FolderItem folder = folderMgr.getFolder(msg.origin.folder);
                        // The range is half-open in seconds: an appointment starting exactly at
                        // midnight on the first of the next month belongs to the next month's
                        // load.
                        if(appt.startUtcSeconds >= firstDay.getTimeInMillis()/1000 && appt.startUtcSeconds < lastDay.getTimeInMillis()/1000 && folder.showInMenu) {

                            WeekViewEvent event = new WeekViewEvent();
                            event.setColor(ContextCompat.getColor(getActivity(), folder.getColorResId()));
                            event.setName(appt.subject);
                            // Event id encodes the group index and the appointment index within the group
                            event.setId((long) (groupIndex * 1000 + i));
                            Calendar startTime = GregorianCalendar.getInstance();
                            // The multiplier is a long, so the seconds are converted to
                            // milliseconds without int overflow.
                            startTime.setTimeInMillis(appt.startUtcSeconds * 1000L);
                            event.setStartTime(startTime);
                            // An appointment is added only when both startCalendar and an ISO-8601
                            // duration are present. The end is startCalendar plus the duration, so
                            // "PT1H30M" adds 5,400,000 ms. Joda's toStandardDuration counts a day
                            // as 24 hours.
                            if (appt.startCalendar != null && appt.duration != null) {
                                Period duration = ISOPeriodFormat.standard().parsePeriod(appt.duration);
                                Calendar endTime = (Calendar)appt.startCalendar.clone();
                                endTime.setTimeInMillis(endTime.getTimeInMillis() + duration.toStandardDuration().getMillis());
                                event.setEndTime(endTime);
                                events.add(event);
                            }

                            // endCalendar is only logged here; it does not set the event's end
                            // time.
                            if (appt.endCalendar != null) {
                                Log.e("End Time Local", appt.endCalendar.getTime().toString());
                            }
                        }
                    }
                }
            }

            return events;
        }
    };

    /**
     * Handles taps on rows built by showAppointments, whose tag is the row's Appointment, and
     * passes that appointment's calendarUid to the event screen.
     */
    private View.OnClickListener appointmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Appointment appt = (Appointment)v.getTag();

            Intent intent = new Intent(getActivity(), CalendarEventActivity.class);

            intent.putExtra("Appointment", appt.calendarUid);

            CalendarFragment.this.startActivity(intent);
        }
    };

    /**
     * Clears the list under the month grid first, so a null, unhighlighted or empty day leaves it
     * empty. Otherwise it adds one row per appointment, with the folder colour when the meeting
     * message is found.
     */
    private void showAppointments(CalendarDay day) {

        appointmentsContainer.removeAllViews();

        if(day != null && day.highlighted && day.appointments != null && day.appointments.size() > 0) {
            for(Appointment appointment: day.appointments) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View apptView =  inflater.inflate(R.layout.appointment_list_item, appointmentsContainer, false);

                apptView.setTag(appointment);
                apptView.setOnClickListener(appointmentClickListener);

                Message msg = MessagePool.getMessage(appointment.meetingId);
                if(msg != null) {
                    FolderManager folderMgr = UserProfile.getAccounts().get(msg.origin.accountUuid);
                    FolderItem folder = folderMgr.getFolder(msg.origin.folder);
                    apptView.findViewById(R.id.alert).setBackgroundColor(ContextCompat.getColor(getActivity(), folder.getColorResId()));
                }

                if(appointment.isAllDay) {
                    ((TextView)apptView.findViewById(R.id.time)).setText(R.string.all_day);
                }
                else if(appointment.startCalendar != null) {
                    // Uses the device's default locale; an appointment starting at 14:05 shows as
                    // "2:05 PM" in an English locale.
                    SimpleDateFormat format = new SimpleDateFormat("h:mm a");
                    ((TextView) apptView.findViewById(R.id.time)).setText(format.format(appointment.startCalendar.getTime()));
                }

                ((TextView)apptView.findViewById(R.id.subject)).setText(appointment.subject);

                appointmentsContainer.addView(apptView);
            }

            // Delayed by 500 ms so the scroll to the bottom runs after the new rows have been laid
            // out.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 500);
        }
    }

    /**
     * Replaces the CoreView's search tokens with a date range plus the unified calendar token,
     * then sends a view request.
     */
    final void loadEvents(Calendar firstDay, Calendar lastDay) {
        CoreView coreView = CoreView.forNamespace(CoreView.calendarNamespace);
        ArrayList<ExpressionField> exprTokens = new ArrayList<>();

        ExpressionField tok = new ExpressionField();
        // Locale.US keeps the digits and order fixed whatever the device locale is; the first of
        // February formats as 02/01/ followed by the four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        tok.expression = "occursafter:" + format.format(firstDay.getTime());
        exprTokens.add(tok);

        tok = new ExpressionField();
        tok.expression = "occursbefore:" + format.format(lastDay.getTime());
        exprTokens.add(tok);

        tok = new ExpressionField();
        tok.expression = "unified:calendar";
        exprTokens.add(tok);

        coreView.setSearchTokens(exprTokens);

        coreView.sendViewRequest(false, true, false);
    }

    /**
     * menu_three_day_view sets 1 visible day, menu_three_days_view 3 and menu_week_view 7; each
     * shows the timeline and keeps the same date and hour in view. menu_today selects today in the
     * month grid or scrolls the timeline to today at the current hour. menu_sync switches to the
     * month grid.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener =
            new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    boolean result = true;
                    int i = item.getItemId();
                    if (i == R.id.menu_three_day_view) {
                        weekView.setVisibility(View.VISIBLE);
                        monthView.setVisibility(View.GONE);
                        dayItem.setVisible(true);
                        threeDayItem.setVisible(true);
                        weekItem.setVisible(true);
                        monthItem.setVisible(true);
                        showingMonth = false;
                        // Read before setNumberOfVisibleDays so the same date and hour can be
                        // restored after the column count changes; with no first visible day it
                        // falls back to today at the current hour.
                        double hour = weekView.getFirstVisibleHour();
                        Calendar day = weekView.getFirstVisibleDay();
                        weekView.setNumberOfVisibleDays(1);
                        if(day != null) {
                            weekView.goToDate(day);
                            weekView.goToHour(hour);
                        }
                        else {
                            weekView.goToToday();
                            weekView.goToHour(GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        }

                    } else if (i == R.id.menu_three_days_view) {
                        weekView.setVisibility(View.VISIBLE);
                        monthView.setVisibility(View.GONE);
                        dayItem.setVisible(true);
                        threeDayItem.setVisible(true);
                        weekItem.setVisible(true);
                        monthItem.setVisible(true);
                        showingMonth = false;
                        double hour = weekView.getFirstVisibleHour();
                        Calendar day = weekView.getFirstVisibleDay();
                        weekView.setNumberOfVisibleDays(3);
                        if(day != null) {
                            weekView.goToDate(day);
                            weekView.goToHour(hour);
                        }
                        else {
                            weekView.goToToday();
                            weekView.goToHour(GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        }

                    } else if (i == R.id.menu_week_view) {
                        weekView.setVisibility(View.VISIBLE);
                        monthView.setVisibility(View.GONE);
                        dayItem.setVisible(true);
                        threeDayItem.setVisible(true);
                        weekItem.setVisible(true);
                        showingMonth = false;
                        monthItem.setVisible(true);
                        double hour = weekView.getFirstVisibleHour();
                        Calendar day = weekView.getFirstVisibleDay();
                        weekView.setNumberOfVisibleDays(7);
                        if(day != null) {
                            weekView.goToDate(day);
                            weekView.goToHour(hour);
                        }
                        else {
                            weekView.goToToday();
                            weekView.goToHour(GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        }

                    } else if (i == R.id.menu_today) {
                        if(showingMonth) {
                            monthView.setSelection(GregorianCalendar.getInstance());

                        }
                        else {
                            weekView.goToToday();
                            weekView.goToHour(GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        }

                    } else {
                        if (i == R.id.menu_sync) {
                            showMonth();
                        }
                        // Returning false reports the click as unhandled, both for menu_sync and
                        // for any id not listed above.
                        result = false;
                    }

                    return result;
                }
            };

    /**
     * A null query becomes empty text, which clears the user search. The method returns false only
     * when no CoreView exists for the calendar namespace.
     */
    private boolean search(String query) {
        boolean result = true;

        if (query == null)
            query = "";

        com.branezo.inky_secure.core.CoreView view = CoreView.forNamespace(CoreView.calendarNamespace);

        if (view != null) {
            view.setUserSearchText(query);
            view.sendViewRequest(false, true, false);
        }
        else
            result = false;

        return result;
    }

    /**
     * Writes the fields last captured in onPause rather than reading weekView live, and writes
     * nothing before the view exists.
     */
    public void saveState(Bundle outState) {
        if(weekView != null) {
            outState.putSerializable("FirstDay", firstDay);
            outState.putDouble("FirstHour", firstHour);
            outState.putInt("NumDays", numDays);
        }
    }

    /**
     * A null bundle leaves the current fields unchanged; this runs from both onCreateView and
     * onViewStateRestored.
     */
    public void restoreState(Bundle state) {
        if(state != null) {
            firstDay = (Calendar) state.getSerializable("FirstDay");
            firstHour = state.getDouble("FirstHour");
            numDays = state.getInt("NumDays");
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Get a reference for the week view in the layout.
        weekView = (WeekView) view.findViewById(R.id.weekView);

        weekView.setMonthChangeListener(monthChangeListener);

        // Each change of the first visible day reloads from the first of the previous month to the
        // last day of the next month, the same window that showMonth uses.
        weekView.setScrollListener(new WeekView.ScrollListener() {
            @Override
            public void onFirstVisibleDayChanged(Calendar firstDay, Calendar lastDay) {
                Calendar dayBefore = (Calendar) firstDay.clone();
                dayBefore.add(Calendar.MONTH, -1);
                dayBefore.set(Calendar.DAY_OF_MONTH, 1);

                Calendar monthAfter = (Calendar) firstDay.clone();
                monthAfter.add(Calendar.MONTH, 2);
                monthAfter.set(Calendar.DAY_OF_MONTH, 1);
                monthAfter.add(Calendar.DAY_OF_MONTH, -1);

                loadEvents(dayBefore, monthAfter);
            }
        });

        weekView.setColumnGap(1);
        weekView.setOverlappingEventGap(1);
        weekView.setOnEventClickListener(new WeekView.EventClickListener() {
            @Override
            public void onEventClick(WeekViewEvent event, RectF eventRect) {
                FlurryAgent.logEvent("Show_Calendar_Event");
                Intent intent = new Intent(getActivity(), CalendarEventActivity.class);
                long eventKey = event.getId();
                // Reverses the id encoding from monthChangeListener: 2005 gives group 2 and
                // appointment 5.
                int groupIndex = (int)(eventKey/1000);
                int apptIndex = (int)(eventKey%1000);

                intent.putExtra("RowIndex", groupIndex);
                intent.putExtra("AppointmentIndex", apptIndex);

                startActivity(intent);
            }
        }
        );

        // A long press on an empty slot opens event creation with the pressed time; Calendar is
        // Serializable, so it travels as an extra.
        weekView.setEmptyViewLongPressListener(new WeekView.EmptyViewLongPressListener() {
            @Override
            public void onEmptyViewLongPress(Calendar time) {
                Log.e("LongClick", "Time: " + time.toString());
                Intent intent = new Intent(getActivity(), CreateEventActivity.class);
                intent.putExtra("StartTime", time);
                startActivityForResult(intent, Constants.REQUEST_CREATE_EVENT);
            }
        });

        if(!viewInitialized)
            weekView.goToToday();

        viewInitialized = true;

        // Runs on every view creation; onResume later overrides it with the saved hour when a
        // saved first day exists.
        weekView.goToHour(GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY));

        // Get a reference for the month view in the layout.
        monthView = (CalendarView) view.findViewById(R.id.monthView);

        Calendar testCal1 = GregorianCalendar.getInstance();
        testCal1.add(Calendar.MONTH, -2);
        Calendar testCal2 = GregorianCalendar.getInstance();
        testCal2.add(Calendar.MONTH, 2);

        // A day's appointments are listed on onRecurrenceChanged and onDateTimeChanged.
        // onDateChanged opens event creation for that day instead, and onDateTimeChanged also
        // reloads the three-month window around the day.
        monthView.setCalendarViewListener(new DateSelectionListener() {
            @Override
            public void onRecurrenceChanged(CalendarDay selectedDay) {
                showAppointments(selectedDay);
            }

            @Override
            public void onDateChanged(Calendar day) {
                Intent intent = new Intent(getActivity(), CreateEventActivity.class);
                intent.putExtra("StartTime", day);
                startActivityForResult(intent, Constants.REQUEST_CREATE_EVENT);
            }

            @Override
            public void onDateTimeChanged(Calendar day, CalendarDay selectedDay) {
                Calendar firstDay = (Calendar) day.clone();
                firstDay.add(Calendar.MONTH, -1);
                firstDay.set(Calendar.DAY_OF_MONTH, 1);

                Calendar lastDay = (Calendar) day.clone();
                lastDay.add(Calendar.MONTH, 2);
                lastDay.set(Calendar.DAY_OF_MONTH, 1);
                lastDay.add(Calendar.DAY_OF_MONTH, -1);

                showAppointments(selectedDay);
                loadEvents(firstDay, lastDay);
            }
        });

        appointmentsContainer = (LinearLayout)view.findViewById(R.id.appointments_container);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);

        Toolbar toolbar;
        if(InboxPage.isDualPane())
            toolbar = InboxPage.getSecondaryToolbar();
        else
            toolbar = InboxPage.getPrimaryToolbar();

        // The toolbar is shared, so its items and listener are removed when this fragment leaves
        // the screen.
        Menu menu = toolbar.getMenu();
        if (menu != null)
            menu.clear();
        toolbar.setOnMenuItemClickListener(null);

        // Snapshot of the timeline position, which saveState and the next onResume use.
        if(weekView != null) {
            firstDay = weekView.getFirstVisibleDay();
            firstHour = weekView.getFirstVisibleHour();
            numDays = weekView.getNumberOfVisibleDays();
        }

        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("com.branezo.inky_secure.VIEW_UPDATE_REQUEST");
        updateFilter.addAction(CalendarListFragment.listUpdateAction);
        updateFilter.addAction("com.branezo.inky_secure.MESSAGES_UPDATED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, updateFilter);

        Toolbar toolbar;
        if(InboxPage.isDualPane())
            toolbar = InboxPage.getSecondaryToolbar();
        else
            toolbar = InboxPage.getPrimaryToolbar();

        // Clearing before inflating keeps repeated resumes from adding the calendar items again.
        Menu menu = toolbar.getMenu();
        if (menu != null)
            menu.clear();
        toolbar.inflateMenu(R.menu.menu_calendar);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float display_dpi = displayMetrics.densityDpi;
        float width_in = displayMetrics.widthPixels;
        // Pixel width converted to dp: 1080 px at 420 dpi gives 411 dp, which hides the week item,
        // while 1600 px at 320 dpi gives 800 dp, which shows it.
        int width_dp = (int) ((width_in * 160) / display_dpi);

        menu.findItem(R.id.menu_week_view).setVisible(width_dp > 500);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)MenuItemCompat.getActionView(searchItem);

        dayItem = menu.findItem(R.id.menu_three_day_view);
        threeDayItem = menu.findItem(R.id.menu_three_days_view);
        weekItem = menu.findItem(R.id.menu_week_view);
        monthItem = menu.findItem(R.id.menu_sync);

        weekItem.setVisible(width_dp > 500);

        // The three-day item shows on narrow screens, or on any screen while the timeline is
        // showing.
        threeDayItem.setVisible(width_dp <= 500 || !showingMonth);

        dayItem.setVisible(!showingMonth);

        // The month item is offered only while the timeline is showing.
        monthItem.setVisible(showingMonth ? false : true);

        // Dual-pane mode hides search, and the search listeners are attached only in single-pane
        // mode.
        if(InboxPage.isDualPane())
            searchItem.setVisible(false);
        else{
            searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // The result of search is passed back, so a missing CoreView reports
                            // the submit as unhandled.
                            return search(query);
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Every keystroke sends a new view request; returning false leaves the
                            // SearchView's default handling in place.
                            search(newText);
                            return false;
                        }
                    }
            );

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search view clears the user search text.
                    FlurryAgent.logEvent("Calendar_Search");
                    search(null);
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing clears the search, and returning true lets the collapse go ahead.
                    search(null);
                    return true;
                }
            });
        }

        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        // The saved position is reapplied before the redraws below, so they draw at the restored
        // date and hour.
        if(weekView != null && firstDay != null) {
            weekView.setNumberOfVisibleDays(numDays);
            weekView.goToDate(firstDay);
            weekView.goToHour(firstHour);

        }
        // Updates that arrived while paused were ignored; both views take the current data now.
        monthView.refresh();
        weekView.notifyDatasetChanged();

        // Cleared last, so broadcasts are dropped until both views have been refreshed.
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the fields captured in the preceding onPause.
        saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The same bundle is read again here, so the fields take the bundle's values even if they
        // changed after onCreateView.
        restoreState(savedInstanceState);
    }
}
