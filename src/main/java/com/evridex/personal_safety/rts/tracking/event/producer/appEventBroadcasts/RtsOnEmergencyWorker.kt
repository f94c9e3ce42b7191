/*
 * Runs as a background job after an emergency broadcast: it may start or join a real-time tracking
 * session, give the chosen contacts' phone numbers access to it, and then post the emergency with
 * its trigger method. enqueue stores only the trigger in the work input. doWork finds the
 * signed-in user and their settings, then process sets up the session before it posts the
 * emergency. The setup reads the shared TrackingService.state: it starts a session only when
 * tracking is Idle, then waits for the Tracking state to learn the session id, which may belong to
 * a session started elsewhere.
 */
package com.evridex.personal_safety.rts.tracking.event.producer.appEventBroadcasts

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import app.device.AuthUtil
import app.device.DeviceInfo
import app.device.TextUtilsKt.hasText
import app.emergency.EmergencyTrigger
import app.settings.RtsSettings
import app.tracking.TrackingProvider
import app.userdata.UserSettings

import com.evridex.personal_safety.emergency.EmergencyProvider
import com.evridex.personal_safety.rts.SessionDataProvider
import com.evridex.personal_safety.rts.model.Session
import com.evridex.personal_safety.rts.model.SessionOwner
import com.evridex.personal_safety.rts.model.SessionRate
import com.evridex.personal_safety.rts.tracking.TrackingService
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Source

import emergency.broadcast.EmergencyBroadcasts

import firestorehelpers.FirestoreReads.getDocument
import firestorehelpers.MissingDocumentPolicy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

import java.util.concurrent.TimeUnit

import reporting.ErrorReporter

class RtsOnEmergencyWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(
    context, workerParams
) {

    companion object {

        /**
         * Only the trigger's value string goes into the work input; parsePayload turns it back
         * into a TriggerMethod.
         */
        private const val KEY_TRIGGER = "trigger"

        private fun allowedVcKey() = "allowed_vc"

        private fun buildInputData(payload: EmergencyBroadcasts.Payload) =
            workDataOf(KEY_TRIGGER to payload.trigger.value)

        /**
         * When the key is absent, the UNKNOWN value is parsed instead, so a payload is always
         * built.
         */
        private fun parsePayload(data: Data) = EmergencyBroadcasts.Payload(
            EmergencyProvider.TriggerMethod.fromValue(
                data.getString(KEY_TRIGGER) ?: EmergencyProvider.TriggerMethod.UNKNOWN.value
            )
        )

        fun enqueue(context: Context, payload: EmergencyBroadcasts.Payload) {
            val inputData = buildInputData(payload)
            // The exponential backoff starts at 30 seconds and applies only when the work asks to
            // be retried.
            val request = OneTimeWorkRequestBuilder<RtsOnEmergencyWorker>()
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context).enqueue(request)
        }
    }

    /* worker main */
    override suspend fun doWork(): Result {
        // With no signed-in user the work fails at once, and the emergency is neither tracked nor
        // posted.
        val currentUser = AuthUtil.getCurrentUser() ?: run {
            Log.e("Rts.OnEmergencyWorker", "No starting session. No user")
            return Result.failure()
        }

        val userSettings = UserSettings.forUser(applicationContext, currentUser.uid)!!

        // An exception from parsing, session setup or posting is reported and fails the work;
        // success means both steps of process finished.
        try {
            val payload = parsePayload(inputData)

            process(currentUser, payload, userSettings)
        } catch (e: Exception) {
            ErrorReporter.instance.report(e, "Failed to associate emergency RTS")
            return Result.failure()
        }
        return Result.success()
    }

    private suspend fun process(
        currentUser: FirebaseUser, payload: EmergencyBroadcasts.Payload, userSettings: UserSettings
    ) {
        // Setup runs first and can suspend for up to a minute while waiting for tracking; if it
        // throws, handleTrigger never runs.
        startSessionIfEnabled(currentUser, userSettings)
        handleTrigger(payload.trigger)
    }

    private suspend fun startSessionIfEnabled(
        currentUser: FirebaseUser, userSettings: UserSettings
    ) {
        val rtsSettings = userSettings.emergencySettings.rtsSettings
        // Returns when there are no RTS settings or they are disabled; process still posts the
        // emergency afterwards.
        if (!(rtsSettings?.enabled ?: return)) return

        val invitees = getInviteePhones(userSettings)

        // A session is created only from Idle; any other state is left alone and simply waited on
        // below.
        if (TrackingService.state.value is TrackingService.SessionState.Idle) {
            startTracking(currentUser, invitees)
        }
        // Suspends until the tracking state becomes Tracking, whether started here or elsewhere.
        // Without tracking after a minute no invitees are added, and the emergency is still posted.
        val sessionId = waitUntilTracking() ?: return

        val sessionRef = SessionDataProvider.CollectionHelper.sessionsCollection
            .document(sessionId)
        // This also grants access on sessions that were not started here, for example when
        // tracking was already running.
        addInvitees(sessionRef, invitees)
    }

    private fun handleTrigger(trigger: EmergencyProvider.TriggerMethod) {
        EmergencyTrigger.instance.postEmergency(trigger.value)
    }

    private fun createSession(currentUser: FirebaseUser, invitees: List<String>): String {
        val owner = SessionOwner(currentUser.uid, currentUser.displayName)
        val deviceId = DeviceInfo.instance.compositeId

        val newSessionData = Session.createSessionData(
            owner,
            deviceId,
            "Emergency",
            invitees,
            SessionRate.ofSeconds(Session.defaultSampleRateInSec),
            SessionRate.ofSeconds(Session.defaultSyncRateInSec)
        )

        // document() makes a new id on the client, so the id can be returned while the set write
        // is not awaited.
        val sessionRef =
            SessionDataProvider.CollectionHelper.sessionsCollection.document()
        sessionRef.set(newSessionData)
        return sessionRef.id
    }

    private suspend fun startTracking(currentUser: FirebaseUser, invitees: List<String>) {
        val sessionId = createSession(currentUser, invitees)

        TrackingProvider.startSession(applicationContext, sessionId)
    }

    /**
     * Checks the locally cached session only; a document that is missing or not cached gives
     * false, so addInvitees then writes.
     */
    private suspend fun alreadyHasInvitees(
        sessionRef: DocumentReference, invitees: List<String>
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // Read from the local cache only; a missing document yields null
            val cachedSnapshot = getDocument(
                sessionRef, Source.CACHE, MissingDocumentPolicy.ReturnNull
            ).await()
            val session = cachedSnapshot?.let {
                if (!it.exists()) {
                    null
                } else {
                    @Suppress("RemoveExplicitTypeArguments")
                    it.toObject<Session>(Session::class.java)!!.also {
                        it.docId = cachedSnapshot.id
                    }
                }
            }
            session?.let {
                // True only when every invitee is already in the allowed list
                val missingPhones = invitees.asSequence().minus(it.allowed_vc.orEmpty())
                return@withContext !missingPhones.any()
            } ?: false
        }
    }

    private suspend fun addInvitees(sessionRef: DocumentReference, invitees: List<String>) {
        val alreadyHasInvitees = alreadyHasInvitees(sessionRef, invitees)
        if (alreadyHasInvitees) return
        // arrayUnion adds only the values that are not already in allowed_vc, so a repeated update
        // does not duplicate entries.
        sessionRef.update(
            allowedVcKey(), FieldValue.arrayUnion(*invitees.toTypedArray())
        )
    }

    private suspend fun waitUntilTracking(): String? {
        return withContext(Dispatchers.IO) {
            // The cast holds because first only returns a value matching the Tracking check; null
            // when the state has not become Tracking within a minute.
            val trackingState = withTimeoutOrNull(60_000L) {
                TrackingService.state.first { it is TrackingService.SessionState.Tracking }
            } as TrackingService.SessionState.Tracking?
            trackingState?.sessionId
        }
    }

    private fun getInviteePhones(userSettings: UserSettings): List<String> {
        val rtsSettings = userSettings.emergencySettings.rtsSettings
        // When there are no settings or no group, emergency contacts are used, and UNKNOWN is
        // treated the same way.
        val contactGroup =
            rtsSettings?.rtsContactGroup ?: RtsSettings.RtsContactGroup.EmergencyContacts
        // Example: AllContacts with numbers ["555", ""] gives ["555"], because numbers without
        // text are dropped.
        val phones = when (contactGroup) {
            RtsSettings.RtsContactGroup.AllContacts -> (userSettings.contacts.toList())
            RtsSettings.RtsContactGroup.UNKNOWN,
            RtsSettings.RtsContactGroup.EmergencyContacts ->
                EmergencyProvider.getEmergencyContacts(userSettings)

        }.map { it.phoneNumber }.filter { phone -> hasText(phone) }
        return phones
    }
}
