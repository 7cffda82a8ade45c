/*
 * Converts milliseconds to a clock string with integer division, so partial seconds are dropped:
 * 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, or "1:02:05", while 999 ms gives "0:00".
 * Locale.US keeps ASCII digits whatever the device locale.
 */
package com.syvitix.music.inna;

import java.util.Locale;

/**
 * Formats playback times for the player controls: "m:ss" below an hour ("0:00", "3:05") and
 * "h:mm:ss" from an hour up ("1:02:03").
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Negative times (the service's -1 for "none") are shown as "0:00".
     */
    public static String format(int millis) {
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
