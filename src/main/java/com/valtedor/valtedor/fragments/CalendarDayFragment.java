/*
 * Shows one calendar day in a WeekView, with a horizontal strip of 120 days above it and a hidden
 * editor panel for creating, editing and deleting the events held in EventManager's shared list.
 * onViewCreated wires everything together. Picking a day in the strip moves the WeekView, whose
 * month loader turns each stored Event into a WeekViewEvent whose id is that event's index in the
 * shared list. Tapping a block or an empty future slot calls showTaskLayout, which fills the
 * editor and resets the pending start, end and travel fields. The time pickers report back through
 * onTimeSet, and save and delete send changes through NetworkManager, then update the shared list,
 * send a local broadcast and redraw the day.
 */
package com.valtedor.valtedor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtedor.valtedor.R;
import com.valtedor.valtedor.components.EventManager;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.components.weekview.DateTimeInterpreter;
import com.valtedor.valtedor.components.weekview.MonthLoader;
import com.valtedor.valtedor.components.weekview.WeekView;
import com.valtedor.valtedor.components.weekview.WeekViewEvent;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.Event;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows a single day of the calendar with a horizontal day picker and lets the
 * user create, edit and delete events. Activities that contain this fragment
 * must implement {@link FragmentInteractionListener}.
 */
