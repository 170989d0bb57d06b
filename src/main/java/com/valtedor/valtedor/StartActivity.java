/*
 * Runs the entry screen, which offers login, registration followed by the bank details form, and
 * password reset; each form is checked locally before its NetworkManager call. With a stored
 * session it skips the forms and starts MainActivity for result with request code 1. When that
 * activity ends, onActivityResult closes this one if a session remains and brings back login
 * otherwise. Switching forms only toggles the visibility of two layouts, and showLogin also
 * removes a bank details form left from registration.
 */
package com.valtedor.valtedor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.valtedor.valtedor.components.Utils;
import com.valtedor.valtedor.fragments.AddCCFragment;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The launcher: login, registration (then the bank details form) and forgot password. MainActivity
 * is started for result 1; when it returns logged out the login screen shows again.
 */
public class StartActivity extends AppCompatActivity {

    /**
     * This app's side of a job request.
     */
    public static final String ROLE = "contractor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whichever activity is created first provides the shared context.
        if (NetworkManager.context == null) {
            NetworkManager.context = this;
        }
        setContentView(R.layout.activity_start);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are reported before the email format, so only one message shows.
                String email = text(R.id.email);
                String password = text(R.id.password);
                if (email.length() == 0 || password.length() == 0) {
                    Toast.makeText(StartActivity.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                } else if (!Utils.isValidEmail(email)) {
                    Toast.makeText(StartActivity.this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                } else {
                    // Only a successful login moves on to the main activity.
                    NetworkManager.getInstance().login(email, password, ROLE, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            openMain();
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email field is used here; a password typed in is ignored.
                String email = text(R.id.email);
                if (!Utils.isValidEmail(email)) {
                    Toast.makeText(StartActivity.this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                    return;
                }
                NetworkManager.getInstance().forgotPassword(email, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        // The long toast confirms the request without leaving the login form.
                        Toast.makeText(StartActivity.this, R.string.password_sent, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        });

        findViewById(R.id.show_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only visibility changes, so text typed into either layout stays.
                findViewById(R.id.login_layout).setVisibility(View.GONE);
                findViewById(R.id.register_layout).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.show_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin();
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        // With a session, MainActivity is started only on first creation, so a recreated activity
        // does not start it again.
        if (!NetworkManager.getInstance().isLoggedIn()) {
            showLogin();
        } else if (savedInstanceState == null) {
            openMain();
        }
    }

    private String text(int id) {
        // Trimmed, so spaces-only input counts as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Registering sends the terms acceptance too; the bank details form follows.
     */
    private void register() {
        String name = text(R.id.register_name);
        String email = text(R.id.register_email);
        String phone = text(R.id.register_phone);
        String password = text(R.id.register_password);
        // All four fields are required before the email format is checked.
        if (name.length() == 0 || email.length() == 0 || phone.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Utils.isValidEmail(email)) {
            Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        NetworkManager.getInstance().register(email, password, phone, ROLE, name, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // Loads the stored user, hides the registration form and shows the bank details
                // form in the container.
                User.loadUser(StartActivity.this);
                findViewById(R.id.register_layout).setVisibility(View.GONE);
                // Clears the form's static card so that no card left from an earlier use shows.
                AddCCFragment.card = null;
                // The class-name tag is what showLogin uses to find and remove this form.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new AddCCFragment(), AddCCFragment.class.getName())
                        .commit();
            }

            @Override
            public void failure(RetrofitError error) {
                // NetworkManager stays silent on this answer so that it is told here.
                if (error != null && error.getBody() instanceof JsonObject) {
                    JsonObject body = (JsonObject) error.getBody();
                    if (body.has("has_another_account") && body.get("has_another_account").getAsBoolean()) {
                        new AlertDialog.Builder(StartActivity.this)
                                .setMessage(R.string.has_another_account)
                                .setPositiveButton("Ok", null)
                                .show();
                    }
                }
            }
        });
    }

    private void openMain() {
        // Reloads the stored user just before the main screens start.
        User.loadUser(this);
        // onActivityResult acts only on request code 1.
        startActivityForResult(new Intent(this, MainActivity.class), 1);
    }

    private void showLogin() {
        // Removing a leftover bank details form lets the login layout show, for example after
        // registering and then logging out.
        Fragment form = getSupportFragmentManager().findFragmentByTag(AddCCFragment.class.getName());
        if (form != null) {
            getSupportFragmentManager().beginTransaction().remove(form).commit();
        }
        findViewById(R.id.register_layout).setVisibility(View.GONE);
        findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Logged out or account deleted: log in again; otherwise the user backed out of the app.
            if (NetworkManager.getInstance().isLoggedIn()) {
                // Still logged in means the user backed out of the main screens, so the app closes
                // instead of showing login.
                finish();
            } else {
                showLogin();
            }
        }
    }
}
