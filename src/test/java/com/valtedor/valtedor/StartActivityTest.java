package com.valtedor.valtedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valtedor.valtedor.fragments.JobRequestsFragment;
import com.valtedor.valtedor.networking.models.User;

import org.junit.Test;

public class StartActivityTest extends Harness {

    @Test
    public void logInReachesTheJobList() throws Exception {
        MainActivity main = logIn(null);
        assertEquals("Sam Carter", User.currentUser.name);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(JobRequestsFragment.class.getName()) != null);
        JobRequestsFragment list = (JobRequestsFragment) main.getSupportFragmentManager().findFragmentByTag(JobRequestsFragment.class.getName());
        waitFor(() -> list.getView().findViewById(R.id.list_view) != null
                && ((android.support.v7.widget.RecyclerView) list.getView().findViewById(R.id.list_view)).getAdapter().getItemCount() > 0);
        assertNotNull(list.getView());
    }
}
