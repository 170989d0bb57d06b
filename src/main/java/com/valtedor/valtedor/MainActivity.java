/*
 * Runs the logged-in part of the app as one activity whose container holds a stack of screens. On
 * creation it sets up the shared network context, the image loader and the stored user. It then
 * registers a local logout receiver, starts the push registration service and picks the opening
 * screens from the launch intent. Later intents, such as notification taps, go through the same
 * routing in onNewIntent. Screens push others by class through openFragment and close themselves
 * through backPressed, and the job list is placed at the bottom of the stack by routing. A logout
 * broadcast ends the activity, and a picked photo is uploaded and then shown on whichever profile
 * screens are open.
 */
package com.valtedor.valtedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.fragments.ChatFragment;
import com.valtedor.valtedor.fragments.EditAccountFragment;
import com.valtedor.valtedor.fragments.HistoryFragment;
import com.valtedor.valtedor.fragments.JobRequestsFragment;
import com.valtedor.valtedor.fragments.SettingsFragment;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import pl.aprilapps.easyphotopicker.EasyImage;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hosts every screen after login. Screens are added on top of each other, tagged with their class
 * name, and taken off again by backPressed() or the back key.
 */
public class MainActivity extends AppCompatActivity implements FragmentInteractionListener {

    /**
     * "<package>.logout" comes from the settings screen and from NetworkManager on a 401.
     */
    BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        // Logs out on the server, starts a login screen when there is no caller to show one, and
        // closes this activity.
        @Override
        public void onReceive(Context context, Intent intent) {
            // each failing request sends one: act on the first only
            if (isFinishing()) {
                return;
            }
            // The server's answer is not awaited: the activity finishes straight after the call is
            // made.
            NetworkManager.getInstance().logoutUser(new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
            // StartActivity shows its login screen when the activity it started returns logged out;
            // opened from a notification there is none underneath, so it is started here.
            if (getCallingActivity() == null) {
                startActivity(new Intent(MainActivity.this, StartActivity.class));
            }
            // When StartActivity started this activity for result, its onActivityResult runs after
            // this finish.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first activity created sets the shared context, and a later one leaves it in
        // place.
        if (NetworkManager.context == null) {
            NetworkManager.context = this;
        }
        // The loader is initialised once per process, so an earlier instance's setup is kept.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // Loads the stored user before the layout and its screens are created.
        User.loadUser(this);
        setContentView(R.layout.activity_main);

        // Registered before any screen opens; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                new IntentFilter(getPackageName() + ".logout"));
        startService(new Intent(this, RegistrationIntentService.class));

        // On recreation the fragment manager restores the screen stack itself, so routing again
        // would stack duplicate screens.
        if (savedInstanceState == null) {
            openFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the newest intent for any later reader.
        setIntent(intent);
        openFromIntent(intent);
    }

    /**
     * Reads the extras of a notification tap ("type" and "target") or of the job-end reminder
     * ("extend" and "jobid"). The job list is the first screen, under any other.
     */
    private void openFromIntent(Intent intent) {
        // Both are null when the activity is opened without a notification, which falls through to
        // a plain job list.
        String type = intent.getStringExtra("type");
        String target = intent.getStringExtra("target");
        Bundle args = new Bundle();
        // The reminder comes before type: with "extend" present the list opens at "jobid" whatever
        // type says.
        if (intent.hasExtra("extend")) {
            args.putString("jobId", intent.getStringExtra("jobid"));
            showJobList(args);
            return;
        }
        // These two types show only the job list scrolled to the job, and the rest of the stack is
        // cleared.
        if ("job_request_status_changed".equals(type) || "job_accepted_more_time".equals(type)) {
            args.putString("jobId", target);
            showJobList(args);
            return;
        }
        // Other types keep the existing stack and create a list only when none is open, so a
        // message tap while a chat is open adds a second chat on top.
        if (getSupportFragmentManager().findFragmentByTag(JobRequestsFragment.class.getName()) == null) {
            showJobList(null);
        }
        // An unknown or missing type leaves just the job list.
        if ("message_received".equals(type)) {
            args.putString("jobId", target);
            openFragment(ChatFragment.class, args);
        } else if ("account_status_changed".equals(type)) {
            args.putString("target", target);
            openFragment(SettingsFragment.class, args);
        } else if ("payout_changed".equals(type)) {
            args.putString("payoutId", target);
            openFragment(HistoryFragment.class, args);
        }
    }

    /**
     * Takes every screen off and shows a new job list, which scrolls to a "jobId" argument.
     */
    private void showJobList(Bundle args) {
        FragmentManager manager = getSupportFragmentManager();
        // A null name with INCLUSIVE pops every back-stack entry synchronously. The list is added
        // without a back-stack entry, so back on it leaves the activity.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        JobRequestsFragment fragment = new JobRequestsFragment();
        // args may be null, as in the plain case from openFromIntent.
        fragment.setArguments(args);
        manager.beginTransaction()
                .replace(R.id.container, fragment, JobRequestsFragment.class.getName())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push listener can reach this activity only while it is resumed.
        MyGcmListenerService.currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyGcmListenerService.currentActivity = null;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so that no logout reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    @Override
    public void openFragment(Class<? extends Fragment> fragment) {
        openFragment(fragment, null);
    }

    @Override
    public void openFragment(Class<? extends Fragment> fragment, Bundle args) {
        // The class name is the tag and the back-stack name, which is how openFromIntent and
        // uploadPhoto find screens by class.
        Fragment instance = Fragment.instantiate(this, fragment.getName(), args);
        // add, not replace, keeps the screen below alive under the new one, and the back key pops
        // one entry.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, instance, fragment.getName())
                .addToBackStack(fragment.getName())
                .commit();
    }

    @Override
    public void backPressed() {
        // A screen closing itself behaves like the back key: it pops the top entry, or the
        // activity ends when only the job list remains.
        onBackPressed();
    }

    /**
     * Hands the job's location to the maps app for directions.
     */
    public void drawRoute(LatLng latLng) {
        // The destination is passed as latitude,longitude to any app that handles the view intent.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + latLng.latitude + "," + latLng.longitude));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage decides whether the result belongs to its picker, and only a picked file
        // reaches uploadPhoto.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new EasyImage.Callbacks() {
            @Override
            public void onImagePicked(File imageFile) {
                uploadPhoto(imageFile);
            }
        });
    }

    /**
     * Sends the chosen image as base64 and shows it on the open settings and account screens.
     */
    private void uploadPhoto(final File imageFile) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads the whole file into memory in 8 KB chunks until read reports the end.
        try (FileInputStream in = new FileInputStream(imageFile)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // An unreadable file is dropped with no upload and no message.
            return;
        }
        // NO_WRAP produces the base64 text without line breaks, and it is sent along with the
        // file's name.
        NetworkManager.getInstance().updateUserPhoto(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), imageFile.getName(), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // Reloads the stored user before its id is read below.
                User.loadUser(MainActivity.this);
                // the avatar keeps its URL: drop the cached copies so that the screens fetch the new one
                String avatar = getString(R.string.avatar_url) + User.currentUser.id + "/";
                for (String key : ImageLoader.getInstance().getMemoryCache().keys()) {
                    // Every cached key starting with this user's avatar prefix is removed,
                    // whatever follows the prefix.
                    if (key.startsWith(avatar)) {
                        ImageLoader.getInstance().getMemoryCache().remove(key);
                    }
                }
                FragmentManager manager = getSupportFragmentManager();
                SettingsFragment settings = (SettingsFragment) manager.findFragmentByTag(SettingsFragment.class.getName());
                EditAccountFragment account = (EditAccountFragment) manager.findFragmentByTag(EditAccountFragment.class.getName());
                // Each profile screen is updated only if it is on the stack and its image view
                // exists. The bitmap is decoded from the local file, not fetched from the server.
                if (settings != null && settings.profileImageView != null) {
                    settings.profileImageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
                }
                if (account != null && account.profileImageView != null) {
                    account.profileImageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
}
