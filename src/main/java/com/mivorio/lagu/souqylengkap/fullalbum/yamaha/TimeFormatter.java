/*
 * Turns a duration in milliseconds into a clock-style string for track times.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on: 61000 gives "1:01", 3723000 gives
     * "1:02:03".
     */
    public static String format(int milliseconds) {
        // Integer division drops any part below a whole second, so 61999 also gives "1:01".
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        // Taken modulo 60 because whole hours are printed in their own field.
        int minutes = (seconds / 60) % 60;
        seconds %= 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
