package com.mivorio.dev571588.app662278;

import java.util.Locale;

/**
 * Formats playback positions and durations for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** millis as "m:ss", or "h:mm:ss" from an hour on: 65000 gives "1:05". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
