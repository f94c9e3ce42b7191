/*
 * Fetches install referrer details from the install referrer service and stores them in
 * ReferrerSettings, skipping the fetch once a referrer is stored. fetchReferrer turns the
 * callback-based client connection into a suspending call that the listener resumes with Success
 * details or Failure carrying a response code. persistReferrer writes the fields on success and
 * maps the outcome to a new LocationResult or the same error code.
 */
package app.installreferrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import result.Failure
import result.Result
import result.Success

object InstallReferrerUtil {
    /**
     * Builds a new client on every call and passes it to the listener, which reads the details and
     * ends the connection.
     */
    private suspend fun fetchReferrer(context: Context): Result<ReferrerDetails, Int> =
        suspendCoroutine { continuation ->
            InstallReferrerClient.newBuilder(context).build().apply {
                startConnection(InstallReferrerListener(this, continuation))
            }
        }

    private class InstallReferrerListener(
        private val client: InstallReferrerClient,
        private val continuation: Continuation<Result<ReferrerDetails, Int>>,
    ) : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // Only OK reads the details; every other code resumes with Failure holding that
            // integer, so FEATURE_NOT_SUPPORTED reaches the caller as its numeric code.
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    val details = client.installReferrer
                    continuation.resume(Success(details))
                }
                InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED,
                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR,
                -> {
                    continuation.resume(Failure(responseCode))
                }
                // Any other response code, such as PERMISSION_ERROR, fails the same way.
                else -> continuation.resume(Failure(responseCode))
            }
            // Sits after the when, so the connection ends on success and failure alike, after
            // installReferrer has been read.
            client.endConnection()
        }

        override fun onInstallReferrerServiceDisconnected() {
            client.endConnection()
            // -1 marks a lost service connection and is reported in place of a response code.
            continuation.resume(Failure(-1))
        }
    }

    /**
     * Only a Success writes to ReferrerSettings; the details themselves are then dropped, and
     * success yields LocationResult.create().
     */
    private suspend fun persistReferrer(context: Context): Result<LocationResult, Int> =
        fetchReferrer(context).also { result ->
            when (result) {
                is Success -> result.data.also { referrerDetails ->
                    ReferrerSettings.run {
                        libraryVersion = "1.19.1"
                        referrer = referrerDetails.c()
                        referrerClickTimestamp = referrerDetails.d()
                        installBeginTimestamp = referrerDetails.b()
                        googlePlayInstant = referrerDetails.googlePlayInstantParam
                    }
                }
                is Failure -> result.error.also { responseCode ->
                    "Failed to get referrer. Reason: $responseCode"
                }
            }
        }.let { result ->
            when (result) {
                is Success -> Success(LocationResult.create())
                is Failure -> Failure(result.error)
            }
        }

    /**
     * A non-null stored referrer returns success without contacting the service; failures store
     * nothing, so the next call fetches again.
     */
    suspend fun persistIfAbsent(context: Context): Result<LocationResult, Int> =
        if (ReferrerSettings.referrer != null) {
            Success(LocationResult.create())
        } else {
            persistReferrer(context)
        }
}
