/*
 * Tests the calendar screens by driving MainActivity after logIn. A month grid shows each day's
 * busy percentage and ring, and a day view creates, edits and deletes events against BackendStub.
 * Alongside these are unit checks of busy-hour counting, MonthLoader's month numbering and
 * WeekView's mapping from a point to a time. The open() helper clicks a view, then waits until the
 * fragment tagged with its class name exists and has a view. busyHours recomputes the expected
 * busy value from what BackendStub seeds, so the assertions follow the seed data.
 */
package com.valtedor.valtedor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.DateGridFragment;
import com.valtedor.valtedor.Harness;
import com.valtedor.valtedor.MainActivity;
import com.valtedor.valtedor.MainActivityTest;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.components.CaldroidCustomAdapter;
import com.valtedor.valtedor.components.CircleDisplay;
import com.valtedor.valtedor.components.EventManager;
import com.valtedor.valtedor.components.weekview.DateTimeInterpreter;
import com.valtedor.valtedor.components.weekview.MonthLoader;
import com.valtedor.valtedor.components.weekview.WeekView;
import com.valtedor.valtedor.components.weekview.WeekViewEvent;
import com.valtedor.valtedor.networking.models.Event;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class CalendarTest extends Harness {

    MainActivity main;
    /**
     * root and week are fields rather than locals because they are reassigned mid-test while
     * waitFor lambdas read them, and a lambda can only capture effectively final locals.
     */
    View root;
    WeekView week;

    private Fragment open(View root, int id, Class<? extends Fragment> c) throws Exception {
        click(root, id);
        // The fragment must exist and also have a view, otherwise the caller could not look up its
        // children yet.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(c.getName()) != null
                && main.getSupportFragmentManager().findFragmentByTag(c.getName()).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    private Fragment chooser() throws Exception {
        main = logIn(null);
        // The job list must be shown before its settings button can be clicked to reach
        // SettingsChooseFragment.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(JobRequestsFragment.class.getName()) != null);
        View list = main.getSupportFragmentManager().findFragmentByTag(JobRequestsFragment.class.getName()).getView();
        return open(list, R.id.settings, SettingsChooseFragment.class);
    }

    private CalendarMonthFragment monthCalendar() throws Exception {
        CalendarMonthFragment month = (CalendarMonthFragment) open(chooser().getView(), R.id.calendar, CalendarMonthFragment.class);
        // Waiting for at least one downloaded month makes sure the grid cells are drawn with
        // events counted.
        waitFor(() -> !EventManager.getInstance().downloadedMonths.isEmpty());
        return month;
    }

    @Test
    public void chooserOpensSettingsAndCalendar() throws Exception {
        View root = chooser().getView();
        assertTrue(open(root, R.id.settings, SettingsFragment.class) instanceof SettingsFragment);
        assertTrue(open(root, R.id.calendar, CalendarMonthFragment.class) instanceof CalendarMonthFragment);
    }

    @Test
    public void jobRowOpensItsDayWithTheBackendDown() throws Exception {
        main = MainActivityTest.loggedIn(logIn(null));
        // The backend is stopped after login, so the day screen has to open from the job row
        // without any server answer.
        BackendStub.stop();
        assertTrue(open(MainActivityTest.row(main, "3"), R.id.date_layout, CalendarDayFragment.class) instanceof CalendarDayFragment);
    }

    // busy hours of a day by the adapter's rule (float sums in start order), from what the stand-in
    // serves for the day's month
    private static float busyHours(Calendar day) {
        List<long[]> all = new ArrayList<>();
        for (JsonObject e : BackendStub.events) {
            // Each entry is {start, end, travel}, all in epoch seconds.
            all.add(new long[]{n(e, "starts_at"), n(e, "ends_at"), n(e, "travel_time")});
        }
        for (JsonObject j : BackendStub.jobRequests) {
            // Job requests that are invited or canceled are not counted. All other job requests
            // count with a fixed 900 s (15 min) of travel.
            if (!j.get("status").getAsString().matches("invited|canceled")) {
                all.add(new long[]{n(j, "visit_at"), n(j, "ends_at"), 900});
            }
        }
        all.sort((a, b) -> Long.compare(a[0], b[0]));
        float hours = 0;
        Calendar c = Calendar.getInstance();
        for (long[] e : all) {
            c.setTimeInMillis(e[0] * 1000);
            // An entry counts only if its start falls in the day's month and year, the one month
            // that is downloaded. The day itself is matched on start minus travel, so 00:10 with
            // 30 min of travel lands on the previous day at 23:40.
            boolean served = c.get(Calendar.MONTH) == day.get(Calendar.MONTH) && c.get(Calendar.YEAR) == day.get(Calendar.YEAR);
            c.setTimeInMillis((e[0] - e[2]) * 1000);
            if (served && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                // For example, a 2 h job with 900 s of travel adds 2.25 hours.
                hours += (e[1] - e[0] + e[2]) / 3600.0;
            }
        }
        return hours;
    }

    private static long n(JsonObject o, String key) {
        return o.get(key).getAsLong();
    }

    private static int indexOf(CaldroidGridAdapter adapter, DateTime day) {
        int i = 0;
        // Linear search with no bound, so the date must be present in the adapter's list.
        while (!adapter.getDatetimeList().get(i).isSameDayAs(day)) {
            i++;
        }
        return i;
    }

    // the cell of today in the shown month's grid
    private static View todayCell(CaldroidFragment month) {
        // The virtual page position modulo NUMBER_OF_PAGES picks the page now shown. Subtracting
        // the first visible position turns an adapter position into a child index, since the
        // GridView only holds children for visible cells.
        DateGridFragment page = month.getFragments().get(month.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES);
        GridView grid = page.getGridView();
        return grid.getChildAt(indexOf(page.getGridAdapter(), DateTime.today(TimeZone.getDefault())) - grid.getFirstVisiblePosition());
    }

    private static float ringSweep(View cell) {
        CircleDisplay ring = (CircleDisplay) cell.findViewById(R.id.circleDisplay);
        // The ring is drawn onto a 100x100 bitmap so that Robolectric's shadow canvas records the
        // arc and its sweep angle can be read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        return shadowOf(canvas).getDrawnArc(0).sweepAngle;
    }

    @Test
    public void monthCalendarShowsBusyDaysAndOpensADay() throws Exception {
        CalendarMonthFragment month = monthCalendar();
        Calendar today = Calendar.getInstance();
        float hours = busyHours(today);
        View cell = todayCell(month);
        // 15 hours make 100%, and the percentage is truncated to an int, so 4.5 hours show as
        // "Busy 30%". The ring's sweep stops at 360 once the hours pass 15.
        assertEquals("Busy " + (int) (hours / 15 * 100) + "%", text(cell, R.id.percent));
        assertEquals(360 * Math.min(hours / 15, 1), ringSweep(cell), 0.01f);

        // three more hours today, then "updateEventCount"
        Event event = new Event();
        // Setting the hour keeps today's date, so the event starts at 12:00 today and lasts 3
        // hours.
        today.set(Calendar.HOUR_OF_DAY, 12);
        event.starts_at = today.getTimeInMillis() / 1000;
        event.ends_at = event.starts_at + 3 * 3600;
        EventManager.getInstance().events.add(event);
        // The event goes straight into EventManager without any request. The broadcast makes the
        // grid recount, and idling the main looper runs the receiver before the cell is fetched
        // again.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("updateEventCount"));
        shadowOf(Looper.getMainLooper()).idle();
        cell = todayCell(month);
        assertEquals("Busy " + (int) ((hours + 3) / 15 * 100) + "%", text(cell, R.id.percent));

        GridView grid = (GridView) cell.getParent();
        // performItemClick needs the adapter position, so the child index is shifted back by the
        // first visible position.
        grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(CalendarDayFragment.class.getName()) != null);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(main.getSupportFragmentManager().findFragmentByTag(CalendarDayFragment.class.getName()).getArguments().getLong("date"));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        // The "date" argument the day screen receives is midnight of the clicked day.
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
    }

    // a single tap, a second after anything before it
    private static void tap(View v, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share one down time and come 50 ms apart, then the looper is idled so any
        // handlers the tap posted run before the asserts.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dayCalendarCreatesEditsAndDeletesAnEvent() throws Exception {
        CalendarMonthFragment month = monthCalendar();
        DateTime day = DateTime.today(TimeZone.getDefault()).plusDays(3);
        // The listener is called directly with the date three days ahead instead of clicking a
        // cell that may lie in another month.
        month.getCaldroidListener().onSelectDate(new java.util.Date(day.getMilliseconds(TimeZone.getDefault())), null);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(CalendarDayFragment.class.getName()) != null);
        root = main.getSupportFragmentManager().findFragmentByTag(CalendarDayFragment.class.getName()).getView();
        week = (WeekView) root.findViewById(R.id.weekView);
        // an hour clear of the job seeded three days ahead at this time of day
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12 ? 6 : 17;
        // x sits near the right edge, inside the day column. y is scanned pixel by pixel until the
        // time under the point reaches the chosen hour, then moved 10 px down so the tap falls
        // inside that hour's slot rather than on its boundary.
        float x = week.getWidth() - 10;
        float y = 0;
        while (week.getTimeFromPoint(x, y).get(Calendar.HOUR_OF_DAY) < hour) {
            y++;
        }
        y += 10;
        tap(week, x, y);
        assertEquals(View.VISIBLE, root.findViewById(R.id.task_layout).getVisibility());
        // Tapping an empty slot opens the editor with the start set to that whole hour.
        assertEquals(hour == 6 ? "6:00AM" : "5:00PM", text(root, R.id.start_tv));
        click(root, R.id.save);
        assertEquals("Please fill in title", ShadowToast.getTextOfLatestToast());
        // Saving without a title shows a toast and sends nothing, so the backend still holds only
        // its two seeded events.
        assertEquals(2, BackendStub.events.size());

        ((EditText) root.findViewById(R.id.title_field)).setText("Boiler check");
        click(root, R.id.save);
        waitFor(() -> root.findViewById(R.id.task_layout).getVisibility() == View.GONE);
        // The new event is appended third. It starts at midnight of the day plus the hour, lasts
        // 3600 s by default and carries 900 s of travel.
        JsonObject sent = BackendStub.events.get(2);
        assertEquals("Boiler check", sent.get("title").getAsString());
        long start = day.plus(0, 0, 0, hour, 0, 0, 0, DateTime.DayOverflow.Spillover).getMilliseconds(TimeZone.getDefault()) / 1000;
        assertEquals(start, n(sent, "starts_at"));
        assertEquals(start + 3600, n(sent, "ends_at"));
        assertEquals(900, n(sent, "travel_time"));

        // back, and the same day again from its job row, which clears the month and downloads it anew
        main.backPressed();
        CalendarDayFragment dayCalendar = (CalendarDayFragment) open(MainActivityTest.row(main, "3"), R.id.date_layout, CalendarDayFragment.class);
        root = dayCalendar.getView();
        week = (WeekView) root.findViewById(R.id.weekView);

        // the drawn event, which starts with its travel, opens the editor at the event's own start
        tap(week, x, y);
        assertEquals("Boiler check", text(root, R.id.title_field));
        assertEquals(hour == 6 ? "6:00AM" : "5:00PM", text(root, R.id.start_tv));
        ((EditText) root.findViewById(R.id.title_field)).setText("Boiler repair");
        // a failed update leaves the event as the server has it
        BackendStub.stop();
        click(root, R.id.save);
        // finishRequests lets the failing call complete, because there is no screen change to wait
        // for.
        finishRequests();
        assertEquals("Boiler check", dayCalendar.currentEvent.title);
        BackendStub.start();
        click(root, R.id.save);
        waitFor(() -> root.findViewById(R.id.task_layout).getVisibility() == View.GONE);
        // sent is the same JsonObject that the backend keeps, so the accepted update shows through
        // it.
        assertEquals("Boiler repair", sent.get("title").getAsString());

        tap(week, x, y);
        assertEquals(View.VISIBLE, root.findViewById(R.id.task_layout).getVisibility());
        // Deleting removes the event both from the backend, which is back to 2 events, and from
        // EventManager's list.
        click(root, R.id.delete);
        waitFor(() -> root.findViewById(R.id.task_layout).getVisibility() == View.GONE);
        assertEquals(2, BackendStub.events.size());
        for (Event e : EventManager.getInstance().events) {
            assertFalse(sent.get("id").getAsString().equals(e.id));
        }
    }

    /**
     * Builds an event directly in epoch seconds, where length and travel are seconds as well.
     */
    private static Event event(Calendar start, long length, long travel) {
        Event e = new Event();
        e.starts_at = start.getTimeInMillis() / 1000;
        e.ends_at = e.starts_at + length;
        e.travel_time = travel;
        return e;
    }

    private static String busyText(CaldroidCustomAdapter adapter, String date) {
        View cell = adapter.getView(indexOf(adapter, new DateTime(date)), null, null);
        return text(cell, R.id.percent);
    }

    @Test
    public void busyHoursCountTravelOnTheDayItStarts() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds that set() leaves untouched, so the starts
        // land exactly on the minute.
        c.clear();
        c.set(2030, Calendar.APRIL, 1, 0, 10);
        EventManager.getInstance().events.add(event(c, 3600, 1800));
        c.set(2030, Calendar.MARCH, 31, 10, 0);
        EventManager.getInstance().events.add(event(c, 7200, 0));
        // The adapter is built for March 2030 (month 3) with fresh Caldroid data, and it counts
        // the events in EventManager.
        CaldroidCustomAdapter adapter = new CaldroidCustomAdapter(RuntimeEnvironment.getApplication(), 3, 2030,
                new CaldroidFragment().getCaldroidData(), null);
        // 1.5 h (travel from 23:40 on 31 March) + 2 h of 15 h
        assertEquals("Busy 23%", busyText(adapter, "2030-03-31"));
        // 1 April shows 0% because its only event is counted on 31 March, the day its travel
        // starts.
        assertEquals("Busy 0%", busyText(adapter, "2030-04-01"));
    }

    @Test
    public void monthLoaderAsksForOneBasedMonths() {
        List<String> asked = new ArrayList<>();
        MonthLoader loader = new MonthLoader((year, month) -> {
            asked.add(year + "-" + month);
            return new ArrayList<WeekViewEvent>();
        });
        Calendar c = Calendar.getInstance();
        c.set(2029, Calendar.DECEMBER, 31);
        // toWeekViewPeriodIndex turns a date into a period index, and onLoad calls the callback
        // with that period's year and 1-based month. Stepping from 31 December 2029 to the next
        // day checks the rollover into January 2030.
        loader.onLoad((int) loader.toWeekViewPeriodIndex(c));
        c.add(Calendar.DAY_OF_MONTH, 1);
        loader.onLoad((int) loader.toWeekViewPeriodIndex(c));
        assertEquals(java.util.Arrays.asList("2029-12", "2030-1"), asked);
    }

    @Test
    public void weekViewTimeFromPoint() {
        WeekView week = new WeekView(RuntimeEnvironment.getApplication());
        week.startHour = 5;
        // Hours 5 to 21 are shown (16 hours), which is what makes the 1600 px layout below give
        // 100 px per hour.
        week.hoursCount = 16;
        week.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                return "";
            }

            @Override
            public String interpretTime(int hour) {
                return hour + "";
            }
        });
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.MARCH, 31);
        week.goToDate(c);
        week.layout(0, 0, 400, 1600);
        // 100 px an hour from 5:00
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 30);
        // 250 px is 2.5 hours after 5:00, giving 7:30.
        assertEquals(c.getTime(), week.getTimeFromPoint(399, 250).getTime());
        c.set(Calendar.HOUR_OF_DAY, 20);
        c.set(Calendar.MINUTE, 59);
        // 1599 px is 15.99 hours after 5:00, giving 20:59.4. Minutes are truncated, so the result
        // is 20:59.
        assertEquals(c.getTime(), week.getTimeFromPoint(399, 1599).getTime());
        // y = 1600 is one pixel past the last hour, so no time is returned.
        assertNull(week.getTimeFromPoint(399, 1600));
    }
}
