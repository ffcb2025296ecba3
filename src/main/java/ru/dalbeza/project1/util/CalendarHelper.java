/*
 * Returns a copy of the calendar with Monday as the first day of the week, leaving the argument
 * unchanged.
 */
package ru.dalbeza.project1.util;

import java.util.Calendar;

public class CalendarHelper {

    public static Calendar prepare(Calendar date) {
        Calendar calendar = (Calendar) date.clone();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }

}
