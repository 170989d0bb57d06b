/*
 * Shows a month grid whose cells are drawn by CaldroidCustomAdapter and keeps it in step with
 * EventManager. Each month change downloads that month's events and then redraws the grid. A
 * tapped day first downloads its month and then opens CalendarDayFragment for that day. A local
 * "updateEventCount" broadcast redraws the grid, and it reaches the fragment only between onAttach
 * and onDetach, where the receiver is added and removed.
 */
package com.valtedor.valtedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;
import com.valtedor.valtedor.components.CaldroidCustomAdapter;
import com.valtedor.valtedor.components.EventManager;
import com.valtedor.valtedor.components.FragmentInteractionListener;

import java.util.Calendar;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The month calendar: each day shows how busy it is; a tapped day opens that day's calendar.
 */
public class CalendarMonthFragment extends CaldroidFragment {

    /**
     * "updateEventCount" is sent when the day calendar creates or deletes an event.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    };

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // Every month page gets a CaldroidCustomAdapter built from the current caldroid data and
        // extraData, in place of Caldroid's stock adapter.
        return new CaldroidCustomAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caldroid months are 1-based, as EventManager's are.
        setCaldroidListener(new CaldroidListener() {
            @Override
            public void onChangeMonth(int month, int year) {
                // Both outcomes call refreshView, so a failed download still redraws the grid with
                // whatever EventManager already holds.
                EventManager.getInstance().downloadForDate(month, year, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        refreshView();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        refreshView();
                    }
                });
            }

            @Override
            public void onSelectDate(Date date, View view) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.MONTH counts from 0 and EventManager from 1: a tap on a day in March
                // gives MONTH 2 and downloads month 3. The day opens whether or not the download
                // succeeds.
                EventManager.getInstance().downloadForDate(calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.YEAR), new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        openDay(calendar);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        openDay(calendar);
                    }
                });
            }
        });
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Shown over the screen that opened it, so it fills the screen and hides what is under it.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.WHITE);
        // A clickable root consumes the taps on its empty areas, so they do not reach views of the
        // screen underneath.
        view.setClickable(true);
        return view;
    }

    /**
     * Passes the tapped day as epoch milliseconds under "date". If the activity is not a
     * FragmentInteractionListener, or getActivity() is null because the fragment has been
     * detached, nothing opens.
     */
    private void openDay(Calendar calendar) {
        if (getActivity() instanceof FragmentInteractionListener) {
            Bundle bundle = new Bundle();
            bundle.putLong("date", calendar.getTimeInMillis());
            ((FragmentInteractionListener) getActivity()).openFragment(CalendarDayFragment.class, bundle);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("updateEventCount"));
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onDetach();
    }
}
