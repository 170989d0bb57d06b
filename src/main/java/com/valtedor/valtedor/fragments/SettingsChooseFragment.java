/*
 * Shows three buttons that hand navigation to the hosting activity: back calls backPressed,
 * calendar opens CalendarMonthFragment and settings opens SettingsFragment. The host is kept as a
 * FragmentInteractionListener from onAttach until onDetach clears it. Each click handler checks it
 * for null, so a tap that arrives after detach does nothing.
 */
package com.valtedor.valtedor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtedor.valtedor.R;
import com.valtedor.valtedor.components.FragmentInteractionListener;

/**
 * Opened by the job list's settings button: leads to the month calendar or to the settings.
 */
public class SettingsChooseFragment extends Fragment {

    private FragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_settings_choose, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.backPressed();
                }
            }
        });
        view.findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.openFragment(CalendarMonthFragment.class);
                }
            }
        });
        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.openFragment(SettingsFragment.class);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            // A host that is not a FragmentInteractionListener fails here, as soon as the fragment
            // is attached, rather than on the first tap.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
