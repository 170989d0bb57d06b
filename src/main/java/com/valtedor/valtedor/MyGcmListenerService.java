/*
 * Turns incoming push messages into either a system notification or an in-app "reload" broadcast.
 * onMessageReceived reads message, title, type and target_id from the data bundle. With no
 * currentActivity set it always notifies. Otherwise it looks at the fragment shown in that
 * activity, and if that screen already shows the affected chat or job requests, it sends a local
 * "reload" broadcast instead of notifying. sendNotification maps the type to a notification ID and
 * posts a notification that opens MainActivity with the type and target.
 */
package com.valtedor.valtedor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.gcm.GcmListenerService;
import com.valtedor.valtedor.fragments.ChatFragment;
import com.valtedor.valtedor.fragments.JobRequestsFragment;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Static state shared with the rest of the app; a null value sends every message straight to a
     * notification.
     */
    public static AppCompatActivity currentActivity;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String title = data.getString("title");
        String type = data.getString("type");
        String target = data.getString("target_id");

        if (currentActivity == null) {
            sendNotification(message, title, type, target);
        } else {
            // Account and payout changes always produce a notification, even while a screen is
            // showing.
            if (type.equals("account_status_changed") || type.equals("payout_changed")) {
                sendNotification(message, title, type, target);
            } else {
                // The fragment on top of the activity's container is the one on screen.
                Fragment fragment = currentActivity.getSupportFragmentManager().findFragmentById(R.id.container);
                // A chat screen reloads only for a message on its own job, found by matching its
                // "jobId" argument against target_id. Messages for other jobs fall through to a
                // notification.
                if (fragment instanceof ChatFragment && fragment.getArguments().getString("jobId").equals(target) && type.equals("message_received")) {
                    // The local broadcast stays inside this app's process and reaches only
                    // receivers registered for the "reload" action.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("reload"));
                } else if (fragment instanceof JobRequestsFragment && (type.equals("job_request_status_changed") || type.equals("job_accepted_more_time"))) {
                    Intent intent = new Intent("reload");
                    // Unlike the chat case, this reload broadcast carries the target_id.
                    intent.putExtra("target",target);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    sendNotification(message, title, type, target);
                }
            }
        }

    }

    private void sendNotification(String message, String title, String type, String target) {

        // The type picks both the notification ID and the request code, so a newer message of the
        // same type replaces the older one, and its extras replace those of the pending tap. Unknown
        // types share ID 0, and a null type throws.
        int id = 0;

        // For example, "payout_changed" matches none of these, so it gets ID 0 and request code 0,
        // the same as any other unmapped type.
        if (type.equals("account_status_changed")) {
            id = 1;
        } else if (type.equals("job_request_status_changed")) {
            id = 2;
        } else if (type.equals("message_received")) {
            id = 3;
        }

        if(type.equals("job_accepted_more_time")){
            id = 4;
        }

        // The type and target extras are delivered to MainActivity when the notification is
        // tapped; CLEAR_TOP reuses an existing instance instead of stacking another.
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("target", target);
        mainIntent.putExtra("type", type);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets each posted tap fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, mainIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.home_done_button)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
    }
}
