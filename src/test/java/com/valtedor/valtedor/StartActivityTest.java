/*
 * Checks StartActivity's login, registration, password reset and bank details form against
 * BackendStub, and how it reacts when MainActivity returns. A fresh StartActivity is built before
 * each test, after Harness's reset. The helpers type into its fields and click through Harness, so
 * posted work runs before each assertion. Results are read from BackendStub's users, sessions and
 * bank accounts, from toasts and dialogs, and from the activities StartActivity starts.
 */
package com.valtedor.valtedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.fragments.AddCCFragment;
import com.valtedor.valtedor.fragments.JobRequestsFragment;
import com.valtedor.valtedor.networking.models.User;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartActivityTest extends Harness {

    private StartActivity start;

    @Before
    public void open() {
        // JUnit runs Harness.resetApp before this method, so the activity starts with the app's
        // static state cleared and BackendStub at its seed.
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private View root() {
        // The decor view spans the whole window, so lookups by id also reach views of the
        // fragments StartActivity shows.
        return start.getWindow().getDecorView();
    }

    private String toast() {
        // Null when no toast has been shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent started() throws Exception {
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // peek waits without consuming the intent; get then takes it off the queue, so each call
        // returns the next activity started.
        return shadowOf(start).getNextStartedActivity();
    }

    private void register(String email) {
        // Fills every register field, with only the email varying between callers, and submits.
        click(root(), R.id.show_register);
        type(root(), R.id.register_name, "Pat Lee");
        type(root(), R.id.register_email, email);
        type(root(), R.id.register_phone, "+15550123");
        type(root(), R.id.register_password, "secret1");
        click(root(), R.id.register);
    }

    /** The bank details form that registering opens inside StartActivity. */
    private View form() throws Exception {
        // The bank details form is added under AddCCFragment's class name once the register
        // request has answered; waitFor covers that wait.
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag(AddCCFragment.class.getName()) != null);
        return start.getSupportFragmentManager().findFragmentByTag(AddCCFragment.class.getName()).getView();
    }

    @Test
    public void logInReachesTheJobList() throws Exception {
        MainActivity main = logIn(null);
        assertEquals("Sam Carter", User.currentUser.name);
        assertTrue(BackendStub.sessions.containsValue("1"));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(JobRequestsFragment.class.getName()) != null);
        JobRequestsFragment list = (JobRequestsFragment) main.getSupportFragmentManager().findFragmentByTag(JobRequestsFragment.class.getName());
        waitFor(() -> list.getView().findViewById(R.id.list_view) != null
                && ((RecyclerView) list.getView().findViewById(R.id.list_view)).getAdapter().getItemCount() > 0);
        // the next start skips the login screen
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A stored login makes a new StartActivity start MainActivity straight away.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerAcceptsTheTermsAndSkipsTheBankDetails() throws Exception {
        // Whole seconds, the unit terms_accepted_at is compared in below.
        long before = System.currentTimeMillis() / 1000;
        register("new@example.com");
        View form = form();
        assertEquals(View.GONE, start.findViewById(R.id.register_layout).getVisibility());
        // Index 2: the seed holds two users, so the new account is the third.
        JsonObject user = BackendStub.users.get(2);
        assertEquals("new@example.com", user.get("email").getAsString());
        assertEquals("+15550123", user.get("phone").getAsString());
        assertTrue(user.get("terms_accepted").getAsBoolean());
        long at = user.get("terms_accepted_at").getAsLong();
        assertTrue(at >= before && at <= System.currentTimeMillis() / 1000);
        assertEquals("Pat Lee", User.currentUser.name);
        // Skip leaves without sending bank details, so bankAccounts stays empty.
        click(form, R.id.skip);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(BackendStub.bankAccounts.isEmpty());
    }

    @Test
    public void forgotPasswordTellsTheUserItWasSent() throws Exception {
        type(root(), R.id.email, BackendStub.EMAIL);
        click(root(), R.id.forgot_password);
        waitFor(() -> start.getString(R.string.password_sent).equals(toast()));
    }

    @Test
    public void bankDetailsAreCheckedDatedAndCreated() throws Exception {
        register("new@example.com");
        View form = form();
        click(form, R.id.add_card);
        // add_card with every field empty is refused with a toast before any request.
        assertEquals(start.getString(R.string.empty_fields), toast());
        click(form, R.id.date);
        DatePickerDialog picker = (DatePickerDialog) start.getFragmentManager().findFragmentByTag("datePicker");
        // The picker counts months from 0, so 2 is March and the field shows month 03.
        picker.onDayOfMonthSelected(1990, 2, 7);
        click(picker.getDialog().getWindow().getDecorView(), com.wdullaer.materialdatetimepicker.R.id.ok);
        assertEquals("1990-03-07", ((EditText) form.findViewById(R.id.date)).getText().toString());
        type(form, R.id.card_number, "4000056655665556");
        type(form, R.id.holder, "Pat Lee");
        // The value typed into cvv_number is what reaches BackendStub as routing_code, as the
        // assertion below shows.
        type(form, R.id.cvv_number, "110000000");
        type(form, R.id.street, "1 Main St");
        type(form, R.id.locality, "Springfield");
        type(form, R.id.region, "IL");
        type(form, R.id.postal, "62701");
        click(form, R.id.add_card);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        JsonObject card = BackendStub.bankAccounts.get(0);
        // User "3" is the account just registered, the third in BackendStub.
        assertEquals("3", card.get("user").getAsString());
        assertEquals("4000056655665556", card.get("number").getAsString());
        assertEquals("110000000", card.get("routing_code").getAsString());
        assertEquals("1990-03-07", card.get("date_of_birth").getAsString());
    }

    @Test
    public void logInChecksTheFieldsBeforeSending() {
        click(root(), R.id.login);
        assertEquals(start.getString(R.string.empty_fields), toast());
        type(root(), R.id.email, "provider@example");
        type(root(), R.id.password, BackendStub.PASSWORD);
        click(root(), R.id.login);
        // provider@example is rejected as invalid before any request is made, so no activity
        // starts.
        assertEquals(start.getString(R.string.invalid_email), toast());
        assertNull(shadowOf(start).peekNextStartedActivity());
    }

    @Test
    public void registeringTheCustomersEmailTellsOfTheOtherAccount() throws Exception {
        register("client@example.com");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(start.getString(R.string.has_another_account), message.getText().toString());
        assertNull(toast());
        assertEquals(2, BackendStub.users.size());
    }

    @Test
    public void comingBackShowsTheLoginWhenLoggedOutAndFinishesOtherwise() throws Exception {
        register("new@example.com");
        click(form(), R.id.skip);
        Intent main = started();
        // Logged out inside MainActivity: the stored token is gone.
        start.getSharedPreferences(start.getPackageName(), 0).edit().remove("jwt").commit();
        // RESULT_CANCELED with no token stored: StartActivity drops the bank form and shows the
        // login form again.
        shadowOf(start).receiveResult(main, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(start.getSupportFragmentManager().findFragmentByTag(AddCCFragment.class.getName()));
        assertEquals(View.VISIBLE, start.findViewById(R.id.login_layout).getVisibility());
        assertFalse(start.isFinishing());
        type(root(), R.id.email, BackendStub.EMAIL);
        type(root(), R.id.password, BackendStub.PASSWORD);
        click(root(), R.id.login);
        // The same result code with a token stored makes StartActivity finish as well.
        shadowOf(start).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }
}
