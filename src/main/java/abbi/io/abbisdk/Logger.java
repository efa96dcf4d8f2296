package abbi.io.abbisdk;

import android.util.Log;

/**
 * Static SDK logging through android.util.Log under one tag. Nothing is written until
 * logsEnabled is set (flag 1739). A message given with arguments is a String.format pattern;
 * without arguments it is written as it is.
 */
public final class Logger {
    private static final String TAG = "ORBITSDK";

    public static boolean logsEnabled = false;

    private Logger() {
    }

    public static void verbose(String format, Object... args) {
        write(Log.VERBOSE, format, args);
    }

    public static void debug(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    public static void info(String format, Object... args) {
        write(Log.INFO, format, args);
    }

    public static void w(String format, Object... args) {
        write(Log.WARN, format, args);
    }

    public static void w(Throwable throwable) {
        if (logsEnabled) {
            Log.w(TAG, throwable);
        }
    }

    public static void error(String format, Object... args) {
        write(Log.ERROR, format, args);
    }

    public static void error(Throwable throwable) {
        if (logsEnabled) {
            Log.e(TAG, String.valueOf(throwable), throwable);
        }
    }

    private static void write(int priority, String format, Object... args) {
        if (!logsEnabled) {
            return;
        }
        String message = String.valueOf(format);
        if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (Exception e) {
                // A pattern that does not fit its arguments is written unformatted.
                message = message + " " + java.util.Arrays.toString(args);
            }
        }
        Log.println(priority, TAG, message);
    }
}
