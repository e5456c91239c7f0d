package com.bralerix.cardj.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    /**
     * The date in the given format as Unix seconds, or 0 when it does not parse.
     */
    public static long commonChangeUnixDate(String format, String time) {
        try {
            // Parsed in the device's default time zone, and milliseconds are truncated to seconds.
            // Only ParseException is caught, so a null input or a bad pattern still throws.
            return new SimpleDateFormat(format, Locale.CHINA).parse(time).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }
}
