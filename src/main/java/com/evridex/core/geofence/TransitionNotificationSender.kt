/*
 * Runs as a WorkManager job after a geofence transition: it checks the signed-in user and whether
 * the place may notify, then queues a push notification to contacts. enqueue serializes Args into
 * the work input, and doWork decodes it. A run is rejected when the signed-in user is not
 * Args.sender. Otherwise checkPremium returns a three-way verdict, reading a membership expiry
 * first from auth claims and then from Firestore, and the job retries while neither source answers
 * until the attempt limit. A positive verdict turns the place and trigger data into an
 * OnTransition payload and enqueues it as separate work.
 */
package com.evridex.core.geofence

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.device.AuthUtil
import app.device.MembershipExpiryReader
import app.userdata.Place
import com.evridex.personal_safety.firebasefunctions.notifications.PushNotification
import com.evridex.personal_safety.firebasefunctions.notifications.places.OnTransition
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import reporting.ErrorReporter
import java.util.concurrent.TimeUnit

/**
 * WorkManager builds this worker; callers start it through enqueue.
 */
class TransitionNotificationSender(
    context: Context,
    workerParams: WorkerParameters
) :
    CoroutineWorker(context, workerParams) {

    companion object {
        @JvmStatic
        fun enqueue(context: Context, args: Args) {
            // WorkManager holds the job until a network connection exists, which the membership
            // lookups and the outgoing notification both use.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)

            val data = args.toWorkData()

            // The backoff applies to Result.retry() from doWork; with linear policy each wait is
            // 30 seconds times the attempt count, giving 30, 60, 90 seconds and so on.
            val onTransitionWorkRequest =
                OneTimeWorkRequestBuilder<TransitionNotificationSender>()
                    .setInputData(data)
                    .setConstraints(constraints.build())
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                    .build()

            // Each call enqueues a new unnamed request, so two transitions produce two independent
            // jobs.
            WorkManager
                .getInstance(context)
                .enqueue(onTransitionWorkRequest)
        }
    }

    /**
     * Lazy, so the manager is only fetched when a geofence has to be removed.
     */
    private val geofenceManager by lazy {
        GeofenceManager.getInstance(applicationContext)
    }

    /**
     * The whole object travels as one JSON string in the work input; triggeringLocation defaults
     * to null and may be absent from that JSON.
     */
    @Serializable
    class Args(
        val sender: String,
        val notifiers: List<String>,
        val placeJsonStr: String,
        val isPrimaryPlace: Boolean,
        val geofenceId: String,
        val transitionType: Int,
        val locationProvider: String,
        val isLocationServiceEnabled: Boolean,
        val triggeringLocation: TriggerLocation? = null
    ) {

        /**
         * Parsed on first access and then reused for the life of this Args instance.
         */
        val placeObj: Place by lazy { Place.fromJson(placeJsonStr) }

        @Serializable
        class TriggerLocation(
            val lat: Double,
            val lng: Double,
            val time: Long
        )

        private fun toJsonString() = Json.encodeToString(this)

        companion object {
            private fun fromJsonString(s: String) = Json.decodeFromString<Args>(s)

            fun fromWorkData(data: Data): Args {
                // A missing "_args" key throws here, which makes doWork throw and WorkManager mark
                // the run as failed.
                val s = data.getString("_args")!!
                return fromJsonString(s)
            }
        }

        fun toWorkData() = Data.Builder()
            .putString("_args", this.toJsonString())
            .build()
    }

    private fun buildPayload(
        place: Place,
        transitionType: Int,
        locationProvider: String,
        isLocationServiceEnabled: Boolean,
        triggeringLocation: Args.TriggerLocation?
    ): OnTransition.Payload {

        // The trigger stays null when no triggering location was recorded, so the payload then
        // carries only the place.
        val trigger =
            if (triggeringLocation == null) null
            else {
                val coordinate =
                    OnTransition.Payload.LatLng(
                        triggeringLocation.lat,
                        triggeringLocation.lng
                    )

                val time =
                    triggeringLocation.time

                OnTransition.Payload.Trigger(coordinate, time = time)
            }

        // These are the place's own coordinates, separate from the trigger coordinates built
        // above.
        val coordinate = OnTransition.Payload.LatLng(place.lat, place.lng)

        val payloadPlace = OnTransition.Payload.Place(
            id = place.id,
            name = place.name,
            location = coordinate,
            address = place.address,
        )

        return OnTransition.Payload(
            gpsEnabled = isLocationServiceEnabled,
            locationProvider = locationProvider,
            transitionType = transitionType,
            place = payloadPlace,
            trigger = trigger
        )
    }

    private fun isAttemptLimitReached(): Boolean {
        // runAttemptCount is 0 on the first run, so this becomes true from the sixth run, after
        // five retries.
        return runAttemptCount >= 5
    }

    /**
     * Returns the expiry from whichever source answered, or the Firestore failure if both failed;
     * each failure is reported separately.
     */
    private fun fetchMembership(): kotlin.Result<Long> {
        var result: kotlin.Result<Long>

        result = runCatching {
            MembershipExpiryReader.INSTANCE.getExpiryFromClaims(1_000 * 60)
        }

        result.exceptionOrNull()
            ?.let { cause ->
                ErrorReporter.getInstance().logException(
                    RuntimeException(
                        "Unable to get membership from auth token",
                        cause
                    )
                )
            }

        // Fall back to Firestore when the auth token does not provide the membership
        if (result.isFailure) {
            // Firestore is consulted only when the token lookup failed; a successful token read
            // skips it.
            result = runCatching {
                MembershipExpiryReader.INSTANCE.getExpiryFromFirestore(1_000 * 10)
            }
        }

        result.exceptionOrNull()
            ?.let { cause ->
                ErrorReporter.getInstance().logException(
                    RuntimeException(
                        "Unable to get membership from firestore",
                        cause
                    )
                )
            }

        return result
    }

    /**
     * Checks whether user has premium feature
     *
     * @param isPrimaryPlace Whether place is primary
     * @return True if:
     * - if place is primary
     * - if we couldn't fetch membership and attempts limit has reached
     * - if place is not primary and user has premium
     */
    private fun checkPremium(
        isPrimaryPlace: Boolean,
        geofenceId: String
    ): TriState {
        // Primary places skip the membership lookup entirely.
        if (isPrimaryPlace) return TriState.True

        val result = fetchMembership()

        // Once an expiry is fetched, the verdict is returned from inside let; only a failed fetch
        // reaches the attempt-limit check below.
        result
            .getOrNull()
            ?.let { expiryDate ->
                return if (MembershipExpiryReader.INSTANCE.isExpired(expiryDate)) {
                    TriState.True
                } else {
                    "Non-primary geofence triggered for user without Premium account [$geofenceId]"
                        .let { msg ->
                            Log.e(
                                "Geofence.TransitionNotificationSender",
                                msg
                            )
                            ErrorReporter.getInstance().logException(Exception(msg))
                        }
                    // Unregistering the geofence stops later transitions for this place from
                    // enqueuing more jobs.
                    removeGeofence(geofenceId)
                    TriState.False
                }
            }

        // Past the attempt limit, a membership that is still unknown is treated as allowed, so the
        // notification is sent rather than dropped.
        return if (isAttemptLimitReached()) {
            TriState.True
        } else {
            TriState.NA
        }
    }

    private fun removeGeofence(geofenceId: String) {
        geofenceManager.
        remove(listOf(geofenceId), null)
    }

    private fun notifyContacts(
        contacts: List<String>,
        place: Place,
        transitionType: Int,
        locationProvider: String,
        isLocationServiceEnabled: Boolean,
        triggeringLocation: Args.TriggerLocation?,
    ) {

        // With no contacts, no payload is built and no notification work is queued.
        if (contacts.isEmpty()) {
            return
        }

        val payload =
            buildPayload(
                place = place,
                transitionType = transitionType,
                locationProvider = locationProvider,
                isLocationServiceEnabled = isLocationServiceEnabled,
                triggeringLocation = triggeringLocation
            )

        val pushNotification = PushNotification.create(contacts, payload)

        val onTransitionNotification = OnTransition(pushNotification)

        // Sending happens in its own queued work; this job only hands it over, so success here
        // does not mean delivery.
        onTransitionNotification.enqueue(applicationContext)
    }

    override suspend fun doWork(): Result {
        val args =
            Args.fromWorkData(inputData)

        //Only the sender of the transition may notify its contacts
        if (AuthUtil.getCurrentUserId() != args.sender) {
            val msg = "Current user is not the sender of place transition"

            Log.e("Geofence.TransitionNotificationSender",
                msg
            )

            // The sender and place id go into the report as extra info; reading placeObj parses
            // the place JSON at this point.
            ErrorReporter.getInstance()
                .logExceptionWithInfo(
                    RuntimeException(msg),
                    "[sender: ${args.sender}] [place: ${args.placeObj.id}]"
                )

            // failure() ends the job without any retry or notification.
            return Result.failure()
        }

        //Handle premium feature
        return when (checkPremium(args.isPrimaryPlace, args.geofenceId)) {
            // NA means the membership is still unknown; retry reruns the job after the backoff
            // delay.
            TriState.NA -> Result.retry() //Not sure yet
            // False means the geofence was removed and nothing is sent; returning success stops
            // further retries.
            TriState.False -> Result.success()
            else -> {
                notifyContacts(
                    contacts = args.notifiers,
                    place = args.placeObj,
                    transitionType = args.transitionType,
                    locationProvider = args.locationProvider,
                    isLocationServiceEnabled = args.isLocationServiceEnabled,
                    triggeringLocation = args.triggeringLocation
                )

                Result.success()
            }
        }
    }
}
