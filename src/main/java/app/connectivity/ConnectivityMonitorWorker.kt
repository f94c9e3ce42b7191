package app.connectivity

import android.content.Context
import com.evridex.personal_safety.R
import com.google.android.gms.tasks.TaskCompletionSource
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal const val hasRequireNetworkConstraintKey = "hasRequireNetworkConstraint"

// How often the network connectivity worker should run in minutes.
internal const val CONN_MONITOR_INTERVAL_IN_MINS = 30L

/**
 * The connect blocks the calling thread, and the returned task is already complete.
 */
private fun probeSocket(host: String, timeoutMillis: Long) = TaskCompletionSource<Boolean>().let { tcs ->
    try {
        val socket = Socket()
        // Opens a TCP connection to port 53 with the caller's timeout as the connect timeout.
        socket.connect(InetSocketAddress(host, 53), timeoutMillis.toInt())
        socket.close() // Socket connected successfully
        tcs.trySetResult(true)
    } catch (e: Exception) {
        e.printStackTrace()
        tcs.trySetResult(false)
    }
    return@let tcs.task
}

/**
 * True if we can establish an internet connection. Will block for up to [timeoutMillis].
 * The probed host is the setting R.string.network_probe_host.
 */
suspend fun isNetworkOnline(context: Context, timeoutMillis: Long): Boolean =
    withContext(Dispatchers.IO) {
        // Both a timeout and a failed connect yield false.
        withTimeoutOrNull(timeoutMillis) {
            probeSocket(context.getString(R.string.network_probe_host), timeoutMillis)
                .await()
        } ?: false
    }
