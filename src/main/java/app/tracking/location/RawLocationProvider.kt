/*
 * Requests GPS updates from the platform LocationManager with the config's interval and distance
 * filter, using this object as the listener on the looper of the base class's thread. Each fix
 * goes to handleLocation; disabling the provider calls handleInactive, and errors from a request
 * go to handleError. The started flag records whether a request is active, and updateConfig
 * re-requests only while it is set.
 */
package app.tracking.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlinx.coroutines.CoroutineScope

/** The raw provider: GPS fixes from the device's LocationManager at the configured interval. */
internal class RawLocationProvider(context: Context, hostScope: CoroutineScope) :
    AbstractLocationProvider(context, hostScope, ProviderType.RAW_PROVIDER), LocationListener {

    override val logTag: String get() = "Rts.RawLocationProvider"

    private var started = false

    /**
     * Looked up from the context on every access.
     */
    private val locationManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun isStarted(): Boolean = started

    override fun onStart() {
        super.onStart()
        requestUpdates()
    }

    override fun onStop() {
        super.onStop()
        locationManager.removeUpdates(this)
        started = false
    }

    override fun onDestroy() {
        // Stops first only when updates were requested, then lets the base class release its
        // resources.
        if (started) onStop()
        super.onDestroy()
    }

    override fun updateConfig(config: LocationConfig) {
        setConfig(config)
        // While stopped, the new config is only stored and is first used when onStart calls
        // requestUpdates.
        if (started) requestUpdates()
    }

    private fun requestUpdates() {
        // Example: with no config, or with a null interval, the default's 10000 ms is used. A null
        // distance filter becomes 0.0, so fixes are not filtered by distance moved.
        val interval = config?.interval ?: LocationConfig.getDefault().interval!!
        val distance = config?.distanceFilter ?: 0.0
        try {
            // Removing the listener first makes every call, including those from updateConfig, a
            // fresh registration with the current values.
            locationManager.removeUpdates(this)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance.toFloat(), this, thread.looper)
            // started is set only after the request has succeeded; an exception goes to
            // handleError instead.
            started = true
        } catch (e: Exception) {
            handleError(e)
        }
    }

    override fun onLocationChanged(location: Location) = handleLocation(location)

    override fun onProviderDisabled(provider: String) = handleInactive()
}
