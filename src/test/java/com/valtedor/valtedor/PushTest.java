/*
 * Tests what the app does with a GCM push and with the job-end reminder broadcast. Each push is
 * sent by push() into a freshly built MyGcmListenerService, and results are read from the shadow
 * NotificationManager and BackendStub. With no activity open, or for a screen that is not showing,
 * a push becomes a notification. A message push for the open chat reloads the chat instead. The
 * GCM token must reach BackendStub exactly once, even after a failed first try.
 */
package com.valtedor.valtedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonParser;
import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.fragments.ChatFragment;
import com.valtedor.valtedor.fragments.JobRequestsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends Harness {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void pushInTheBackgroundPostsANotification() {
        // No activity is open here, so the push can only end up as a notification.
        push("message_received", "1");
        // a newer message of the same type replaces the notification, and its tap opens the newer target
        push("message_received", "2");
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New message", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the Intent the PendingIntent wraps. push() sends target_id, and it
        // comes back as the "target" extra that a tap hands to MainActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("message_received", open.getStringExtra("type"));
        assertEquals("2", open.getStringExtra("target"));
    }

    @Test
    public void messagePushReloadsTheOpenChat() throws Exception {
        MainActivity main = MainActivityTest.loggedIn(logIn(null));
        // count_layout on the row of job "1" opens that job's chat.
        click(MainActivityTest.row(main, "1"), R.id.count_layout);
        RecyclerView chat = (RecyclerView) MainActivityTest.fragment(main, ChatFragment.class).getView().findViewById(R.id.list_view);
        waitFor(() -> chat.getAdapter().getItemCount() > 0);
        int shown = chat.getAdapter().getItemCount();
        // The new message for job 1 exists only on BackendStub, so the extra chat row has to come
        // from a reload.
        BackendStub.messages.add(JsonParser.parseString("{id: '99', job_request_id: '1', user_id: '2', content: 'On your way?', created_at: "
                + BackendStub.now + "}").getAsJsonObject());
        push("message_received", "1");
        waitFor(() -> chat.getAdapter().getItemCount() == shown + 1);
        // The chat for job 1 is on screen, so the push stays in the app and posts nothing.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** With the app in front only a push for the screen showing stays in the app. */
    @Test
    public void pushesNotOnScreenNotifyWhileTheAppIsInFront() throws Exception {
        MainActivity main = MainActivityTest.loggedIn(logIn(null));
        // after another screen was opened and closed the job list is on top again
        click(MainActivityTest.fragment(main, JobRequestsFragment.class).getView(), R.id.settings);
        main.backPressed();
        push("job_request_status_changed", "1");
        // answered() waits until the progress overlay the push brought up is gone, so its request
        // does not outlive the test.
        MainActivityTest.answered();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        push("message_received", "1");
        push("account_status_changed", "1");
        push("payout_changed", "1");
        // Three different types give three notifications; pushes of the same type would replace
        // each other, as in the first test.
        assertEquals(3, shadowOf(notifications).size());
    }

    @Test
    public void newTokenIsSentOnce() throws Exception {
        MainActivity main = MainActivityTest.loggedIn(logIn(null));
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // The service is only built and created. Its onHandleIntent is called directly below, on
        // this thread.
        RegistrationIntentService registration = Robolectric.buildIntentService(RegistrationIntentService.class, service).create().get();
        // a failed upload is sent again on the next start
        BackendStub.stop();
        // With BackendStub stopped the upload fails. finishRequests waits for Retrofit's worker
        // and runs its failure callback.
        registration.onHandleIntent(service);
        finishRequests();
        BackendStub.start();
        registration.onHandleIntent(service);
        // The second call, with BackendStub running again, records one device.
        waitFor(() -> BackendStub.devices.size() == 1);
        assertEquals("gcm", BackendStub.devices.get(0).get("provider").getAsString());
        // The uuid sent is the token InstanceID returns for the app's GCM sender id and scope.
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null),
                BackendStub.devices.get(0).get("uuid").getAsString());
        registration.onHandleIntent(service);
        // A third call must send nothing. With no event to wait for, a fixed 300 ms sleep and an
        // idle give any request time to arrive before the count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, BackendStub.devices.size());
    }

    @Test
    public void jobEndReminderAsksToExtend() throws Exception {
        MainActivityTest.loggedIn(logIn(null));
        // The reminder is a broadcast with this action and the default category, and it carries
        // the job id under "jobid".
        app.sendBroadcast(new Intent("android.media.action.DISPLAY_NOTIFICATION")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("jobid", "6"));
        shadowOf(Looper.getMainLooper()).idle();
        // Reminders are posted under notification id 100, so the second reminder below is read
        // back under the same id.
        Notification n = shadowOf(notifications).getNotification(100);
        assertEquals("Extend the job time?", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yes", n.actions[0].title);
        assertEquals("No", n.actions[1].title);

        // Sending the PendingIntent of No removes the notification.
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // a second reminder, for another job, before the first is answered: Yes extends that job
        app.sendBroadcast(new Intent("android.media.action.DISPLAY_NOTIFICATION")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("jobid", "7"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(notifications).getNotification(100).actions[0].actionIntent.send();
        // Yes starts an activity from the application. The MainActivity built from that intent
        // must hand jobId "7" to JobRequestsFragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        assertEquals("7", MainActivityTest.arg(main, JobRequestsFragment.class, "jobId"));
    }

    private void push(String type, String target) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "New message").putExtra("message", "Hello")
                .putExtra("type", type).putExtra("target_id", target);
        // startCommand(0, 1) delivers the intent through onStartCommand with no flags and start id
        // 1. The idle then runs whatever the service posted.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
