/*
 * Lazy source of a Calendar's YEAR field, which is the calendar year and not the week-based year.
 */
package app.device;

import java.util.Calendar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class YearGetter extends Lambda<Integer> implements Function0<Integer> {
    final Calendar calendar;

    @Override
    public final Integer invoke() {
        return calendar.get(Calendar.YEAR);
    }

    YearGetter(Calendar calendar) {
        super(0);
        this.calendar = calendar;
    }
}
