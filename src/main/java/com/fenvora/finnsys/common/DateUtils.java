/*
 * Converts dates with SimpleDateFormat in Locale.ENGLISH, so month names and digits do not follow
 * the device locale. Parsing is strict, and a failed parse becomes null, which isValidDate and
 * changeDateFormat rely on.
 */
package com.fenvora.finnsys.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Strict parsing rejects "31/02/2020" instead of rolling it to 2 March. A null text or pattern
     * is caught and returns null, but an invalid pattern still throws IllegalArgumentException.
     */
    public static Date getDateFromString(String text, String pattern) {
        try {
            return strict(pattern).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * month is 0-based, as a DatePicker gives it.
     */
    public static Calendar getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear resets the time fields, so the result is midnight in the default time zone. For
        // example getDate(2020, 0, 15) gives 15 January 2020 at 00:00:00.000, and month 12 rolls
        // into January of the next year because the calendar is lenient.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public static String getFormattedDate(long millis, String pattern) {
        // Formats in the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    public static boolean isValidDate(String text, String pattern) {
        return getDateFromString(text, pattern) != null;
    }

    /**
     * Returns the text unchanged when it does not read in the source pattern.
     */
    public static String changeDateFormat(String text, String fromPattern, String toPattern) {
        Date date = getDateFromString(text, fromPattern);
        // For example, converting "15/01/2020" from dd/MM/yyyy to yyyy-MM-dd gives "2020-01-15",
        // while "2020-01-15" read as dd/MM/yyyy fails and comes back unchanged.
        return date == null ? text : new SimpleDateFormat(toPattern, Locale.ENGLISH).format(date);
    }

    private static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        return format;
    }
}
