/*
 * Base class for the Robolectric tests. Before each test it restarts BackendStub from its seed and
 * clears the app's static state. After each test it waits for Retrofit's worker threads and
 * delivers their callbacks on the main looper. The static helpers idle the main looper after each
 * action, so posted work, Retrofit callbacks included, runs before the next assertion.
 * finishRequests and logIn poll through waitFor.
 */
package com.valtedor.valtedor;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.components.EventManager;
import com.valtedor.valtedor.fragments.AddCCFragment;
import com.valtedor.valtedor.fragments.EditAccountFragment;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.Service;
import com.valtedor.valtedor.networking.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared setup: the backend stand-in fresh from its seed, the app's process-wide state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    @Before
    public void resetApp() throws Exception {
        BackendStub.start();
        BackendStub.reset();
        // Drops, by reflection, the NetworkManager instance that an earlier test left in this
        // static field.
        Field instance = NetworkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NetworkManager.context = null;
        User.currentUser = null;
        Service.services = null;
        EventManager.getInstance().clear();
        AddCCFragment.card = null;
        EditAccountFragment.card = null;
        MyGcmListenerService.currentActivity = null;
        // destroy() is only called on a loader that has been initialised, so the app can
        // initialise ImageLoader afresh in this test.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // LocalBroadcastManager is process-wide: drop the receivers of earlier tests' screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /**
     * Lets requests still under way answer now rather than in the next test.
     */
    @After
    public void finishRequests() throws Exception {
        // A thread whose name has the "Retrofit-" prefix, other than "Retrofit-Idle", counts as a
        // request still in flight; the wait ends once every such thread is idle or gone.
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle")) {
                    return false;
                }
            }
            return true;
        });
        // The worker posts its callback to the main looper when it finishes. The short sleep gives
        // that post time to land before idle() runs it.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, where Retrofit answers, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 15 s deadline on the monotonic nanoTime clock: 15_000_000_000 ns.
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            // Idling before each check lets callbacks already posted run first. A condition met by
            // them therefore passes on the first round, without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                // An exception thrown by condition.call() ends the wait at once; only a timeout
                // ends it with this AssertionError.
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Logs in with the seeded account through StartActivity and returns the MainActivity it starts.
     */
    public static MainActivity logIn(Intent mainIntent) throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((android.widget.EditText) start.findViewById(R.id.email)).setText(BackendStub.EMAIL);
        ((android.widget.EditText) start.findViewById(R.id.password)).setText(BackendStub.PASSWORD);
        start.findViewById(R.id.login).performClick();
        // The click only sends the login request. waitFor idles the looper until its callback has
        // started the next activity.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent started = shadowOf(start).getNextStartedActivity();
        // putExtras copies the extras of mainIntent onto the intent StartActivity built, so a
        // caller can add its own extras.
        if (mainIntent != null) {
            started.putExtras(mainIntent);
        }
        // setup() runs create, start and resume and makes the activity visible, so the activity
        // returned is already on screen.
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /**
     * What SwipeRefreshLayout calls at the end of a pull (its animation never ends here).
     */
    public static void pull(View root) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipeContainer))).onRefresh();
    }

    /**
     * Answers Yes to the dialog on screen.
     */
    public static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        // performClick runs the handler at once. Idling then runs what it posted, such as fragment
        // transactions committed with commit().
        shadowOf(Looper.getMainLooper()).idle();
    }
}
