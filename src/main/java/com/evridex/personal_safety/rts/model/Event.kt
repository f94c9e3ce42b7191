package com.evridex.personal_safety.rts.model

import androidx.annotation.Keep
import app.device.Base62Encoder
import app.device.MapStringAnySerializer
import kotlin.reflect.KProperty
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Keep
@Serializable
class Event(
    val time: Long? = null,
    val loc: LocationInfo? = null,
    val spd: Double? = null,
    var type: String? = null,
    @Serializable(with = MapStringAnySerializer::class)
    var data: Map<String, Any?>? = null
) {

    /**
     * Creates a clone of this event. Allows overriding specific values to customize the copy.
     * @param time If provided will be used for the copy instead of the original
     * @param speed If provided will be used for the copy instead of the original
     * @param copyData If true, then type and data will be copied into the new event
     */
    fun clone(
        time: Long? = null,
        speed: Double? = null,
        copyData: Boolean = true,
    ): Event {
        // Loc is shared with the original and data gets a new outer map, but its values are
        // shared.
        return Event(
            time = time ?: this.time,
            loc = this.loc,
            spd = speed ?: this.spd,
            type = if (copyData) type else null,
            data = if (copyData) data?.toMap() else null
        )
    }

    /**
     * The default Json omits properties still equal to their null defaults.
     */
    fun toJson(): String = Json.encodeToString(this)

    enum class EventType(val value: String) {
        Emergency("emergency"),
        BatteryLow("batt_low"),
        Disconnected("disconnect"),
        Reconnected("reconnect"),
        GpsOffline("gps_off"),
        GpsRestored("gps_on"),
        GpsUnavailable("gps_na"),
        Idle("idle"),
        DeviceIdle("device_idle");
    }

    open class BaseEvent(event: Map<String, Any?>? = null) {

        /**
         * Copied so writes through the delegates never reach the caller's map.
         */
        protected val attributes: MutableMap<String, Any?> = event?.toMutableMap() ?: mutableMapOf()

        /**
         * Null rather than an empty map when no attribute is set.
         */
        val nonEmptyAttributes: Map<String, Any?>? get() = if (attributes.isNotEmpty()) attributes else null

        /**
         * False is kept as a value; only null removes the key.
         */
        fun setCrt(timestamp: Boolean) { putOrRemove(attributes, "crt", timestamp) }

        /**
         * Stores the property's value in [attributes] under the given name.
         */
        protected inner class PropertyDelegate<T>(private val name: String) {
            @Suppress("UNCHECKED_CAST")
            operator fun getValue(thisRef: Any?, property: KProperty<*>): T = attributes[name] as T

            operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                putOrRemove(attributes, name, value)
            }
        }

        companion object {
            /**
             * Puts [value] under [prop], or removes [prop] when [value] is null.
             */
            fun putOrRemove(data: MutableMap<String, Any?>, prop: String, value: Any?) {
                // Clearing a property removes its key, so nonEmptyAttributes can fall back to
                // null.
                if (value != null) data.put(prop, value) else data.remove(prop)
            }
        }

        var originalId: String? by PropertyDelegate<String?>("ogId")
    }

    class BatteryEvent(event: Map<String, Any?>? = null)
        : BaseEvent(event) {

        var batteryPercent: Float? by PropertyDelegate<Float?>("batt")
    }

    companion object {
        /**
         * Malformed or mismatched JSON throws instead of returning null.
         */
        fun fromJson(json: String): Event = Json.decodeFromString<Event>(json)

        /**
         * Encodes the given time, or the current time if null, and appends a 4-character suffix.
         */
        fun formatTime(time: Long?): String {
            val t = time ?: System.currentTimeMillis()
            val encoded = Base62Encoder.INSTANCE.encode(t)
            val randomLen = 4
            // Calls in the same millisecond share the time prefix and differ only in the random
            // suffix.
            return encoded + Base62Encoder.INSTANCE.randomString(randomLen)
        }
    }
}
