package com.valtedor.valtedor.components.weekview;

import java.util.Calendar;

/**
 * One block drawn by {@link WeekView}: a name, a location text (may hold several lines),
 * a start and an end time and a fill colour.
 */
public class WeekViewEvent {

    private long mId;
    private String mName;
    private String mLocation;
    private Calendar mStartTime;
    private Calendar mEndTime;
    /**
     * Not set by the constructor, so the colour stays 0 until setColor is called.
     */
    private int mColor;

    /**
     * The Calendar objects given are kept as they are, so later changes to them move this event,
     * and the getters hand out those same objects.
     */
    public WeekViewEvent(long id, String name, String location, Calendar startTime, Calendar endTime) {
        mId = id;
        mName = name;
        mLocation = location;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }
}
