package com.evridex.personal_safety.pushhandler.connection

import android.app.PendingIntent
import android.util.Log
import app.device.NotificationHelper
import app.device.PendingIntentFlags
import app.push.NativeActionHandler
import app.userdata.UserSettings
import result.errorOrNull
import result.valueOrNull
import com.evridex.core.data.UploadUserSettingsProvider
import com.evridex.core.util.DeepLinkUtil
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonSyntaxException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import reporting.ErrorReporter
import java.util.concurrent.TimeUnit

/**
 * This handler stores the sender's Baxta ID on the local contact named in the payload. If that
 * cannot be done, it shows a notification that deep-links to manual contact selection.
 * executeAction returns true only when the change was saved locally.
 */
class AcceptedRequestHandler : NativeActionHandler("Connection-Accepted-Request-Handler") {
    override fun executeAction(): Boolean {
        // Make sure the provided payload is valid
        val payload: Payload
        try {
            payload = Payload.fromJson(this.payload.toString())
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "Unable to convert from payload", e)
            ErrorReporter.getInstance().recordExceptionWithMessage(e, "Unable to convert from payload")

            return false
        } catch (e: IllegalArgumentException) {
            val message = "Payload is missing expected properties: ${e.message}"

            Log.e(TAG, message, e)
            ErrorReporter.getInstance().recordExceptionWithMessage(e, message)

            return false
        }

        // Find the local contact and associate it with the provided Baxta ID
        val wasAssociated = associateBaxtaId(payload)

        // If we were unable to complete the association creation, we'll show a "failure"
        // notification so the user can fix things themselves later
        if (!wasAssociated) {
            showAssociationNotification()
        }

        // Indicate whether or not we were able to handle things automatically
        return wasAssociated
    }

    /**
     * Attempts to find the local contact model based on the provided [payload] and then
     * persists the sender's Baxta ID.
     *
     * @param payload The notification payload received
     *
     * @return True if the contact's BaxtaId was found and updated, otherwise false
     */
    private fun associateBaxtaId(payload: Payload): Boolean {
        // Any exception while loading, updating or saving counts as not associated, so the
        // fallback notification is still shown.
        return try {
            // Pull the user settings of the receiver
            val userSettings = UserSettings.forUser(context, receiverId) ?: return false

            // Update the contact
            if (!updateContactBaxtaId(userSettings, payload)) return false

            // Save the changes and upload user settings
            saveDbChanges(userSettings)
        } catch (e: Exception) {
            Log.e(TAG, "Unable to associated Baxta ID [cId: ${payload.contactId}] [bId: ${senderInfo.id}]", e)
            ErrorReporter.getInstance().recordException(e)

            false
        }
    }

    /**
     * Searches for the contact based on its locally generated [contactId] and updates the BaxtaId.
     *
     * @return True if the local contact was found and updated, otherwise false
     */
    private fun updateContactBaxtaId(userSettings: UserSettings, payload: Payload): Boolean {
        // Contacts are matched on the locally generated internalId, and only the first match is
        // updated.
        val contact = userSettings.contacts.firstOrNull { it.internalId == payload.contactId }
        if (contact == null) {
            Log.w(TAG, "Could not find contact [id: ${payload.contactId}]")

            return false
        }

        // We found the contact, so update its Baxta ID
        contact.baxtaId = senderInfo.id

        return true
    }

    /**
     * Handles saving the DB changes and uploading the user settings.
     *
     * @return True if the DB changes were saved, otherwise false
     */
    private fun saveDbChanges(userSettings: UserSettings): Boolean {
        // If the save fails, this returns before uploading, so settings that were not stored
        // locally are never uploaded.
        val changesSaved = userSettings.save(context)
        if (!changesSaved) {
            Log.e(TAG, "FAILED to save DB changes")

            return false
        }

        // Upload the user settings; the upload result is ignored
        uploadUserSettings()

        // This returns true even when the upload fails or times out. A failed upload does not
        // trigger the fallback notification.
        return true
    }

    /**
     * Uploads the most up-to-date user settings to the external data source.
     *
     * @return True if the upload finished, otherwise false
     */
    private fun uploadUserSettings(): Boolean {
        // Get the upload task, or log the error if it could not be started
        val uploadResult = UploadUserSettingsProvider.uploadSettings(context)
        val uploadTask = uploadResult
            .valueOrNull()
            ?: run {
                Log.w(TAG, "Unable to upload user settings", uploadResult.errorOrNull())

                return false
            }

        // Wait up to 30 seconds for the upload to finish
        try {
            // This blocks the calling thread for up to 30 seconds. Tasks.await throws if called on
            // the main thread, and a timeout surfaces as an exception caught below.
            Tasks.await(uploadTask, 30, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to upload user settings", e)

            return false
        }

        return true
    }

    /**
     * Attempts to resolve the title based on the notification's title.
     */
    private val title: String
        get() {
            // First try to resolve the notification's title
            val title = notificationData.getLocalKey(true)
            // A null, empty or whitespace-only resolved title falls back to the sender-name title.
            if (title.isNullOrBlank()) {
                // Resolution failed, so build our own
                return buildDefaultTitle()
            }

            return title
        }

    /**
     * Displays a notification indicating that some action needs to be taken to allow the app to
     * associate Baxta IDs.
     */
    private fun showAssociationNotification() {
        val title = title
        val message = "Unable to automatically associate their Baxta Account. Tap here to manually associate their account with a contact."

        // Build the "on click" intent
        val deepLinkUrl =
            DeepLinkUtil.ContactLinks.ConnectionLinks.buildSelectContactUrl(senderInfo.id, senderInfo.displayName)
        val deepLinkIntent = DeepLinkUtil.createDeepLinkIntent(context, deepLinkUrl)
        // The request code is derived from the URL, so notifications for different senders keep
        // separate PendingIntents. A repeat for the same URL replaces its extras via
        // FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(
            context,
            deepLinkUrl.hashCode(),
            deepLinkIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.getImmutableFlag()
        )

        val notification = NotificationHelper.buildNotification(
            context,
            "PushPluginChannel",
            title,
            message,
            "f04141"
        )
            .setContentIntent(pendingIntent)
            .build()

        updateNotification(notification)
    }

    /**
     * Creates the default title in the absence of being able to resolve it from the notification's payload.
     */
    private fun buildDefaultTitle(): String {
        // Build up our own title, but utilize the provided contact name
        return "'${senderInfo.displayName}' has accepted your connection request"
    }

    @Serializable
    private class Payload(
        val contactId: String
    ) {
        init {
            // Blank values fail here as well as missing ones, and the resulting
            // IllegalArgumentException is handled in executeAction.
            require(contactId.isNotBlank()) { "Missing or empty 'contactId' property" }
        }

        companion object {
            fun fromJson(jsonString: String) = Json.decodeFromString<Payload>(jsonString)
        }
    }

    companion object {
        private val TAG = "Push_Connection.${AcceptedRequestHandler::class.java.simpleName}"
    }
}
