/*
 * Static time helpers: the current epoch millis and two US-locale formatters, a day stamp and a
 * full timestamp, both in the default time zone.
 */
package ru.zenlatra.wiserabbit.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HelperTime {

    public static long getCurrentTimeMills() {
        return System.currentTimeMillis();
    }

    /** Today's date, the name of the day's log file. */
    public static String getDateString() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String convertDate(long dateTime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(dateTime));
    }
}
