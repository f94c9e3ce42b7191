/*
 * Lazy source of a Calendar's month, shifted from Calendar's 0-based MONTH so that January is 1
 * and December is 12.
 */
package app.device;

import java.util.Calendar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MonthGetter extends Lambda<Integer> implements Function0<Integer> {
    final Calendar calendar;

    @Override
    public final Integer invoke() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    MonthGetter(Calendar calendar) {
        super(0);
        this.calendar = calendar;
    }
}
