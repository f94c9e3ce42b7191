/*
 * Lazy source of a Calendar's week of year, numbered under the calendar's first-week rules, which
 * Clock sets to full weeks only.
 */
package app.device;

import java.util.Calendar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class WeekOfYearGetter extends Lambda<Integer> implements Function0<Integer> {
    final Calendar calendar;

    @Override
    public final Integer invoke() {
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    WeekOfYearGetter(Calendar calendar) {
        super(0);
        this.calendar = calendar;
    }
}
