/*
 * Callback contract through which fragments ask their host to open another fragment, optionally
 * with arguments, or to go back.
 */
package com.valtedor.valtedor.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface FragmentInteractionListener {

    void openFragment(Class<? extends Fragment> fragment);

    void openFragment(Class<? extends Fragment> fragment, Bundle args);

    void backPressed();
}
