package com.renlerex.toki.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates as the lists show them, and the service's time text "/Date(<milliseconds>)/".
 */
public class DateUtil {

    private static final Pattern MILLISECONDS = Pattern.compile("-?\\d+");

    /**
     * "HH:mm" for a time of today, else "d MMM", e.g. "14:05" or "3 Feb".
     */
    public static String getFormattedDate(long milliseconds) {
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(milliseconds);
        boolean isToday = now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(isToday ? "HH:mm" : "d MMM", Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * Takes the service's "/Date(1400000000000)/"; a time zone offset after the milliseconds, as
     * in "/Date(1400000000000+0100)/", is ignored.
     */
    public static String getFormattedDate(String serviceDate) {
        Matcher matcher = MILLISECONDS.matcher(serviceDate);
        matcher.find();
        return getFormattedDate(Long.parseLong(matcher.group()));
    }

    /**
     * The current time in the service's text form.
     */
    public static String Now() {
        return "/Date(" + System.currentTimeMillis() + ")/";
    }
}
