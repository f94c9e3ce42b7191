/*
 * Reads the system ConnectivityManager through a Context extension and uses it to decide whether
 * background data is restricted for this app.
 */
package app.device

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import reporting.ErrorReporter

val Context.connectivityManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE)
        as ConnectivityManager


val Context.isDataRestricted: Boolean
    get() {
        val manager = connectivityManager
        // Unmetered networks short-circuit to false before any restriction status is read.
        if (!manager.isActiveNetworkMetered) {
            return false
        }

        // restrictBackgroundStatus exists only from API 24 (N), so older devices report no
        // restriction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false
        }
        return when (manager.restrictBackgroundStatus) {
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> true
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED,
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> false
            else -> {
                // A status outside the three known values is logged and recorded with the error
                // reporter, then treated as unrestricted.
                val ex = IllegalArgumentException("Unknown status - ${manager.restrictBackgroundStatus}")
                Log.e("ConnectivityUtil", "Unknown background status", ex)
                ErrorReporter.instance().recordException(ex)
                return false
            }
        }
    }
