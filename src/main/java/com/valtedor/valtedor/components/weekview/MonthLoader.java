package com.valtedor.valtedor.components.weekview;

import java.util.Calendar;
import java.util.List;

/**
 * Loads events one month at a time. A period index is year * 12 + zero-based month.
 */
public class MonthLoader implements WeekViewLoader {

    public interface MonthChangeListener {
        /**
         * Returns the events of one month; newMonth is 1-based (January = 1).
         */
        List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    private MonthChangeListener mOnMonthChangeListener;

    public MonthLoader(MonthChangeListener listener) {
        mOnMonthChangeListener = listener;
    }

    @Override
    public double toWeekViewPeriodIndex(Calendar instance) {
        // Calendar.MONTH is zero-based, so March 2000 gives 2000 * 12 + 2 = 24002.
        return instance.get(Calendar.YEAR) * 12 + instance.get(Calendar.MONTH);
    }

    @Override
    public List<? extends WeekViewEvent> onLoad(int periodIndex) {
        // Integer division undoes it: 24002 / 12 = 2000 and 24002 % 12 + 1 = 3.
        return mOnMonthChangeListener.onMonthChange(periodIndex / 12, periodIndex % 12 + 1);
    }
}
