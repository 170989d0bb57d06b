/*
 * Tests the job request list against the job requests BackendStub seeds. It covers paging, the
 * "Previous Requests" header row, the badge count, pull-to-refresh and "reload" broadcasts for the
 * whole list or a single row. It also covers the accept, start, finish, cancel and more-time
 * actions, the online toggle and the price totals. The tests change server state by editing
 * BackendStub.jobRequests directly, then read statuses back from there. open() sets main and f,
 * and every other helper relies on both.
 */
package com.valtedor.valtedor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valtedor.valtedor.Harness;
import com.valtedor.valtedor.MainActivity;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.components.EventManager;
import com.valtedor.valtedor.networking.models.Event;
import com.valtedor.valtedor.networking.models.JobRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobRequestsFragmentTest extends Harness {
    MainActivity main;
    JobRequestsFragment f;

    private void open() throws Exception {
        main = logIn(null);
        // f is reassigned on each poll, and the wait lasts until the adapter exists and holds at
        // least one row.
        waitFor(() -> (f = (JobRequestsFragment) main.getSupportFragmentManager()
                .findFragmentByTag(JobRequestsFragment.class.getName())) != null
                && f.adapter != null && f.adapter.getItemCount() > 0);
    }

    private void more() throws Exception {
        // Scrolling far past the end triggers the next page. The first page holds 5 rows, so more
        // than 5 means it arrived.
        f.listView.scrollBy(0, 100000);
        waitFor(() -> f.adapter.getItemCount() > 5);
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        // The header row appears in mDataset as a null entry, so ids() holds null at its position.
        for (JobRequest r : f.adapter.mDataset) {
            ids.add(r.id);
        }
        return ids;
    }

    private View row(String id) {
        int i = ids().indexOf(id);
        // Scrolling first makes the RecyclerView bind a holder at that position; otherwise
        // findViewHolderForAdapterPosition would have none to return.
        f.listView.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return f.listView.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static JsonObject job(String id) {
        for (JsonObject j : BackendStub.jobRequests) {
            if (j.get("id").getAsString().equals(id)) {
                return j;
            }
        }
        // A missing id gives null, and status() then fails with a NullPointerException.
        return null;
    }

    private static String status(String id) {
        return job(id).get("status").getAsString();
    }

    private void act(String id, int view) {
        row(id).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no target the whole list reloads; with a target only that job's row is refreshed.
     */
    private void reload(String target) {
        Intent intent = new Intent("reload");
        if (target != null) {
            intent.putExtra("target", target);
        }
        LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
    }

    private String badge() {
        return text(f.getView(), R.id.requests_count);
    }

    @Test
    public void listPagesGroupsRefreshesAndReloads() throws Exception {
        open();
        assertEquals(Arrays.asList("4", "1", "2", "5", "3"), ids());
        // The badge counts every job row and leaves out the header: 8 after paging for 8 ids plus
        // the header.
        assertEquals("5", badge());
        more();
        assertEquals(Arrays.asList("7", "6", "4", "1", "2", "5", "3", null, "9"), ids());
        assertEquals("\n\nPrevious Requests", text(row(null), R.id.text));
        assertEquals("8", badge());

        // After the change on the server, a pull refresh reloads only the first page, so 7, 6, the
        // header and 9 drop out along with the canceled job 2.
        job("2").addProperty("status", "canceled");
        pull(f.getView());
        waitFor(() -> ids().equals(Arrays.asList("4", "1", "5", "3")));
        assertEquals("4", badge());

        job("1").addProperty("status", "canceled");
        reload(null);
        waitFor(() -> ids().equals(Arrays.asList("4", "5", "3")));
        assertEquals("3", badge());

        job("3").getAsJsonObject("location").addProperty("address", "1 New Road");
        job("5").getAsJsonObject("location").addProperty("address", "2 New Road");
        // Both addresses changed on the server, but only row 3 is reloaded, so row 5 keeps its old
        // address.
        reload("3");
        waitFor(() -> text(row("3"), R.id.address).equals("1 New Road"));
        assertEquals("12 Harbour Street", text(row("5"), R.id.address));
    }

    @Test
    public void acceptJob() throws Exception {
        open();
        act("1", R.id.action);
        // yes() confirms the dialog. An accepted job's action button then reads WAITING.
        yes();
        waitFor(() -> text(row("1"), R.id.action).equals("WAITING"));
        assertEquals("accepted", status("1"));
        // the customer canceled job 2 meanwhile: the server's refusal is shown and the row stays open
        job("2").addProperty("status", "canceled");
        act("2", R.id.action);
        yes();
        // finishRequests lets the refused call end, since the row does not change and there is
        // nothing to wait for.
        finishRequests();
        assertEquals("Job request is no longer open.", ShadowToast.getTextOfLatestToast());
        assertEquals("ACCEPT WORK", text(row("2"), R.id.action));
    }

    @Test
    public void startJobTodayOnly() throws Exception {
        open();
        // Job 5 does not start today, so a dialog refuses it and its status stays time_confirmed.
        act("5", R.id.action);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("The Job start date is not today - please check your calendar.",
                text(refused.getWindow().getDecorView(), android.R.id.message));
        act("4", R.id.action);
        yes();
        waitFor(() -> text(row("4"), R.id.action).equals("FINISH JOB"));
        assertEquals("started", status("4"));
        assertEquals("time_confirmed", status("5"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // Starting job 4 schedules an alarm 900 s before its end that carries its id as "jobid".
        assertEquals((job("4").get("ends_at").getAsLong() - 900) * 1000, alarm.getTriggerAtMs());
        assertEquals("4", shadowOf(alarm.operation).getSavedIntent().getStringExtra("jobid"));
    }

    @Test
    public void finishJob() throws Exception {
        open();
        more();
        act("6", R.id.action);
        yes();
        waitFor(() -> text(row("6"), R.id.action).equals("HOME DONE!"));
        assertEquals("finished", status("6"));
        // Finishing job 6 records 1.0 hours_spent on the server.
        assertEquals(1.0, job("6").get("hours_spent").getAsDouble(), 0);
        // The server's status push reloads the row with the hours it recorded.
        reload("6");
        waitFor(() -> text(row("6"), R.id.total).equals("$35.00"));
    }

    @Test
    public void cancelJob() throws Exception {
        open();
        final long visit = job("3").get("visit_at").getAsLong();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(visit * 1000);
        // downloadForDate takes a 1-based month, hence MONTH + 1. Loading the month of job 3's
        // visit puts that job into EventManager.events so that canceling it can remove it.
        EventManager.getInstance().downloadForDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), new Callback() {
            public void success(Object o, Response response) {
            }

            public void failure(RetrofitError error) {
            }
        });
        waitFor(() -> !EventManager.getInstance().downloadedMonths.isEmpty());
        int events = EventManager.getInstance().events.size();
        act("3", R.id.cancel_layout);
        yes();
        waitFor(() -> !ids().contains("3"));
        assertEquals("canceled", status("3"));
        assertEquals("4", badge());
        // Canceling removes exactly one event, and none of the remaining events starts at the
        // visit time.
        assertEquals(events - 1, EventManager.getInstance().events.size());
        for (Event e : EventManager.getInstance().events) {
            assertFalse(e.starts_at == visit);
        }
    }

    @Test
    public void requestMoreTime() throws Exception {
        open();
        more();
        long ends = job("6").get("ends_at").getAsLong();
        act("6", R.id.request_time);
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(4);
        d.findViewById(R.id.button2).performClick();
        waitFor(() -> text(row("6"), R.id.request_time).equals("Request More Time Pending"));
        assertEquals("more_time_requested", status("6"));
        assertEquals(ends + 3600, job("6").get("ends_at").getAsLong());
    }

    @Test
    public void onlineToggle() throws Exception {
        open();
        assertEquals("Offline", text(f.getView(), R.id.online));
        click(f.getView(), R.id.online_layout);
        // The label changes at once, with a trailing space, while the server's is_online flag
        // turns true only after the request completes.
        assertEquals("Online ", text(f.getView(), R.id.online));
        waitFor(() -> BackendStub.users.get(0).get("is_online").getAsBoolean());
    }

    @Test
    public void pastBeyond12hDroppedCanceledAndFinishedNotAdded() throws Exception {
        // Job 1, visited 11 h ago, stays as a previous request after the header. Job 5, visited 13
        // h ago and ended 12 h ago, is dropped. Finished job 2 and canceled job 3 are not listed.
        job("1").addProperty("visit_at", BackendStub.now - 11 * 3600);
        job("5").addProperty("visit_at", BackendStub.now - 13 * 3600);
        job("5").addProperty("ends_at", BackendStub.now - 12 * 3600);
        job("2").addProperty("status", "finished");
        job("3").addProperty("status", "canceled");
        open();
        assertEquals(Arrays.asList("4", null, "1"), ids());
        assertEquals("2", badge());
    }

    @Test
    public void totalsOfAcceptedAndFinishedRows() throws Exception {
        job("4").addProperty("ends_at", BackendStub.now - 60);
        job("4").addProperty("hours_spent", 2.5);
        open();
        // 20 an hour from 15 min before the visit to its end, 2 h later
        assertEquals("$45.00", text(row("3"), R.id.total));
        View ended = row("4");
        assertEquals("HOME DONE!", text(ended, R.id.action));
        // A job whose end has passed shows HOME DONE! and is totalled from hours_spent: 2.5 hours
        // × 35 gives $87.50, shown as "2h. 30min.".
        assertEquals("$87.50", text(ended, R.id.total));
        assertEquals("2h. 30min.", text(ended, R.id.work_period));
    }
}
