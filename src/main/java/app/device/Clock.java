/*
 * Gives the current time and converts epoch milliseconds to a CalendarDate.
 */
package app.device;

import java.util.Calendar;
import java.util.Date;

public final class Clock {
    public static final Clock INSTANCE = new Clock();

    public CalendarDate fromMillis(long millis) {
        Date moment = new Date(millis);
        Calendar calendar = Calendar.getInstance();
        // Week 1 is the first full week, so early-January days get the prior year's last week
        // number.
        calendar.setMinimalDaysInFirstWeek(7);
        calendar.setTime(moment);
        return new CalendarDateImpl(calendar);
    }

    public long now() {
        return System.currentTimeMillis();
    }

    private Clock() {
    }
}
