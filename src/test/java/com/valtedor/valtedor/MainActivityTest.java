/*
 * Drives MainActivity end to end against BackendStub: directions, the profile photo upload,
 * logout, an expired session, account deletion and the screens that notification taps open. There
 * are two ways in. logIn builds MainActivity with no calling activity, the way an expired session
 * reopens the app. main() sets StartActivity as the caller, so finishing hands a result back and
 * backAtLogin can deliver it. The helpers find screens by their class name as the fragment tag.
 * They wait on the job list or the progress dialog so that no request outlives its test.
 */
package com.valtedor.valtedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.fragments.ChatFragment;
import com.valtedor.valtedor.fragments.HistoryFragment;
import com.valtedor.valtedor.fragments.JobRequestsFragment;
import com.valtedor.valtedor.fragments.SettingsChooseFragment;
import com.valtedor.valtedor.fragments.SettingsFragment;
import com.valtedor.valtedor.networking.models.JobRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class MainActivityTest extends Harness {

    /**
     * Set by main() and read by backAtLogin; expiredSessionReturnsToLogin replaces it with a
     * StartActivity built from the intent MainActivity started.
     */
    private StartActivity start;

    /** The device's media store, which the platform asks to scan the camera's file:// output. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        /**
         * The other provider methods report nothing: no rows, no type, no inserted Uri and zero
         * rows changed.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void directionsOpenTheMapsAppAtTheJob() throws Exception {
        MainActivity main = loggedIn(logIn(null));
        click(row(main, "1"), R.id.get_direction);
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?daddr=40.7306,-73.9866", maps.getDataString());
    }

    @Test
    public void profilePhotoIsUploadedAndShown() throws Exception {
        MainActivity main = loggedIn(logIn(null));
        SettingsFragment settings = settings(main);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Both permissions are granted up front, so the tap on the image goes straight to the
        // chooser.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(settings.getView(), R.id.profile_image);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        File image = new File(main.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 3×2 picture. Its width of 3 is how the wait below tells this upload apart from
            // whatever the view showed before.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser's result arrives as if the chosen app had returned this file's Uri.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> settings.profileImageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) settings.profileImageView.getDrawable()).getBitmap().getWidth() == 3);
        // The bytes stored for user "1" have the file's length, so the upload sent the file at its
        // written size.
        assertEquals(image.length(), BackendStub.avatars.get("1").length);
        assertTrue(BackendStub.users.get(0).get("has_avatar").getAsBoolean());
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        MainActivity main = main();
        click(settings(main).getView(), R.id.logout);
        backAtLogin(main);
        // backAtLogin only waits for MainActivity to finish. answered() then waits out the logout
        // request itself, after which the session must be gone.
        answered();
        assertTrue(BackendStub.sessions.isEmpty());
    }

    /** Opened from a notification no activity waits for its result, so the login screen is started anew. */
    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        MainActivity main = loggedIn(logIn(null));
        // Clearing the sessions makes the token the app holds unknown to BackendStub, so the next
        // request made with it is refused.
        BackendStub.sessions.clear();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("reload"));
        waitFor(main::isFinishing);
        // no progress overlay left over the login screen
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // StartActivity is built from the intent MainActivity started. It must show the login form
        // and start nothing, rather than skip straight back to MainActivity.
        start = Robolectric.buildActivity(StartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.login_layout).getVisibility());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void deleteAccountReturnsToLogin() throws Exception {
        MainActivity main = main();
        click(settings(main).getView(), R.id.delete);
        // yes() confirms the delete dialog. The seed holds two users, so one is left once the
        // account is removed.
        yes();
        waitFor(main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(1, BackendStub.users.size());
        backAtLogin(main);
    }

    @Test
    public void notificationTapOpensItsScreen() throws Exception {
        // Logging in first stores the session that each tapped MainActivity starts from. Each tap
        // builds a new activity that is created but never started.
        loggedIn(logIn(null));
        assertEquals("1", arg(tap("message_received", "1"), ChatFragment.class, "jobId"));
        assertEquals("2", arg(tap("job_request_status_changed", "2"), JobRequestsFragment.class, "jobId"));
        assertEquals("1", arg(tap("account_status_changed", "1"), SettingsFragment.class, "target"));
        assertEquals("3", arg(tap("payout_changed", "3"), HistoryFragment.class, "payoutId"));
    }

    /** Logs in through StartActivity and starts MainActivity for its result, as StartActivity does. */
    private MainActivity main() throws Exception {
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.email)).setText(BackendStub.EMAIL);
        ((EditText) start.findViewById(R.id.password)).setText(BackendStub.PASSWORD);
        // Clicking through the decor view goes via Harness.click, which idles the looper after the
        // tap.
        click(start.getWindow().getDecorView(), R.id.login);
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // peek, not get: the started intent stays queued, so backAtLogin can take it and send
        // MainActivity's result back against it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).peekNextStartedActivity());
        // With a calling activity set, MainActivity's result code is recorded for StartActivity;
        // deleteAccountReturnsToLogin checks it and backAtLogin passes it on.
        shadowOf(main.get()).setCallingActivity(new ComponentName(start, StartActivity.class));
        return loggedIn(main.setup().get());
    }

    /** MainActivity finishes, StartActivity gets its result and shows the login form again. */
    private void backAtLogin(MainActivity main) throws Exception {
        waitFor(main::isFinishing);
        // Delivers MainActivity's result code, with no data, against the intent that main() left
        // queued.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), shadowOf(main).getResultCode(), null);
        assertFalse(start.isFinishing());
        assertEquals(View.VISIBLE, start.findViewById(R.id.login_layout).getVisibility());
    }

    private static SettingsFragment settings(MainActivity main) throws Exception {
        // Each click idles the looper, so the fragment transaction it starts is committed before
        // the next lookup by tag.
        click(fragment(main, JobRequestsFragment.class).getView(), R.id.settings);
        click(fragment(main, SettingsChooseFragment.class).getView(), R.id.settings);
        return (SettingsFragment) fragment(main, SettingsFragment.class);
    }

    static Fragment fragment(MainActivity main, Class<?> screen) {
        // Returns null when no fragment was added under that class's full name.
        return main.getSupportFragmentManager().findFragmentByTag(screen.getName());
    }

    /** Waits for the job list's first page, so that no request of the login is left unanswered. */
    public static MainActivity loggedIn(MainActivity main) throws Exception {
        // The null check covers the time before the job list is inflated. A non-empty adapter
        // means the first page has arrived.
        waitFor(() -> main.findViewById(R.id.list_view) != null
                && ((RecyclerView) main.findViewById(R.id.list_view)).getAdapter().getItemCount() > 0);
        return main;
    }

    /** Waits until the progress overlay is gone: the requests that showed it are answered. */
    static void answered() throws Exception {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The job list's row for a job, scrolled into view. */
    public static View row(MainActivity main, String jobId) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_view);
        // A linear search by job id through the adapter's data. An id that is not in the list runs
        // past the end, and List.get throws IndexOutOfBoundsException.
        List<JobRequest> jobs = ((JobRequestsFragment.JobRequestsAdapter) list.getAdapter()).mDataset;
        int position = 0;
        while (!jobId.equals(jobs.get(position).id)) {
            position++;
        }
        // Scrolling and idling let the RecyclerView lay out and bind the row;
        // findViewHolderForAdapterPosition only finds rows that are laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MainActivity tap(String type, String target) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("type", type).putExtra("target", target);
        // create() only, so onCreate sees the tap's extras while onStart and onResume never run.
        return Robolectric.buildActivity(MainActivity.class, intent).create().get();
    }

    /** The screen's argument as MainActivity handed it on, read before the screen loads its data. */
    static String arg(MainActivity main, Class<?> screen, String key) {
        // Idling commits any pending fragment transaction, so the lookup by tag can find the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main, screen).getArguments().getString(key);
    }
}
