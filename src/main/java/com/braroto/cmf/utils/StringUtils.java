/*
 * Small string helpers for query parsing, time and speed display, and random numeric ids. The time
 * formats use Locale.US, so their output is the same on every device.
 */
package com.braroto.cmf.utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public final class StringUtils {

    private static final Random RANDOM = new Random();

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Parses "k1=v1&k2=v2". Text up to a '?' is dropped, so a whole URL gives its query. Values
     * are kept as written (not decoded); a key without '=' maps to "". Returns null when there is
     * nothing to parse.
     */
    public static HashMap<String, String> parseParams(String params) {
        if (isEmpty(params)) {
            return null;
        }
        int question = params.indexOf('?');
        if (question >= 0) {
            // Only the first '?' counts. A lone "?" leaves an empty string, which gives an empty
            // map rather than null.
            params = params.substring(question + 1);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (String pair : params.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equal = pair.indexOf('=');
            if (equal < 0) {
                map.put(pair, "");
            } else if (equal > 0) {
                map.put(pair.substring(0, equal), pair.substring(equal + 1));
            }
        }
        return map;
    }

    /**
     * Formats a System.nanoTime() difference, e.g. 1234567 gives "1.235ms".
     */
    public static String formatTime(long nanos) {
        return String.format(Locale.US, "%.3fms", nanos / 1000000.0D);
    }

    public static String getRandomNumber() {
        // The remainder lies strictly between -10^10 and 10^10, so Math.abs never meets
        // Long.MIN_VALUE. The result has at most ten digits and no leading zeros.
        return String.valueOf(Math.abs(RANDOM.nextLong() % 10000000000L));
    }

    /**
     * Formats a play time in ms as "mm:ss", or "HH:mm:ss" from one hour; a negative time gives
     * "00:00".
     */
    public static String generateTime(long millis) {
        // Example: 3725000 ms is 3725 s, which gives "01:02:05"; 59999 ms gives "00:59", since the
        // part second is dropped.
        long totalSeconds = Math.max(0, millis) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Formats bytes per second as B/s, KB/s or MB/s with the given number format.
     */
    public static String formatSpeed(DecimalFormat format, long bytesPerSecond) {
        // Below 1024 the raw count is shown. 1024 already reads as KB/s, and 1536 with a "0.0"
        // format gives "1.5 KB/s".
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + " B/s";
        } else if (bytesPerSecond < 1024 * 1024) {
            return format.format(bytesPerSecond / 1024.0D) + " KB/s";
        }
        return format.format(bytesPerSecond / (1024.0D * 1024.0D)) + " MB/s";
    }
}
