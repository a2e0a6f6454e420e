package com.mivorio.dev640283.app695426;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 0 as "0:00" and 754000 as "12:34". Negative times count as 0.
     */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
