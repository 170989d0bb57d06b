/*
 * Supplies events for a numbered period and maps a calendar instant to a fractional period index.
 */
package com.valtedor.valtedor.components.weekview;

import java.util.Calendar;
import java.util.List;

public interface WeekViewLoader {

    List<? extends WeekViewEvent> onLoad(int periodIndex);

    double toWeekViewPeriodIndex(Calendar instance);

}
