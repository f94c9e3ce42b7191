/*
 * Read-only date fields: month, day of year, week of year and year.
 */
package app.device;

public interface CalendarDate {
    int getMonth();

    int getDayOfYear();

    int getWeekOfYear();

    int getYear();
}
