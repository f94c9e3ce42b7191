/*
 * Lazy source of a Calendar's day of year, which is 1-based: January 1 is 1, and December 31 is
 * 365 or 366.
 */
package app.device;

import java.util.Calendar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DayOfYearGetter extends Lambda<Integer> implements Function0<Integer> {
    final Calendar calendar;

    @Override
    public final Integer invoke() {
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    DayOfYearGetter(Calendar calendar) {
        super(0);
        this.calendar = calendar;
    }
}
