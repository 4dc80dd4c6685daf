/*
 * Wraps android.util.Log under the single tag "Logger", formatting each message with String.format
 * before logging at debug, warn or error level.
 */
package logging;

import android.util.Log;

/** One shared logger; messages are printf-style formats with their arguments. */
public final class Logger {
    private static final String TAG = "Logger";
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void debug(String format, Object... args) {
        // String.format runs before Log sees the message, and a format whose placeholders don't
        // match args throws from the log call.
        Log.d(TAG, String.format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
