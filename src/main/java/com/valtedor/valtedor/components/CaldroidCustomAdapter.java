/*
 * Renders each calendar date cell with its day number, a ring and a "Busy N%" label for the hours
 * of events on that day. Each cell scans every event in the shared EventManager list, so the cells
 * show whatever months have been downloaded into it.
 */
package com.valtedor.valtedor.components;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtedor.valtedor.R;
import com.valtedor.valtedor.networking.models.Event;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class CaldroidCustomAdapter extends CaldroidGridAdapter {

    public CaldroidCustomAdapter(Context context, int month, int year,
                           Map<String, Object> caldroidData,
                           Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // if convertView is null then initialize convertView by inflating
        // the date cell layout
        if (convertView == null) {

            // Recycled cells keep their old views, so every field below is set again for each
            // position, not only on first inflation.
            convertView = inflater.inflate(R.layout.calendar_date_item, null);
        }

        DateTime dateTime = datetimeList.get(position);

        TextView dayTextView = (TextView) convertView.findViewById(R.id.day);

        dayTextView.setText(dateTime.getDay()+"");

        // date4j months start with 1 but Calendar months are 0-indexed, so add 1
        // to compare them
        Calendar calendar = Calendar.getInstance();

        float busyTimeForDay = 0;
        CircleDisplay circleDisplay = (CircleDisplay)convertView.findViewById(R.id.circleDisplay);

        for(Event e: EventManager.getInstance().events){

            // starts_at and travel_time are in seconds. Each event is placed on the day its travel
            // begins, in the device's time zone, and its whole length counts toward that day even
            // if it runs past midnight.
            calendar.setTimeInMillis(e.starts_at * 1000L - e.travel_time * 1000L);

            if(calendar.get(Calendar.DAY_OF_MONTH) == dateTime.getDay() && (calendar.get(Calendar.MONTH) + 1) == dateTime.getMonth()){
                // Example: a two-hour event with 30 minutes of travel spans 9000 seconds; 9000 /
                // 60 gives 150 minutes, and 150 / 60.0 gives 2.5 hours.
                busyTimeForDay += (e.ends_at - e.starts_at + e.travel_time) / 60 / 60.0;
            }

        }

        // busy hours are shown relative to a 15 hour day
        circleDisplay.setDrawText(false);
        circleDisplay.setDrawInnerCircle(false);
        circleDisplay.setColor(context.getResources().getColor(R.color.colorPrimary));
        circleDisplay.showValue(busyTimeForDay, 15f, false);
        circleDisplay.setTouchEnabled(false);

        TextView percent = (TextView)convertView.findViewById(R.id.percent);
        // The cast truncates: 2.5 busy hours gives 2.5 / 15 * 100 = 16.66, shown as "Busy 16%".
        // More than 15 hours gives a value above 100%.
        int p = (int)(busyTimeForDay/15*100);
        percent.setText("Busy " + p + "%");

        View v = convertView.findViewById(R.id.today);

        DateTime today = DateTime.today(TimeZone.getDefault());

        if(dateTime.getDay() == today.getDay() && dateTime.getMonth() == today.getMonth()){
            v.setBackgroundColor(Color.parseColor("#f1f1f1"));
        }else{
            v.setBackgroundColor(Color.parseColor("#f1f1f1"));
        }

        return convertView;
    }

}