public class CalendarDayFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Adapter for the day strip. It is an inner class so that a click can also move the fragment's
     * currentCalendar and WeekView. selected marks the highlighted day and is matched against list
     * entries by exact millisecond value.
     */
    public class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.ViewHolder> {
        public Calendar selected=null;
        /**
         * Days built in onViewCreated. Each one keeps the time of day of the "date" argument,
         * which is what lets the millisecond comparison against selected match.
         */
        List<Calendar> mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView dayTv;
            public TextView weekdayTv;
            public TextView monthTv;

            public ViewHolder(LinearLayout v) {
                super(v);
                dayTv=(TextView)v.findViewById(R.id.day);
                monthTv=(TextView)v.findViewById(R.id.month);
                weekdayTv=(TextView)v.findViewById(R.id.weekday);
            }
        }


        public DaysAdapter(List<Calendar> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public DaysAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
            // create a new view
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.day_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.dayTv.setText(String.format("%02d",mDataset.get(position).get(Calendar.DAY_OF_MONTH)));
            // The weekday array is indexed by DAY_OF_WEEK, which runs from 1 for Sunday to 7, so
            // the field value indexes it directly. The short month array is indexed by the 0-based
            // MONTH, so MONTH 2 gives March's short name.
            holder.weekdayTv.setText(new DateFormatSymbols().getWeekdays()[mDataset.get(position).get(Calendar.DAY_OF_WEEK)]);
            holder.monthTv.setText(new DateFormatSymbols().getShortMonths()[mDataset.get(position).get(Calendar.MONTH)]+" "+mDataset.get(position).get(Calendar.YEAR));

            // Only the day equal to selected is highlighted; every other row is reset here,
            // because RecyclerView reuses holders that may still carry the highlight.
            if (selected!=null && selected.getTimeInMillis()==mDataset.get(position).getTimeInMillis()) {
                holder.itemView.setBackgroundResource(R.color.colorPrimary);
                holder.dayTv.setTextColor(getResources().getColor(android.R.color.white));
            }
            else {
                holder.itemView.setBackgroundColor(Color.parseColor("#f8f8f8"));
                holder.dayTv.setTextColor(getResources().getColor(R.color.weekday));
            }
            // The position is captured when the row is bound. notifyDataSetChanged rebinds every
            // row, so the listeners are refreshed after each selection.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the day that is already selected does nothing. Otherwise the same
                    // Calendar object becomes currentCalendar, which then drives this goToDate,
                    // the loader's month check and the redraws after save or delete.
                    if (selected.getTimeInMillis() !=mDataset.get(position).getTimeInMillis()){
                        selected=mDataset.get(position);
                        currentCalendar=selected;
                        mWeekView.goToDate(currentCalendar);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
           return 0;
        }
        @Override
        public int getItemCount() {
            // A null dataset yields an empty strip instead of a NullPointerException.
            return mDataset==null?0:mDataset.size();
        }
    }

    RecyclerView horizontalListView;
    /**
     * Day currently shown. The month loader reads it to decide which month's events to return.
     */
    Calendar currentCalendar;
    private FragmentInteractionListener mListener;
    ScrollView taskLayout;
    EditText titleTv;
    TextView startTv,endTv,travelTv;
    /**
     * Pending start and end chosen in the editor. Null means not chosen; when editing, a null
     * keeps the event's stored value.
     */
    Calendar tempStart,tempEnd;
    WeekView mWeekView;
    /**
     * Event being edited, or null when the editor is creating a new one.
     */
    Event currentEvent;
    /**
     * Pending travel time in seconds. When editing, -1 means unchanged; for a new event it
     * defaults to 900.
     */
    long tempTravel;
    /**
     * Tells onTimeSet whether a picked time belongs to the start or to the end, since both pickers
     * report to this fragment.
     */
    boolean settingStart;

    public CalendarDayFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calendar_day, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards only while attached, because onDetach clears the listener.
                if (mListener!=null)
                    mListener.backPressed();
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the editor without saving; pending values stay until the next
                // showTaskLayout resets them.
                taskLayout.setVisibility(View.GONE);
            }
        });

        taskLayout=(ScrollView)view.findViewById(R.id.task_layout);
        taskLayout.setVisibility(View.GONE);

        // With no event being edited, delete only closes the editor.
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentEvent!=null){
                    NetworkManager.getInstance().deleteEvent(currentEvent, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            taskLayout.setVisibility(View.GONE);
                            // The event is removed from the shared list before the redraw. Block
                            // ids are list indexes, so every later event gets a new id when
                            // goToDate reloads the events.
                            EventManager.getInstance().events.remove(currentEvent);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateEventCount"));
                            mWeekView.goToDate(currentCalendar);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
                else
                    taskLayout.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only title blocks both the update and the create paths.
                if (titleTv.getText().toString().trim().length()==0){
                    Toast.makeText(getActivity(),"Please fill in title",Toast.LENGTH_SHORT).show();
                }
                else if (currentEvent!=null){
                    //update; a failed request puts the event back as the server has it
                    final Event edited=currentEvent;
                    // Snapshot of the old values. The fields are changed in place before the
                    // request, and this snapshot lets the failure callback put them back.
                    final long[] was={edited.starts_at,edited.ends_at,edited.travel_time};
                    final String wasTitle=edited.title;
                    // Only the values picked since showTaskLayout replace stored ones; tempTravel
                    // stays -1 unless the travel dialog was used.
                    if (tempStart!=null)
                        currentEvent.starts_at=tempStart.getTimeInMillis()/1000;
                    if (tempEnd!=null)
                        currentEvent.ends_at=tempEnd.getTimeInMillis()/1000;
                    if (tempTravel>=0)
                        currentEvent.travel_time=tempTravel;
                    currentEvent.title=titleTv.getText().toString().trim();
                    // The shared list already holds the edited object, so the redraw on success
                    // shows the new values without re-adding it.
                    NetworkManager.getInstance().updateEvent(currentEvent, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            taskLayout.setVisibility(View.GONE);
                            mWeekView.goToDate(currentCalendar);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("reload"));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Restores the snapshot on the captured object, even if currentEvent
                            // has moved on to another event by then.
                            edited.starts_at=was[0];
                            edited.ends_at=was[1];
                            edited.travel_time=was[2];
                            edited.title=wasTitle;
                        }
                    });
                }
                else if (tempStart==null || tempEnd==null)
                    Toast.makeText(getActivity(),"Please select times",Toast.LENGTH_SHORT).show();
                else{
                    final Event event=new Event();
                    event.starts_at=tempStart.getTimeInMillis()/1000;
                    event.ends_at=tempEnd.getTimeInMillis()/1000;
                    // 1-based, as downloadForDate stamps it, so that EventManager.clear(month) drops it
                    event.month=tempStart.get(Calendar.MONTH)+1;
                    event.travel_time=tempTravel;
                    event.title=titleTv.getText().toString().trim();
                    NetworkManager.getInstance().createEvent(event, new Callback<Event>() {
                        @Override
                        public void success(Event o, Response response) {
                            // Only the server-assigned id is taken from the response; the locally
                            // built event is the object stored in the shared list.
                            event.id=o.id;
                            EventManager.getInstance().events.add(event);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateEventCount"));
                            taskLayout.setVisibility(View.GONE);
                            mWeekView.goToDate(currentCalendar);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
                }
            }
        });

        titleTv=(EditText)view.findViewById(R.id.title_field);
        titleTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Scrolls the editor so the title field is in view. Returning false lets the
                // EditText still handle the touch itself, for focus and the keyboard.
                taskLayout.smoothScrollTo(0,titleTv.getTop());
                return false;
            }
        });
        startTv=(TextView)view.findViewById(R.id.start_tv);
        startTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current clock time, not at the event's time.
                settingStart=true;
                Calendar c=Calendar.getInstance();
                int hour=c.get(Calendar.HOUR_OF_DAY);
                int minute=c.get(Calendar.MINUTE);
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        CalendarDayFragment.this,
                        hour, minute,
                        DateFormat.is24HourFormat(getActivity()));
                // Sets the picker's steps to 1 hour, 30 minutes and 1 second.
                tpd.setTimeInterval(1,30,1);
                tpd.show(getActivity().getFragmentManager(), "timepickerdialog");
            }
        });
        endTv=(TextView)view.findViewById(R.id.end_tv);
        endTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingStart=false;
                Calendar c=Calendar.getInstance();
                int hour=c.get(Calendar.HOUR_OF_DAY);
                int minute=c.get(Calendar.MINUTE);
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        CalendarDayFragment.this,
                        hour, minute,
                        DateFormat.is24HourFormat(getActivity()));
                tpd.setTimeInterval(1,30,1);
                // Uses its own tag, separate from the start picker's.
                tpd.show(getActivity().getFragmentManager(), "timepickerdialog2");
            }
        });

        travelTv=(TextView)view.findViewById(R.id.travel_tv);
        travelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog for picking the travel time in 15-minute steps.
                final Dialog d = new Dialog(getActivity());
                d.setContentView(R.layout.number_dialog);

                Button cancelButton = (Button) d.findViewById(R.id.button1);
                Button okButton = (Button) d.findViewById(R.id.button2);
                final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                // Picker values 1 to 16 are shown through the formatter as 15 to 240 minutes.
                np.setMinValue(1);
                np.setMaxValue(16);
                NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        return ""+value * 15;
                    }
                };
                np.setFormatter(formatter);
                // Stops the wheel at the ends instead of wrapping from 240 back to 15.
                np.setWrapSelectorWheel(false);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        travelTv.setText(String.valueOf(np.getValue() * 15)+"min");
                        // Stored in seconds; for example, value 3 shows "45min" and stores 2700.
                        tempTravel=np.getValue()*15*60;
                        d.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                d.show();
            }
        });

        horizontalListView=(RecyclerView)view.findViewById(R.id.HorizontalListView);

        mWeekView=(WeekView)view.findViewById(R.id.weekView);
        // These public WeekView fields are set before the first goToDate below.
        mWeekView.startHour=5;
        mWeekView.hoursCount=16;
        mWeekView.setNumberOfVisibleDays(1);
        mWeekView.setOnEventClickListener(new WeekView.EventClickListener() {
            @Override
            public void onEventClick(WeekViewEvent event, RectF eventRect) {
                // The block's start time includes the travel time, and showTaskLayout uses it for
                // its past-time check.
                showTaskLayout(event,event.getStartTime());
            }
        });

        mWeekView.setMonthChangeListener(new MonthLoader.MonthChangeListener() {
            @Override
            public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
                List<WeekViewEvent> events=new ArrayList<>();
                // newMonth is compared with MONTH+1, so it is 1-based. Every other month gets an
                // empty list, while the current month gets every event in the shared list, and the
                // WeekView places them by time.
                if (newMonth==currentCalendar.get(Calendar.MONTH)+1)
                {
                    for (Event event:EventManager.getInstance().events) {
                        Calendar calendar=Calendar.getInstance();
                        // Event times are stored in seconds and converted here to milliseconds.
                        calendar.setTimeInMillis(event.starts_at*1000);
                        int minute=calendar.get(Calendar.MINUTE);
                        String amPm="AM";
                        int hour=calendar.get(Calendar.HOUR_OF_DAY);
                        // Converts to 12-hour form: 15 becomes 3 PM, 12 stays 12 PM, and 0 stays 0
                        // AM.
                        if (hour>=12)
                        {hour=hour-(hour == 12 ? 0 : 12); amPm="PM";}
                        String startTime=String.format("%d:%02d", hour, minute)+amPm;
                        // the shown block starts when the travel begins
                        calendar.setTimeInMillis(event.starts_at*1000-event.travel_time*1000);
                        Calendar endCalendar=Calendar.getInstance();
                        endCalendar.setTimeInMillis(event.ends_at*1000);
                        int endMinute=endCalendar.get(Calendar.MINUTE);
                        amPm="AM";
                        int endHour=endCalendar.get(Calendar.HOUR_OF_DAY);
                        if (endHour>=12)
                        {endHour=endHour-(endHour == 12 ? 0 : 12); amPm="PM";}
                        String desc="\n\n"+startTime+" - "+String.format("%d:%02d", endHour, endMinute)+amPm+"\nTravel time: "+(event.travel_time/60)+"min";
                        // one-hour events drop the leading blank lines; both hours are 12-hour
                        // values here, so 12 PM to 1 PM counts as one hour too
                        if ((endHour-hour+12)%12==1)
                            desc=desc.trim();
                        // The id is the event's list index, found through equals. showTaskLayout
                        // reads the list back at that index, so the list order must not change
                        // between drawing and a click.
                        WeekViewEvent wvevent=new WeekViewEvent(EventManager.getInstance().events.indexOf(event),event.title,desc,calendar,endCalendar);
                        wvevent.setColor(Color.parseColor("#eeeeee"));
                        events.add(wvevent);
                    }
                }
                return events;
            }
        });

        mWeekView.setEmptyViewClickListener(new WeekView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClicked(Calendar time) {
                showTaskLayout(null,time);
            }
        });

        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // An empty date label, because only one day is shown and the strip already names
                // it.
                return "";
            }

            @Override
            public String interpretTime(int hour) {
                // Hour labels: 0 becomes "00:00 AM", 12 becomes "12:00 PM" and 13 becomes "01:00
                // PM".
                return hour>=12?String.format("%02d", (hour-(hour == 12 ? 0 : 12)))+":00 PM":String.format("%02d",hour)+":00 AM";
            }
        });

        Calendar calendar=Calendar.getInstance();
        // The fragment's arguments must hold "date" as epoch milliseconds.
        calendar.setTimeInMillis(getArguments().getLong("date"));
        currentCalendar=calendar;
        mWeekView.goToDate(currentCalendar);

        Calendar startDay=Calendar.getInstance();
        startDay.setTimeInMillis(getArguments().getLong("date"));
        // Calendar is lenient, so day 0 means the last day of the previous month and -60 lands 61
        // days before the 1st, keeping the time of day. For a date in March, the strip starts 61
        // days before March 1.
        startDay.set(Calendar.DAY_OF_MONTH,-60);
        List<Calendar> days=new ArrayList<>();
        days.add(startDay);
        // Each entry is a separate copy advanced by i days, giving 120 consecutive days in total.
        for (int i=1;i<120;i++){
            Calendar day=Calendar.getInstance();
            day.setTimeInMillis(startDay.getTimeInMillis());
            day.add(Calendar.DAY_OF_MONTH,i);
            days.add(day);
        }

        horizontalListView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false));
        horizontalListView.setAdapter(new DaysAdapter(days));
        ((DaysAdapter)horizontalListView.getAdapter()).selected=calendar;
        ((DaysAdapter)horizontalListView.getAdapter()).notifyDataSetChanged();
        // indexOf matches the argument date through Calendar.equals, so the strip opens scrolled
        // to that day.
        horizontalListView.scrollToPosition(((DaysAdapter)horizontalListView.getAdapter()).mDataset.indexOf(calendar));
    }

    /**
     * Opens the editor for an existing block (event not null) or for a new one-hour slot at the
     * tapped time.
     */
    public void showTaskLayout(WeekViewEvent event, Calendar time){
        Calendar cal=Calendar.getInstance();
        // Times earlier than now are ignored, and the editor keeps its previous state.
        if (time.getTimeInMillis()>=cal.getTimeInMillis()) {
            taskLayout.setVisibility(View.VISIBLE);
            tempEnd = null;
            tempStart = null;
            // -1 marks the travel time as unchanged for an edit.
            tempTravel=-1;
            if (event!=null) {
                // The block id is the event's index in the shared list, as set by the month
                // loader.
                currentEvent=EventManager.getInstance().events.get((int)event.getId());
                titleTv.setText(event.getName());
                // The block starts with the travel; the editor shows the event's own start.
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(currentEvent.starts_at*1000);
                int hour = start.get(Calendar.HOUR_OF_DAY);
                int minute = start.get(Calendar.MINUTE);
                String amPm = "AM";
                if (hour >= 12) {
                    hour = hour - (hour == 12 ? 0 : 12);
                    amPm = "PM";
                }
                startTv.setText(String.format("%d:%02d", hour, minute) + amPm);
                // The block's end time is taken from ends_at without adjustment, so it can be
                // shown directly.
                hour = event.getEndTime().get(Calendar.HOUR_OF_DAY);
                minute = event.getEndTime().get(Calendar.MINUTE);
                amPm = "AM";
                if (hour >= 12) {
                    hour = hour - (hour == 12 ? 0 : 12);
                    amPm = "PM";
                }
                endTv.setText(String.format("%d:%02d", hour, minute) + amPm);
                // Travel time is stored in seconds and shown in minutes; 2700 shows as "45min".
                long secs=EventManager.getInstance().events.get((int)event.getId()).travel_time;
                travelTv.setText((secs/60)+"min");
            }
            else {
                currentEvent=null;
                titleTv.setText("");
                // tempStart is the tapped Calendar itself, cut back to the full hour. A tap at
                // 14:40 gives a slot from 14:00 to 15:00.
                tempStart=time;
                int hour=time.get(Calendar.HOUR_OF_DAY);
                // From 23:00 the end becomes 24. Setting HOUR_OF_DAY to 24 on a lenient Calendar
                // rolls tempEnd over to 00:00 on the next day.
                int end=hour+1;
                if (end>24)
                    end=24;
                tempStart.set(Calendar.HOUR_OF_DAY,hour);
                tempStart.set(Calendar.MINUTE,0);
                tempEnd=Calendar.getInstance();
                // tempEnd takes its date from the tapped time, as tempStart does.
                tempEnd.setTimeInMillis(tempStart.getTimeInMillis());
                tempEnd.set(Calendar.HOUR_OF_DAY,end);
                tempEnd.set(Calendar.MINUTE,0);
                String amPm = "AM";
                if (hour >= 12) {
                    hour = hour - (hour == 12 ? 0 : 12);
                    amPm = "PM";
                }
                startTv.setText(String.format("%d:00", hour) + amPm);
                amPm = "AM";
                if (end >= 12) {
                    end = end - (end == 12 ? 0 : 12);
                    amPm = "PM";
                }
                endTv.setText(String.format("%d:00", end) + amPm);
                travelTv.setText("Select");
                // A new event gets a default travel time of 900 seconds even while the label still
                // reads "Select".
                tempTravel = 15*60;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the back button stops calling the host after detaching.
        mListener = null;
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute,int second) {
        // The date comes from the strip's selected day and the hour and minute from the picker.
        // Picking 13:30 gives that day at 13:30 with the label "1:30PM".
        if (settingStart) {
            tempStart=Calendar.getInstance();
            tempStart.setTimeInMillis(((DaysAdapter)horizontalListView.getAdapter()).selected.getTimeInMillis());
            tempStart.set(Calendar.HOUR_OF_DAY,hourOfDay);
            tempStart.set(Calendar.MINUTE,minute);
            String amPm = "AM";
            if (hourOfDay >= 12) {
                hourOfDay = hourOfDay - (hourOfDay == 12 ? 0 : 12);
                amPm = "PM";
            }
            startTv.setText(String.format("%d:%02d", hourOfDay, minute) + amPm);
        }
        else
        {
            tempEnd=Calendar.getInstance();
            tempEnd.setTimeInMillis(((DaysAdapter)horizontalListView.getAdapter()).selected.getTimeInMillis());
            tempEnd.set(Calendar.HOUR_OF_DAY,hourOfDay);
            tempEnd.set(Calendar.MINUTE,minute);
            String amPm = "AM";
            if (hourOfDay >= 12) {
                hourOfDay = hourOfDay - (hourOfDay == 12 ? 0 : 12);
                amPm = "PM";
            }
            endTv.setText(String.format("%d:%02d", hourOfDay, minute) + amPm);
        }
    }
}
