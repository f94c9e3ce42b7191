/*
 * Exposes a Calendar's date fields through CalendarDate. The four getter lambdas share one
 * Calendar, and each field is read from it on first access and then cached by its Lazy.
 */
package app.device;

import java.util.Calendar;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CalendarDateImpl implements CalendarDate {
    private final Lazy weekOfYear;
    private final Lazy year;
    private final Lazy month;
    private final Lazy dayOfYear;

    CalendarDateImpl(Calendar calendar) {
        this.weekOfYear = LazyKt.lazy(new WeekOfYearGetter(calendar));
        this.year = LazyKt.lazy(new YearGetter(calendar));
        this.month = LazyKt.lazy(new MonthGetter(calendar));
        this.dayOfYear = LazyKt.lazy(new DayOfYearGetter(calendar));
    }

    @Override
    public int getMonth() {
        // The month comes from MonthGetter, so it is 1-based: January is 1.
        return ((Number) this.month.getValue()).intValue();
    }

    @Override
    public int getDayOfYear() {
        return ((Number) this.dayOfYear.getValue()).intValue();
    }

    @Override
    public int getWeekOfYear() {
        return ((Number) this.weekOfYear.getValue()).intValue();
    }

    @Override
    public int getYear() {
        return ((Number) this.year.getValue()).intValue();
    }
}
