/*
 * Each call gives a Task that is completed once: by a recent cached fix, by a one-shot listener
 * update, or by a main-looper timeout that fails it, whichever comes first. The accuracy path
 * either hands off to the fused client or picks a provider and reuses the provider path.
 */
package location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.TimeoutException

/**
 * One location fix as a Task: from a named LocationManager provider, or by accuracy (the fused
 * client, or the most accurate enabled provider). A cached fix no older than maxAge ms is used
 * as it is; otherwise a fresh one is awaited for at most timeoutMs.
 */
@SuppressLint("MissingPermission")
object LocationManagerWrapper {
    fun getLocationByProvider(context: Context, timeoutMs: Int, maxAge: Int, provider: String): Task<Location> {
        val source = TaskCompletionSource<Location>()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            val last = manager.getLastKnownLocation(provider)
            // A negative maxAge skips the cache. The fix's age is converted from nanoseconds to
            // ms, so a fix taken 3,000,000,000 ns ago is 3000 ms old and maxAge 5000 returns it at
            // once.
            if (last != null && maxAge >= 0 &&
                (SystemClock.elapsedRealtimeNanos() - last.elapsedRealtimeNanos) / 1_000_000 <= maxAge
            ) {
                source.setResult(last)
                return source.task
            }
            // trySetResult is used because the timeout may already have failed the task, and a fix
            // that arrives after that is dropped.
            val listener = LocationListener { source.trySetResult(it) }
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // The timeout is posted even when the fix comes first, and in that case its
            // trySetException does nothing.
            Handler(Looper.getMainLooper()).postDelayed({
                manager.removeUpdates(listener)
                source.trySetException(TimeoutException("No location from $provider within $timeoutMs ms"))
            }, timeoutMs.toLong())
        } catch (e: RuntimeException) {
            // Failures from the manager, such as a SecurityException, fail the task instead of
            // escaping the call.
            source.trySetException(e)
        }
        return source.task
    }

    fun getLocationByAccuracy(context: Context, timeoutMs: Int, maxAge: Int, fusedClient: Boolean): Task<Location> {
        if (fusedClient) {
            // This path uses neither timeoutMs nor maxAge.
            return LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are considered, and when there is none the null result falls back
        // to GPS.
        val provider = manager.getBestProvider(Criteria().apply { accuracy = Criteria.ACCURACY_FINE }, true)
        return getLocationByProvider(context, timeoutMs, maxAge, provider ?: LocationManager.GPS_PROVIDER)
    }
}
