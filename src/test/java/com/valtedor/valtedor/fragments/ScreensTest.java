/*
 * Drives the app's screens end to end against BackendStub: each test logs in, walks MainActivity's
 * fragments through the settings, chat, history and service screens, and checks what the views
 * show and what the stub stored. Fragments are found by the tag equal to their class name, and
 * `shown` waits for one to be attached with a built view before a test touches it.
 * `BackendStub.stop`/`start` and `finishRequests` let a test make requests fail or let them finish
 * after a screen is left. Rows are read only after `row` has scrolled them into place, because
 * RecyclerView binds holders only for laid-out rows.
 */
package com.valtedor.valtedor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valtedor.valtedor.Harness;
import com.valtedor.valtedor.MainActivity;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.backend.BackendStub;
import com.valtedor.valtedor.networking.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class ScreensTest extends Harness {

    /**
     * Activity under test; set by `logIn` at the start of each test, directly or through
     * `settings()`.
     */
    MainActivity main;

    <T extends Fragment> T shown(final Class<T> c) throws Exception {
        // Both conditions are needed: the fragment is found by tag as soon as it is added, but
        // `getView()` stays null until its view is created, and tests read views right away.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(c.getName()) != null
                && main.getSupportFragmentManager().findFragmentByTag(c.getName()).getView() != null);
        return c.cast(main.getSupportFragmentManager().findFragmentByTag(c.getName()));
    }

    /**
     * Reaches the settings screen by jobs, then the chooser, then settings; each `shown` call
     * waits for the next screen before clicking on it.
     */
    SettingsFragment settings() throws Exception {
        main = logIn(null);
        click(shown(JobRequestsFragment.class).getView(), R.id.settings);
        click(shown(SettingsChooseFragment.class).getView(), R.id.settings);
        return shown(SettingsFragment.class);
    }

    /**
     * Scrolling first makes the list lay out and bind row i; before that
     * `findViewHolderForAdapterPosition` gives null.
     */
    static View row(RecyclerView list, int i) throws Exception {
        list.scrollToPosition(i);
        waitFor(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * The view found by id must be a TextView, or the cast throws.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    /**
     * The first stub user is the one logged in here, so the settings asserts read and change this
     * record.
     */
    static JsonObject user() {
        return BackendStub.users.get(0);
    }

    @Test
    public void chatOnJobOne() throws Exception {
        main = logIn(null);
        final JobRequestsFragment jobs = shown(JobRequestsFragment.class);
        waitFor(() -> jobs.adapter.getItemCount() > 0);
        // Finds the row of job "1"; if no job has that id the index runs past the list and `get`
        // throws.
        int pos = 0;
        while (!"1".equals(jobs.adapter.mDataset.get(pos).id)) {
            pos++;
        }
        // The backend goes down before the chat opens, so the chat's first load fails and the list
        // starts empty.
        BackendStub.stop();
        row(jobs.listView, pos).findViewById(R.id.count_layout).performClick();
        final ChatFragment chat = shown(ChatFragment.class);
        final ChatFragment.ChatAdapter shownChat = chat.chatAdapter;
        // the first load failed: a pull on the empty list loads the newest page
        finishRequests();
        BackendStub.start();
        pull(chat.getView());
        // With 14 messages, the first pull loads the newest ten, ids 5 through 14; the next pull
        // adds the four older ones in front, giving ids 1 through 14 in order.
        waitFor(() -> shownChat.getItemCount() == 10);
        assertEquals("PLUMBING", text(chat.getView(), R.id.title));
        assertEquals("5", shownChat.mDataset.get(0).id);
        assertEquals("14", shownChat.mDataset.get(9).id);

        pull(chat.getView());
        waitFor(() -> shownChat.getItemCount() == 14);
        for (int i = 0; i < 14; i++) {
            assertEquals("" + (i + 1), shownChat.mDataset.get(i).id);
        }

        type(chat.getView(), R.id.message, "On my way");
        shadowOf(main).setCurrentFocus(chat.message);
        click(chat.getView(), R.id.send);
        // The 15th row appears at once; waiting for its id means the backend has answered the
        // send.
        waitFor(() -> shownChat.getItemCount() == 15 && shownChat.mDataset.get(14).id != null);
        JsonObject sent = BackendStub.messages.get(14);
        assertEquals("On my way", sent.get("content").getAsString());
        assertEquals("1", sent.get("user_id").getAsString());
        assertEquals("On my way", text(row(chat.listView, 14), R.id.text));
        // View type 1 is a message by the logged-in user ("user_id" 1); the reply from user 2
        // below gets type 0.
        assertEquals(1, chat.listView.findViewHolderForAdapterPosition(14).getItemViewType());

        // Built from the sent message and dated a minute later, so it sorts after it as row 16.
        JsonObject reply = sent.deepCopy();
        reply.addProperty("id", "16");
        reply.addProperty("user_id", "2");
        reply.addProperty("content", "Great");
        reply.addProperty("created_at", System.currentTimeMillis() / 1000 + 60);
        BackendStub.messages.add(reply);
        // The "reload" local broadcast makes the open chat fetch again and pick up the added
        // reply.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("reload"));
        waitFor(() -> shownChat.getItemCount() == 16);
        assertEquals("Great", text(row(chat.listView, 15), R.id.text));
        assertEquals(0, chat.listView.findViewHolderForAdapterPosition(15).getItemViewType());
    }

    @Test
    public void settingsShowAndToggleNotifications() throws Exception {
        SettingsFragment settings = settings();
        View v = settings.getView();
        assertEquals("Sam Carter", text(v, R.id.name));
        assertEquals("Version: 1.0", text(v, R.id.version));
        // The "On " text, trailing space included, is what the screen shows.
        assertEquals("On ", text(v, R.id.notes));
        click(v, R.id.notes_layout);
        // Waits for the stub's flag to flip, which means the toggle request was answered, before
        // checking the label.
        waitFor(() -> !user().get("notifications_enabled").getAsBoolean());
        assertEquals("Off", text(v, R.id.notes));

        user().addProperty("name", "Sam Rivers");
        Bundle args = new Bundle();
        args.putString("target", "1");
        // The old settings screen is popped first, so the tag lookup below finds the new one that
        // loads user "1".
        main.getSupportFragmentManager().popBackStackImmediate();
        main.openFragment(SettingsFragment.class, args);
        final View fresh = shown(SettingsFragment.class).getView();
        waitFor(() -> text(fresh, R.id.name).equals("Sam Rivers"));
    }

    @Test
    public void editAccountAndBankDetails() throws Exception {
        SettingsFragment settings = settings();
        click(settings.getView(), R.id.edit_account);
        View v = shown(EditAccountFragment.class).getView();
        // A surname of a single space counts as empty: the save only shows the empty-fields toast
        // and the screen stays open.
        type(v, R.id.surname_field, " ");
        click(v, R.id.create_account);
        assertEquals(main.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        type(v, R.id.surname_field, "Rivers");
        type(v, R.id.phone_field, "+15550111");
        click(v, R.id.create_account);
        // A successful save closes the edit screen, so its tag disappears.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(EditAccountFragment.class.getName()) == null);
        assertEquals("Sam Rivers", user().get("name").getAsString());
        assertEquals("+15550111", user().get("phone").getAsString());
        assertEquals("Sam Rivers", text(settings.getView(), R.id.name));

        click(settings.getView(), R.id.edit_account);
        v = shown(EditAccountFragment.class).getView();
        // Every bank field gets a value so none is empty; "4111" ends up as the postal code in the
        // stub.
        int[] fields = {R.id.card_number, R.id.holder, R.id.cvv_number, R.id.date, R.id.street, R.id.locality, R.id.region, R.id.postal};
        for (int id : fields) {
            type(v, id, "4111");
        }
        click(v, R.id.add_card);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(EditAccountFragment.class.getName()) == null);
        // The stub now holds one bank account; the second save below updates it, so the count
        // stays 1.
        assertEquals(1, BackendStub.bankAccounts.size());
        assertEquals("4111", BackendStub.bankAccounts.get(0).get("postal_code").getAsString());

        click(settings.getView(), R.id.edit_account);
        v = shown(EditAccountFragment.class).getView();
        // Reopening fills the form from the saved account.
        assertEquals("4111", text(v, R.id.card_number));
        type(v, R.id.holder, "Sam Rivers");
        click(v, R.id.add_card);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(EditAccountFragment.class.getName()) == null);
        assertEquals(1, BackendStub.bankAccounts.size());
        assertEquals("Sam Rivers", BackendStub.bankAccounts.get(0).get("name").getAsString());
    }

    /** Settings screens left before their request answers. */
    @Test
    public void settingsLeftBeforeTheAnswer() throws Exception {
        SettingsFragment settings = settings();
        // edit account, and back before the bank details arrive: nothing opens
        settings.getView().findViewById(R.id.edit_account).performClick();
        main.backPressed();
        finishRequests();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(EditAccountFragment.class.getName()));

        // opened with a target, and left before the user arrives
        user().addProperty("name", "Sam Rivers");
        Bundle args = new Bundle();
        args.putString("target", "1");
        main.openFragment(SettingsFragment.class, args);
        // Attaches the settings screen at once so its user request starts before back is pressed.
        main.getSupportFragmentManager().executePendingTransactions();
        main.backPressed();
        finishRequests();
        // The user data still updates even though the screen that asked for it is gone.
        assertEquals("Sam Rivers", User.currentUser.name);

        click(shown(SettingsChooseFragment.class).getView(), R.id.settings);
        settings = shown(SettingsFragment.class);
        click(settings.getView(), R.id.edit_account);
        View v = shown(EditAccountFragment.class).getView();
        // the name saved, and back before the answer: settings show it
        type(v, R.id.surname_field, "Lake");
        v.findViewById(R.id.create_account).performClick();
        main.backPressed();
        finishRequests();
        // The saved name is the first name "Sam" joined with the new surname "Lake".
        assertEquals("Sam Lake", text(settings.getView(), R.id.name));

        // the account deleted, and back before the answer: the app still closes for the login screen
        click(settings.getView(), R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.backPressed();
        // Even after back, the account deletion ends the activity with RESULT_OK.
        waitFor(main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void payoutHistory() throws Exception {
        click(settings().getView(), R.id.history);
        final HistoryFragment history = shown(HistoryFragment.class);
        // The first page holds five payouts: row 0 is on hold, row 1 paid.
        waitFor(() -> history.historyAdapter.getItemCount() == 5);
        View first = row(history.listView, 0);
        assertEquals("ON HOLD", text(first, R.id.status));
        assertEquals("PAYED", text(row(history.listView, 1), R.id.status));
        // Robolectric records which resource a drawable came from, so the card brand is checked by
        // id.
        assertEquals(R.drawable.visa, shadowOf(((ImageView) first.findViewById(R.id.cc_brand)).getDrawable()).getCreatedFromResId());
        click(first, R.id.top_layout);
        assertEquals(View.VISIBLE, first.findViewById(R.id.main_layout).getVisibility());
        // The report button opens the payout's PDF in a viewer, with the stored jwt passed as a
        // query parameter.
        click(first, R.id.report);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String jwt = main.getSharedPreferences(main.getPackageName(), 0).getString("jwt", null);
        assertTrue(view.getDataString().endsWith("/profile/payouts/1.pdf?authorization_token=" + jwt));

        waitFor(() -> history.listView.canScrollVertically(1));
        // Scrolling down to the last row asks for the next page, bringing the list to seven
        // payouts.
        history.listView.scrollBy(0, 2000);
        waitFor(() -> history.historyAdapter.getItemCount() == 7);
        // a refresh that fails leaves no rows standing for the payouts it dropped
        BackendStub.stop();
        pull(history.getView());
        finishRequests();
        BackendStub.start();
        assertEquals(0, history.listView.getChildCount());
        pull(history.getView());
        // After the backend comes back, a pull loads the first page of five again.
        waitFor(() -> history.historyAdapter.getItemCount() == 5);
    }

    @Test
    public void servicesEditedAndSentOnLeaving() throws Exception {
        SettingsFragment settings = settings();
        click(settings.getView(), R.id.service_info);
        final ServiceInfoFragment services = shown(ServiceInfoFragment.class);
        waitFor(() -> services.listView.getAdapter().getItemCount() == 3);
        View plumbing = row(services.listView, 0);
        assertEquals("Plumbing", text(plumbing, R.id.title));
        assertEquals("House cleaning", text(row(services.listView, 2), R.id.title));
        click(plumbing, R.id.top_layout);
        // Plumbing is raised to $25 and house cleaning lowered to $5; enabling cleaning asks for
        // confirmation, which `yes()` accepts.
        click(plumbing, R.id.increment);
        assertEquals("$25", text(plumbing, R.id.price));
        View cleaning = row(services.listView, 2);
        click(cleaning, R.id.decrement);
        assertEquals("$5", text(cleaning, R.id.price));
        click(cleaning, R.id.check);
        yes();
        // left with the backend down: the edits go on the next leaving
        BackendStub.stop();
        click(services.getView(), R.id.back);
        finishRequests();
        BackendStub.start();
        click(settings.getView(), R.id.service_info);
        click(shown(ServiceInfoFragment.class).getView(), R.id.back);
        waitFor(() -> BackendStub.services.get(2).get("enabled").getAsBoolean());
        assertEquals(5, BackendStub.services.get(2).get("hourly_rate").getAsInt());
        waitFor(() -> BackendStub.services.get(0).get("hourly_rate").getAsInt() == 25);
        // Service 1 was not touched, so its rate stays 35.
        assertEquals(35, BackendStub.services.get(1).get("hourly_rate").getAsInt());
    }
}
