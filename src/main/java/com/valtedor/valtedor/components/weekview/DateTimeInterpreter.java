/*
 * Turns a calendar date and an hour of day into display strings.
 */
package com.valtedor.valtedor.components.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {

    String interpretDate(Calendar date);

    String interpretTime(int hour);

}
