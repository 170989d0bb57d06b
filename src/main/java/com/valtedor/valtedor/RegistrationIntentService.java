/*
 * Fetches the push registration token and uploads it to the server when it differs from the one
 * saved in preferences. onHandleIntent runs on the IntentService worker thread, so the blocking
 * getToken call may run there. A changed token is saved under "token" and then passed to
 * sendRegistrationToServer, whose failure callback clears the saved value.
 */
package com.valtedor.valtedor;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.valtedor.valtedor.networking.NetworkManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // The name passed to IntentService labels its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This is the same package-named preferences file that the failure callback clears.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            // This is a blocking network call. Any exception it throws is caught below and only
            // logged, and the saved token is left as it was.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token received");

            // A missing entry reads as empty, so a first run uploads the token.
            String oldToken = sharedPreferences.getString("token", "");
            if (!oldToken.equals(token)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("token", token);
                // The token is saved before the upload; a failed upload clears it, so the next
                // start sends it again.
                editor.commit();
                sendRegistrationToServer(token);
            }

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(String token) {
        Log.w("devlog","___1");
        NetworkManager.getInstance().registerDevice(token, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.w("devlog","___2");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("devlog","___3");
                getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("token", "").commit();
            }
        });
    }

}
