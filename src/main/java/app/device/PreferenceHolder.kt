/*
 * Backs Kotlin delegated properties with a SharedPreferences file named by the constructor
 * argument or, when that is null, the runtime subclass's simple name. Subclasses declare
 * properties through the typed factory methods. Each PrefProperty takes its key from an explicit
 * name or the property name and reads with its declared PrefType. On write, it applies the edit
 * asynchronously and then notifies listeners.
 */
package app.device

import android.content.SharedPreferences
import kotlin.reflect.KProperty

abstract class PreferenceHolder(private val name: String?) {
    interface PrefListener {
        fun onChanged(property: KProperty<*>)
    }

    /**
     * Lazy, so PrefsStore is not queried until a property is first read or written.
     */
    private val prefs: SharedPreferences by lazy {
        PrefsStore.INSTANCE.getPrefs(name ?: javaClass.simpleName)
    }

    private val listeners: MutableList<PrefListener> = mutableListOf()

    private fun notifyListeners(property: KProperty<*>) = listeners.forEach {
        it.onChanged(property)
    }

    abstract class PrefKeyed<T>(val name: String?)

    enum class PrefType {
        String, Int, Float, Boolean, Long, StringSet
    }

    /**
     * An inner class, so every getValue and setValue goes through the enclosing holder's prefs.
     */
    inner class PrefProperty<T>(
        name: String?, private val defaultValue: T?, private val type: PrefType
    ) : PrefKeyed<T>(name) {
        // Falls back to the property name when no explicit key was given
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
            val key = name ?: property.name
            // An absent key returns defaultValue as is. For example, a booleanPref with a null
            // default reads as null, not false, until it is first written.
            if (!prefs.contains(key)) return defaultValue

            @Suppress("UNCHECKED_CAST")
            return when (type) {
                PrefType.String -> prefs.getString(key, null)
                PrefType.Int -> prefs.getInt(key, 0)
                PrefType.Float -> prefs.getFloat(key, 0f)
                PrefType.Boolean -> prefs.getBoolean(key, false)
                PrefType.Long -> prefs.getLong(key, 0)
                PrefType.StringSet -> prefs.getStringSet(key, emptySet())
            } as T
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            val key = name ?: property.name
            val editor = prefs.edit()
            @Suppress("UNCHECKED_CAST")
            when (type) {
                PrefType.String -> editor.putString(key, value as String?)
                PrefType.Int -> editor.putInt(key, value as Int)
                PrefType.Float -> editor.putFloat(key, value as Float)
                PrefType.Boolean -> editor.putBoolean(key, value as Boolean)
                PrefType.Long -> editor.putLong(key, value as Long)
                PrefType.StringSet -> editor.putStringSet(key, value as Set<String>)
            }.apply()
            // Listeners run after apply() queues the write and receive the Kotlin property rather
            // than the storage key.
            notifyListeners(property)
        }
    }

    fun booleanPref(name: String? = null, default: Boolean? = null): PrefProperty<Boolean> =
        PrefProperty(name, default, PrefType.Boolean)

    fun floatPref(name: String?, default: Float?): PrefProperty<Float> =
        PrefProperty(name, default, PrefType.Float)

    fun longPref(name: String? = null, default: Long? = null): PrefProperty<Long> =
        PrefProperty(name, default, PrefType.Long)

    fun stringPref(name: String? = null, default: String? = null): PrefProperty<String> =
        PrefProperty(name, default, PrefType.String)
}
