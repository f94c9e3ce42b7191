package app.device

import android.util.Log

/** Debug log whose message is built only when debug logging is on for the tag. */
inline fun logD(tag: String, msg: () -> String) {
    if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, msg())
}
