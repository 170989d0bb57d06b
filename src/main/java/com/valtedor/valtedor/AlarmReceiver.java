/*
 * Handles two kinds of broadcasts for a job-extension prompt. An intent that carries a "no" extra
 * cancels the notification whose ID it holds. Any other intent posts an "Extend the job time?"
 * notification. Tapping it or pressing Yes opens MainActivity with "extend" and the incoming
 * "jobid", and pressing No broadcasts an intent that carries "no" and ID 100.
 */
package com.valtedor.valtedor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Only the presence of the "no" extra is checked, not its value.
        if(intent.hasExtra("no")){
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A missing NOTIFICATION_ID yields -1, which matches no notification this code posts.
            mNotificationManager.cancel(intent.getIntExtra("NOTIFICATION_ID",-1));
        }else {
            Intent mainIntent = new Intent(context, MainActivity.class);

            mainIntent.putExtra("extend", "1");
            mainIntent.putExtra("jobid", intent.getStringExtra("jobid"));
            // CLEAR_TOP reuses an existing MainActivity by closing the activities above it,
            // instead of stacking another copy.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 101 with FLAG_ONE_SHOT means the tap and the "Yes" action share one
            // PendingIntent that can fire only once; a newer prompt updates its "jobid".
            PendingIntent contentIntent = PendingIntent.getActivity(context, 101, mainIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent noIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
            noIntent.putExtra("no", "1");
            noIntent.putExtra("NOTIFICATION_ID", 100);
            noIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Reusing request code 101 here does not clash with contentIntent, because Android
            // keeps broadcast PendingIntents and activity PendingIntents apart by type.
            PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 101, noIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.home_done_button)
                            .setContentTitle("Extend the job time?")
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(contentIntent)
                            .addAction(R.drawable.validated, "Yes",contentIntent)
                            .addAction(R.drawable.close_button, "No",dismissIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed ID 100 makes a new prompt replace an older one, and it must stay equal to
            // the NOTIFICATION_ID extra set on noIntent.
            notificationManager.notify(100 /* ID of notification */, notificationBuilder.build());
        }

    }

}
