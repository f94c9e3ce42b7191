/*
 * Thin static wrappers that write a tagged message to the Android log at info or error priority.
 */
package app.log;

import android.util.Log;

public class AppLogger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
