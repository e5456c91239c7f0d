/*
 * One helper that turns milliseconds into a clock string.
 */
package com.bralerix.cardj.util;

import java.util.Locale;

public class TimeUtil {

    /**
     * Milliseconds as mm:ss.
     */
    public static String changeTime(int millis) {
        // Drops the millisecond remainder, e.g. 125999 gives 02:05.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
