/*
 * Tests the app's model and helper rules, the ones that do not need a screen. These cover how
 * Service and Payout read their JSON, avatar URL size steps, card brand icons, and EventManager's
 * per-month cache. The last test seeds BackendStub.events through event(). It then drives
 * downloadForDate and clear, using logIn and waitFor from Harness.
 */
package com.valtedor.valtedor.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valtedor.valtedor.Harness;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.networking.models.Payout;
import com.valtedor.valtedor.networking.models.Service;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RulesTest extends Harness {

    @Test
    public void serviceRateFloorChangedFlagAndDisabledLeftOut() {
        Gson gson = new Gson();
        // A rate of 0 in the JSON reads back as 5. Parsing alone leaves changed false; only the
        // setter calls below raise it.
        Service unrated = gson.fromJson("{\"id\":\"3\",\"hourly_rate\":0}", Service.class);
        assertEquals(5, unrated.getHourlyRate());
        assertFalse(unrated.changed);
        unrated.setHourlyRate(10);
        assertTrue(unrated.changed);
        Service toggled = gson.fromJson("{\"id\":\"1\"}", Service.class);
        // setEnabled marks the service as changed just as setHourlyRate does.
        toggled.setEnabled(true);
        assertTrue(toggled.changed);
        Service off = gson.fromJson("{\"id\":\"4\",\"service_disabled\":true}", Service.class);
        // getServices returns the static list with every service_disabled entry removed, and the
        // remaining entries keep their order.
        Service.services = Arrays.asList(unrated, off, toggled);
        assertEquals(Arrays.asList(unrated, toggled), Service.getServices());
    }

    @Test
    public void payoutStatusReadsCapitalisedKey() {
        Gson gson = new Gson();
        // Only the capitalised "Status" key is read. A lowercase "status" key, or no key at all,
        // gives the ON_HOLD default.
        assertEquals(Payout.PayoutStatus.PAID, gson.fromJson("{\"Status\":\"paid\"}", Payout.class).getStatus());
        assertEquals(Payout.PayoutStatus.ON_HOLD, gson.fromJson("{\"Status\":\"on_hold\"}", Payout.class).getStatus());
        assertEquals(Payout.PayoutStatus.ON_HOLD, gson.fromJson("{\"status\":\"paid\"}", Payout.class).getStatus());
        assertEquals(Payout.PayoutStatus.ON_HOLD, gson.fromJson("{}", Payout.class).getStatus());
    }

    @Test
    public void avatarSizeStepsAndCardBrands() {
        Context c = RuntimeEnvironment.getApplication();
        // Each pair is {requested size, served size}. A request equal to a step moves up to the
        // next step, so 90 gives 120. Anything past the largest step is capped at 360, so 400
        // gives 360.
        int[][] steps = {{89, 90}, {90, 120}, {120, 180}, {359, 360}, {400, 360}};
        for (int[] s : steps) {
            assertEquals(c.getString(R.string.avatar_url) + "7/" + s[1] + "x" + s[1] + ".jpg", Utils.constructAvatarUrl(c, "7", s[0]));
        }
        String[] brands = {"visa", "amex", "master_card", "jcb", "discover", "diners", null};
        // An unknown brand such as "diners" maps to 0, and so does null.
        int[] images = {R.drawable.visa, R.drawable.amex, R.drawable.master_card, R.drawable.jcb, R.drawable.discover, 0, 0};
        for (int i = 0; i < brands.length; i++) {
            assertEquals(images[i], Utils.resourceForCCBrand(brands[i]));
        }
    }

    /**
     * Adds a one-hour event at 12:00 on the 10th of a 1-based month in 2030 to the events the
     * backend serves. Calendar months are 0-based, hence month - 1, and times are stored in epoch
     * seconds.
     */
    static void event(String id, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(2030, month - 1, 10, 12, 0);
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("user", "1");
        e.addProperty("title", "Job " + id);
        e.addProperty("starts_at", cal.getTimeInMillis() / 1000);
        e.addProperty("ends_at", cal.getTimeInMillis() / 1000 + 3600);
        e.addProperty("travel_time", 0);
        BackendStub.events.add(e);
    }

    @Test
    public void eventMonthsCachedAndClearedOneByOne() throws Exception {
        logIn(null);
        // answers[0] counts successes. answers[1] adds 1 for a failure with a null error and 100
        // for a real RetrofitError, so its value shows which kind arrived.
        final int[] answers = new int[2];
        Callback<Object> cb = new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                answers[0]++;
            }

            @Override
            public void failure(RetrofitError error) {
                answers[1] += error == null ? 1 : 100;
            }
        };
        event("10", 3);
        event("11", 4);
        final EventManager manager = EventManager.getInstance();
        manager.downloadForDate(3, 2030, cb);
        manager.downloadForDate(4, 2030, cb);
        waitFor(() -> answers[0] == 2);
        assertEquals(2, manager.events.size());

        // A repeat request for a month already downloaded answers failure(null) at once, without
        // waiting, so answers[1] is 1.
        manager.downloadForDate(3, 2030, cb);
        assertEquals(1, answers[1]);

        // clear(3) removes March from downloadedMonths along with its event, which leaves only
        // April's event "11".
        manager.clear(3);
        assertEquals(Arrays.asList(4), manager.downloadedMonths);
        assertEquals(1, manager.events.size());
        assertEquals("11", manager.events.get(0).id);
    }
}
