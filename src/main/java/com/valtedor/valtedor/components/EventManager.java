/*
 * Caches calendar events by month in a shared singleton. downloadForDate fetches a month's events
 * once, tags each with that month and appends them to events, which the calendar cells read.
 * clear(month) drops one month so that the next downloadForDate call fetches it again, and clear()
 * drops everything.
 */
package com.valtedor.valtedor.components;

import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.Event;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventManager {

    private static EventManager instance = null;

    /**
     * CaldroidCustomAdapter reads this list directly for every cell.
     */
    public List<Event> events;

    public List<Integer> downloadedMonths;

    public static EventManager getInstance(){
        if(instance == null){
            instance = new EventManager();
        }
        return instance;
    }

    public EventManager(){
        events = new ArrayList<>();
        downloadedMonths = new ArrayList<>();
    }

    public void clear(){
        downloadedMonths.clear();
        events.clear();
    }

    public void clear(Integer month){
        if(getInstance().downloadedMonths.contains(month)) {
            // Passing an Integer selects List.remove(Object), which removes the month value
            // itself; an int would be taken as an index.
            getInstance().downloadedMonths.remove(month);
        }
        // Walking backwards keeps the indices of unvisited items valid after a removal.
        for(int i=events.size()-1;i>=0;i--){
            if(events.get(i).month == month){
                events.remove(events.get(i));
            }
        }
    }


    public void downloadForDate(final int month, int year, final Callback callback){

        if(getInstance().downloadedMonths.contains(month)){

            // A month that is already cached reports failure with a null error, so callers must
            // read a null error as "nothing new" rather than as a network fault.
            callback.failure(null);

        }else {

            NetworkManager.getInstance().getEvents(year + "", month + "", new Callback<List<Event>>() {

                @Override
                public void success(List<Event> data, Response response) {
                    for(Event e : data){
                        e.month = month;
                    }
                    EventManager.getInstance().events.addAll(data);
                    EventManager.getInstance().downloadedMonths.add(month);
                    // Success carries no data; callers read the new events from events.
                    callback.success(null,null);
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(error);
                }

            });

        }

    }

}
