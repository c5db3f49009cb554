/*
 * Routes the library's log calls to logcat in debug builds and to an app-private file in other
 * builds. Every public method ends in print, which adds a stack trace when a Throwable is given.
 * The varargs methods first pass through log, which decides whether the first argument is a tag
 * and then formats the rest. File output goes through the LogWriter singleton, whose single worker
 * thread appends lines in the order they were submitted, so callers never wait on disk.
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.util.Log;

import com.braroto.cmf.core.BuildConfig;
import com.braroto.cmf.core.utils.CmfHelperImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Library log. Both call shapes are accepted: Logger.i(TAG, "fmt %s", x) and Logger.i("fmt %s", x).
 * The first argument is taken as a tag when it is a single word (no space, no '%') and a String
 * follows it; that String is then the format. A message without arguments is never formatted.
 */
public final class Logger {

    /**
     * Used when the first argument is not taken as a tag, and for file lines whose tag is null.
     */
    private static final String DEFAULT_TAG = "CMF";

    private Logger() {
    }

    public static void v(String first, Object... args) {
        log(Log.VERBOSE, first, args);
    }

    public static void d(String first, Object... args) {
        log(Log.DEBUG, first, args);
    }

    public static void i(String first, Object... args) {
        log(Log.INFO, first, args);
    }

    public static void w(String first, Object... args) {
        log(Log.WARN, first, args);
    }

    /**
     * Here the tag and the format are fixed by position, so no tag detection runs.
     */
    public static void w(String tag, Throwable tr, String format, Object... args) {
        print(Log.WARN, tag, format(format, args), tr);
    }

    public static void e(String first, Object... args) {
        log(Log.ERROR, first, args);
    }

    public static void e(Throwable tr, String msg) {
        print(Log.ERROR, DEFAULT_TAG, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    /**
     * Debug builds log to logcat; other builds write to the log file of LogWriter.
     */
    public static boolean isOutputToLogcat() {
        return BuildConfig.DEBUG;
    }

    /**
     * Example: log(INFO, "Player", ["start %d", 3]) takes "Player" as the tag and gives "start 3".
     * log(INFO, "start %d", [3]) keeps the default tag, because "start %d" holds a space and a
     * '%'.
     */
    private static void log(int level, String first, Object[] args) {
        String tag = DEFAULT_TAG;
        String format = first;
        if (isTag(first) && args.length > 0 && args[0] instanceof String) {
            tag = first;
            format = (String) args[0];
            // The format is dropped from the arguments so that the rest line up with its
            // placeholders.
            args = Arrays.copyOfRange(args, 1, args.length);
            // Logger.i(TAG, "fmt %s", new Object[]{x}) gives its arguments as one array.
            if (args.length == 1 && args[0] instanceof Object[]) {
                args = (Object[]) args[0];
            }
        }
        print(level, tag, format(format, args), null);
    }

    /**
     * A null or empty text is never a tag, so such a first argument stays the format.
     */
    private static boolean isTag(String text) {
        if (text == null || text.isEmpty() || text.indexOf('%') >= 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String format(String format, Object[] args) {
        // Without arguments the text comes back untouched, so a '%' in a plain message cannot
        // throw.
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps digits and decimal points the same whatever the device locale is.
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // A format that does not match its arguments is still logged: "n=%d" with "x" gives
            // "n=%d [x]".
            return format + " " + Arrays.toString(args);
        }
    }

    private static void print(int level, String tag, String msg, Throwable tr) {
        if (tr != null) {
            // The trace goes on a new line after the message; a null message leaves only the
            // trace.
            msg = (msg == null ? "" : msg + "\n") + Log.getStackTraceString(tr);
        }
        // This keeps both logcat and the file from ever getting a null line.
        if (msg == null) {
            msg = "null";
        }
        if (isOutputToLogcat()) {
            Log.println(level, tag, msg);
        } else {
            LogWriter.getInstance().submitData(level, tag, msg);
        }
    }

    /**
     * Appends log lines to cmf.log in the files folder of the app, off the caller's thread.
     */
    public static class LogWriter {

        private static final String FILE_NAME = "cmf.log";

        /**
         * Created lazily under the class lock in getInstance, and then reused by every later call.
         */
        private static LogWriter sInstance;

        /**
         * One thread runs the writes one at a time, so lines keep their submission order and never
         * interleave in the file.
         */
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

        public static boolean isOutputToFile() {
            return !isOutputToLogcat();
        }

        public static synchronized LogWriter getInstance() {
            if (sInstance == null) {
                sInstance = new LogWriter();
            }
            return sInstance;
        }

        public void submitData(final int level, final String tag, final String msg) {
            final Context context;
            try {
                // If the library helper throws IllegalStateException here, the line is dropped
                // rather than queued.
                context = CmfHelperImpl.getInstance().getContext();
            } catch (IllegalStateException e) {
                return;
            }
            // The time is taken on the caller's thread, so the stamp is the time of the call and
            // not of the write.
            final long time = System.currentTimeMillis();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    FileWriter writer = null;
                    try {
                        // The file is opened in append mode and closed again for each line, so
                        // nothing stays open between writes. The level is written as its
                        // android.util.Log number.
                        writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true);
                        writer.write(time + " " + level + " " + (tag == null ? DEFAULT_TAG : tag) + ": " + msg + "\n");
                    } catch (IOException e) {
                        // The log file is best effort.
                    } finally {
                        IOUtils.closeSilently(writer);
                    }
                }
            });
        }
    }
}
