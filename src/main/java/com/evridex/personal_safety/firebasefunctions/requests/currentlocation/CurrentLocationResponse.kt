/*
 * Builds the reply a device sends when asked for its current location, and hands it to
 * FunctionBase as the arguments of "response_currentLocation". The Args helpers produce the
 * ResponsePayload first: buildResponse turns a platform location into an approved Payload,
 * errorResponse carries an ErrorCode and reason without a payload, and ackResponse delegates to
 * ResponsePayload.declined. The class only stores that payload until buildArgs serializes it.
 */
package com.evridex.personal_safety.firebasefunctions.requests.currentlocation

import com.evridex.personal_safety.firebasefunctions.FunctionBase
import com.evridex.personal_safety.firebasefunctions.requests.ResponsePayload
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/*
 * Response to a current-location request, sent as "response_currentLocation" with the
 * serialized ResponsePayload as its arguments.
 */
class CurrentLocationResponse(private val args: ResponsePayload<Args.Payload>) :
    FunctionBase("response_currentLocation") {

    companion object

    object Args {
        @Serializable
        class LatLng(val lat: Double, val lng: Double)

        @Serializable
        class Location(
            val latLng: LatLng, val accuracy: Float, val timestamp: Long
        ) {
            companion object {
                /* Builds a serializable location from a platform location. */
                fun fromPlatform(location: android.location.Location): Location {
                    // Copies coordinates, accuracy (metres on Android) and the fix time in epoch
                    // milliseconds; altitude, speed and bearing are not carried.
                    return Location(LatLng(location.latitude, location.longitude),
                        location.accuracy, location.time)
                }
            }
        }

        /*
         * Platform specific providers (android.location.Location#getProvider()).
         */
        enum class LocationProvider(val value: String) {
            GPS("gps"),
            FUSED("fused"),
            NETWORK("network")
        }

        /**
         * Only the string value reaches the payload's source field, so CustomSource lets callers
         * send any label beyond the four fixed ones.
         */
        sealed class LocationSource(val value: String) {
            object GpsSource : LocationSource("gps")
            object FusedSource : LocationSource("fused")
            object AccuracySource : LocationSource("accuracy")
            object LastLocationSource : LocationSource("lastLocation")
            class CustomSource(value: String) : LocationSource(value)
        }

        /**
         * Only the digit string reaches the payload as cfd; createPayload's blank fallback "1"
         * equals L1's value.
         */
        enum class AccuracyLevel(val value: String) {
            L5("5"),
            L4("4"),
            L3("3"),
            L2("2"),
            L1("1"),
        }

        @Serializable
        class Payload(
            val location: Location,
            val isCurrent: Boolean,
            val provider: String,
            val source: String,
            val cfd: String
        ) {
            /**
             * createPayload replaces a blank or null provider with "N/A", so this check only
             * throws IllegalArgumentException when a Payload is built directly with a blank
             * provider.
             */
            init {
                require(provider.isNotBlank()) { "'provider' can not be blank" }
            }
        }


        /*
         * Builds a location response payload from a platform location.
         */
        @JvmStatic
        fun buildResponse(
            requestId: String,
            location: android.location.Location,
            source: LocationSource,
            cfd: AccuracyLevel,
            isCurrent: Boolean = true
        ): ResponsePayload<Payload> {
            // known providers map to their LocationProvider values, others pass through unchanged
            val locationProvider: String? = when (location.provider) {
                "gps" -> LocationProvider.GPS.value
                "fused" -> LocationProvider.FUSED.value
                "network" -> LocationProvider.NETWORK.value
                else -> location.provider
            }

            // location.provider can be null, so locationProvider is nullable; createPayload turns
            // null into "N/A", while an unlisted name such as "passive" is sent unchanged.
            return ResponsePayload.approved(
                requestId,
                createPayload(location, isCurrent, locationProvider,
                    source.value, cfd.value),
                true,
            )
        }

        @JvmStatic
        fun errorResponse(requestId: String, errCode: ErrorCode, reason: String?): ResponsePayload<Payload> {
            // No Payload is attached here; the error code string and the possibly null reason
            // travel inside ResponseError instead.
            return ResponsePayload.approvedWithError(
                requestId,
                ResponsePayload.ResponseError(errCode.code, reason),
                true,
                null
            )
        }

        @JvmStatic
        fun ackResponse(requestId: String): ResponsePayload<Args.Payload> {
            return ResponsePayload.declined(requestId, true)
        }

        /*
         * Blank provider or source becomes "N/A", a blank cfd becomes "1".
         */
        private fun createPayload(
            location: android.location.Location,
            isCurrent: Boolean,
            provider: String?,
            source: String?,
            cfd: String?
        ) = Payload(
            location = Location.fromPlatform(location),
            isCurrent = isCurrent,
            provider = if (provider.isNullOrBlank()) {
                "N/A"
            } else {
                provider
            },
            source = if (source.isNullOrBlank()) {
                "N/A"
            } else {
                source
            },
            cfd = if (cfd.isNullOrBlank()) {
                "1"
            } else {
                cfd
            }
        )
    }

    /**
     * Each constant's code string is what errorResponse puts into ResponseError.
     */
    enum class ErrorCode(val code: String) {
        GpsTimeout("gps-timeout"),
        GpsOff("gps-off"),
        PermissionDenied("permission-denied"),
        PowerSaver("power-saver"),
        Unknown("unknown")
    }

    override fun buildArgs(): JSONObject {
        // The payload is first encoded to JSON text with the default Json settings, then parsed
        // into an org.json JSONObject, the type FunctionBase requires from buildArgs.
        return JSONObject(Json.encodeToString(args))
    }
}
