/*
 * Persists the main-activity and web-app load durations in the preferences that PrefsStore gives
 * for "loadDurations", reached through the lazily created companion store. Each read returns null
 * until a value has been saved.
 */
package app.loadprogress

import android.content.SharedPreferences
import app.device.PrefsStore

/** The durations, in seconds, the load steps took at the last start. */
class LoadDurationStore private constructor(private val prefs: SharedPreferences) {
    fun readMainActivityDuration(): Float? = read(MAIN_ACTIVITY)
    fun saveMainActivityDuration(seconds: Float) = save(MAIN_ACTIVITY, seconds)
    fun readWebAppDuration(): Float? = read(WEB_APP)
    fun saveWebAppDuration(seconds: Float) = save(WEB_APP, seconds)

    /**
     * The contains check is what turns an unsaved key into null, so a first start is not read as a
     * zero duration; the 0F default is never returned for a missing key.
     */
    private fun read(key: String): Float? = if (prefs.contains(key)) prefs.getFloat(key, 0F) else null
    private fun save(key: String, seconds: Float) = prefs.edit().putFloat(key, seconds).apply()

    companion object {
        private const val MAIN_ACTIVITY = "mainActivity"
        private const val WEB_APP = "webApp"
        val store by lazy { LoadDurationStore(PrefsStore.INSTANCE.getPrefs("loadDurations")) }
    }
}
