/*
 * Calls NetworkManager's requests directly against BackendStub, with no screen involved, and
 * checks how each one ends and what it leaves behind: toasts, the logout broadcast and the records
 * the stub keeps. Each request takes a `Result` as its callback, and `end` waits for that callback
 * to fire. Every test starts logged in through the `@Before` method.
 */
package com.valtedor.valtedor.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valtedor.valtedor.Harness;
import com.valtedor.valtedor.StartActivity;
import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.networking.models.JobRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NetworkManagerTest extends Harness {

    /** Records how a request ended: true on success, false on failure. */
    static class Result<T> implements Callback<T> {
        /**
         * Null until the request ends; volatile because the callback's write must be seen by the
         * `waitFor` polling loop.
         */
        volatile Boolean ok;

        @Override
        public void success(T t, Response response) {
            ok = true;
        }

        @Override
        public void failure(RetrofitError error) {
            ok = false;
        }
    }

    private NetworkManager net;

    @Before
    public void logIn() throws Exception {
        // The static context is set before the manager is fetched, and the tests register their
        // receiver on it too.
        NetworkManager.context = RuntimeEnvironment.getApplication();
        net = NetworkManager.getInstance();
        // The anonymous subclass's initializer starts the request with itself as the callback.
        end(new Result<Object>() {{ net.login(BackendStub.EMAIL, BackendStub.PASSWORD, StartActivity.ROLE, this); }});
    }

    /**
     * Blocks until `success` or `failure` has run, then gives true for success.
     */
    private static <T> boolean end(final Result<T> result) throws Exception {
        waitFor(() -> result.ok != null);
        return result.ok;
    }

    @Test
    public void serverErrorsAndTheNetworkHintAreShown() throws Exception {
        // An empty registration fails, and the server's field errors appear as one toast, one line
        // per error.
        assertFalse(end(new Result<Object>() {{ net.register("", "", "", StartActivity.ROLE, "", this); }}));
        assertEquals("Email can't be blank.\nPassword can't be blank.\nPhone can't be blank.\nName can't be blank.",
                ShadowToast.getTextOfLatestToast());
        // With the backend down, the failure shows the no-network hint; `finally` restarts the
        // backend even if an assert fails.
        BackendStub.stop();
        try {
            assertFalse(end(new Result<Object>() {{ net.forgotPassword(BackendStub.EMAIL, this); }}));
            assertEquals("You do not seem to be connected to a network. Please check your connection and try again.",
                    ShadowToast.getTextOfLatestToast());
        } finally {
            BackendStub.start();
        }
        assertTrue(end(new Result<Object>() {{ net.forgotPassword(BackendStub.EMAIL, this); }}));
    }

    @Test
    public void notFoundIsSilentAndUnauthorizedLogsOut() throws Exception {
        final Intent[] logout = new Intent[1];
        LocalBroadcastManager.getInstance(NetworkManager.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logout[0] = intent;
            }
        }, new IntentFilter(NetworkManager.context.getPackageName() + ".logout"));
        // A missing job ("999") fails without a toast.
        assertFalse(end(new Result<JobRequest>() {{ net.getJobRequest("999", this); }}));
        // Clearing the stub's sessions turns the token invalid: the next call gets 401, which
        // sends the logout broadcast, still without a toast.
        BackendStub.sessions.clear();
        assertFalse(end(new Result<JobRequest>() {{ net.getJobRequest("1", this); }}));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(logout[0] != null);
        // the 401 dropped the token: logging out sends nothing, but still answers
        assertTrue(end(new Result<Object>() {{ net.logoutUser(this); }}));
    }

    @Test
    public void callsWithoutAScreenReachTheBackend() throws Exception {
        // Location, invitations and report need no activity; each reaches the stub, which keeps
        // what it received.
        assertTrue(end(new Result<Object>() {{ net.sendLocation("40.7", "-73.9", "1 Main St", this); }}));
        assertTrue(end(new Result<Object>() {{ net.sendInvitations("[\"a@example.com\"]", this); }}));
        assertTrue(end(new Result<Object>() {{ net.report("2", this); }}));
        assertEquals("1 Main St", BackendStub.locations.get(0).get("address").getAsString());
        assertEquals("-73.9", BackendStub.locations.get(0).get("longitude").getAsString());
        assertEquals("[\"a@example.com\"]", BackendStub.invitations.get(0).get("collection").getAsString());
        assertEquals("2", BackendStub.reports.get(0));
    }
}
