package app.location

import android.location.Location
import app.tracking.location.ProviderType

/** One fix from a provider of the given type (also the element of a provider's location flow). */
class LocationFix(val providerType: ProviderType, private val location: Location) {
    var isMockLocation: Boolean = false

    val timestamp: Long get() = location.time

    fun time(): Long = location.time
    fun latitude(): Double = location.latitude
    fun longitude(): Double = location.longitude
    fun hasAccuracy(): Boolean = location.hasAccuracy()
    fun accuracy(): Float = location.accuracy
    fun hasAltitude(): Boolean = location.hasAltitude()
    fun altitude(): Double = location.altitude
    fun hasSpeed(): Boolean = location.hasSpeed()
    fun speed(): Float = location.speed
    fun hasBearing(): Boolean = location.hasBearing()
    fun bearing(): Float = location.bearing
}
