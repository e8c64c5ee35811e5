package com.evvelix.mlbluetoothsdk.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 dates of the web services, e.g. "2024-05-01T12:30:00Z" or
 * "2024-05-01T12:30:00.1234567+02:00". Fractions are cut to milliseconds; a date with no zone is
 * taken as UTC.
 */
public class DateUtility {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    public static Date dateFromString(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("No date", 0);
        }
        String text = value.trim().replaceFirst("(\\.\\d{3})\\d+", "$1");
        for (String pattern : PATTERNS) {
            try {
                return format(pattern).parse(text);
            } catch (ParseException ignored) {
            }
        }
        throw new ParseException("Unparseable date: " + value, 0);
    }

    /**
     * The current time in UTC, e.g. "2024-05-01T12:30:00.123Z".
     */
    public static String getCurrentInstanceString() {
        return format(PATTERNS[0]).format(new Date()).replace("+00:00", "Z");
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
