/*
 * Checks how JobRequest maps server status strings to JobRequestStatus through Gson, and how it
 * builds its visit time string.
 */
package com.valtedor.valtedor.networking.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.valtedor.valtedor.networking.models.JobRequest.JobRequestStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class JobRequestTest {

    @Test
    public void statusFromEveryServerValueAndBack() {
        // "paid" maps to Finished, "start_confirmed" to Started, and an unknown value or a missing
        // field to Invited; the raw value is the failure message.
        String[] values = {"finished", "paid", "accepted", "started", "start_confirmed", "canceled",
                "time_confirmed", "more_time_requested", "invited", "unknown", null};
        JobRequestStatus[] expected = {JobRequestStatus.Finished, JobRequestStatus.Finished,
                JobRequestStatus.Accepted, JobRequestStatus.Started, JobRequestStatus.Started,
                JobRequestStatus.Canceled, JobRequestStatus.TimeConfirmed,
                JobRequestStatus.MoreTimeRequested, JobRequestStatus.Invited, JobRequestStatus.Invited,
                JobRequestStatus.Invited};
        for (int i = 0; i < values.length; i++) {
            String json = values[i] == null ? "{}" : "{\"status\":\"" + values[i] + "\"}";
            assertEquals(values[i], expected[i], new Gson().fromJson(json, JobRequest.class).getStatus());
        }
        JobRequest request = new JobRequest();
        // Every enum value survives a `setStatus`/`getStatus` round trip.
        for (JobRequestStatus status : JobRequestStatus.values()) {
            request.setStatus(status);
            assertEquals(status, request.getStatus());
        }
    }

    @Test
    public void dateTimeStartsWithTravelAndShowsTheEnd() {
        Calendar cal = Calendar.getInstance();
        // `clear` zeroes the seconds and milliseconds, so the visit falls exactly on 10:00 local
        // time.
        cal.clear();
        cal.set(2015, Calendar.JANUARY, 5, 10, 0);
        JobRequest request = new JobRequest();
        request.visitAt = cal.getTimeInMillis() / 1000;
        // Travel takes 900 seconds off the visit: 10:00 becomes 9:45 AM.
        assertEquals(request.visitAt - 900, request.visitWithTravel());
        assertEquals("9:45 AM, Monday, Jan 05 2015", request.dateTime());
        // The end is seven hours after 10:00, 5:00 PM; `invalidateDateTime` is called before
        // `dateTime` is read again so the end time appears.
        request.ends_at = request.visitAt + 7 * 3600;
        request.invalidateDateTime();
        assertEquals("9:45 AM - 5:00 PM, Monday, Jan 05 2015", request.dateTime());
    }
}
