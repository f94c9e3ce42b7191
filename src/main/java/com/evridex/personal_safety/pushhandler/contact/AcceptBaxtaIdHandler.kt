package com.evridex.personal_safety.pushhandler.contact

import android.app.PendingIntent
import android.util.Log
import app.device.NotificationHelper
import app.device.PendingIntentFlags
import app.push.NativeActionHandler
import app.userdata.UserSettings
import result.Results
import com.evridex.core.data.UploadUserSettingsProvider
import com.evridex.core.util.DeepLinkUtil
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonSyntaxException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import reporting.ErrorReporter
import java.util.concurrent.TimeUnit

/**
 * Handles operations for a Baxta ID that has been accepted
 * by the sender
 */
class AcceptBaxtaIdHandler : NativeActionHandler("Accept-Baxta-ID-Handler") {
    companion object {
        private val TAG = "Push_${AcceptBaxtaIdHandler::class.java.simpleName}"
    }

    /**
     * Shows a notification telling the user that the sender's
     * Baxta ID could not be associated automatically. Tapping it
     * lets the user manually associate the sender's Baxta ID with
     * one of their contacts
     */
    private fun notifyUnassociated() {
        val title = notificationTitle
        val url = DeepLinkUtil.ContactLinks.ConnectionLinks.buildSelectContactUrl(
            senderInfo.id, senderInfo.displayName)

        val intent = DeepLinkUtil.createDeepLinkIntent(context, url)
        // The URL hash is the request code, so each sender/name pair gets its own PendingIntent. A
        // repeat for the same URL reuses it, and FLAG_UPDATE_CURRENT refreshes its intent.
        val pendingIntent = PendingIntent.getActivity(
            context, url.hashCode(), intent,
            PendingIntentFlags.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT)

        val body = "Unable to automatically associate their Baxta Account. " +
            "Tap here to manually associate their account with a contact."

        val color = "f04141"
        val channelId = "PushPluginChannel"
        val notification = NotificationHelper.buildNotification(
            context, channelId, title, body, color)
            .setContentIntent(pendingIntent)
            .build()

        updateNotification(notification)
    }

    /**
     * Associates the sender's Baxta Id with a contact selected by
     * the user from a previous contact request.
     * An updated copy of the user settings is saved to the database
     * and uploaded.
     * @param payload Information sent from the contact who accepted
     * user's request
     * @return true if the Baxta Id was associated successfully
     */
    private fun associateBaxtaId(payload: AcceptIdPayload): Boolean {
        // Any failure returns false instead of throwing, so executeAction still shows the
        // manual-association notification.
        try {
            // Get the most recently saved UserSettings
            val theUserSettings = UserSettings.forUser(context, receiverId)
                ?: return false

            val jsonSettings = theUserSettings.settings
            // The contact is changed only in memory here. Returning false skips the save, so
            // nothing partial is stored.
            if (!updateContactBaxtaId(jsonSettings, payload))
                return false

            return saveUserSettings(theUserSettings)
        }
        catch (ex: Exception) {
            val senderId = senderInfo.id
            Log.e(TAG, "Unable to associated Baxta ID [cId: ${payload.contactId}]" +
                " [bId: $senderId]", ex)

            ErrorReporter.instance.report(ex)
            return false
        }
    }

    /**
     * Attempts to update a contact in the 'Contacts' property
     * of a UserSettings JSON object with a Baxta ID
     * @param userSettings UserSettings object to update
     * @param payload Data sent by sender with information on what
     * Baxta ID to associate with a contact
     * @return true if the UserSettings JSON object was modified
     */
    private fun updateContactBaxtaId(
        userSettings: JSONObject,
        payload: AcceptIdPayload)
    : Boolean {
        val contacts = userSettings.optJSONArray("Contacts")

        if (contacts == null) {
            Log.e(TAG, "'Contacts' property was not found in UserSettings")
            return false
        }

        val cIndex = findContactIndex(contacts, payload.contactId)
        if (cIndex == -1) {
            Log.w(TAG, "Could not find contact [id: ${payload.contactId}]")
            return false
        }

        // Cannot be null, because findContactIndex returned this index only after reading an
        // object at it.
        val jsonContact = contacts.optJSONObject(cIndex)
        jsonContact.put("baxtaId", payload.senderId)
        contacts.put(cIndex, jsonContact)

        return true
    }

    /**
     * Uploads the most recently saved UserSettings JSON object to the
     * cloud.
     * @return true if the user settings were uploaded successfully
     */
    private fun uploadUserSettings(): Boolean {
        val result = UploadUserSettingsProvider.uploadSettings(context)
        val uploadTask = Results.valueOrNull(result)
        if (uploadTask == null) {
            Log.w(TAG, "Unable to upload user settings", Results.errorOrNull(result))
            return false
        }
        // Tasks.await blocks the calling thread and throws if called on the main thread. A timeout
        // after 30 seconds throws too, which is caught and reported as false.
        try {
            // Wait for max 30 seconds for upload to complete
            Tasks.await(uploadTask, 30, TimeUnit.SECONDS)
            return true
        }
        catch (ex: Exception) {
            Log.w(TAG, "Unable to upload user settings", ex)
            return false
        }
    }

    /**
     * Attempts to find the index of a contact by an internal ID
     * @param contacts JSONArray of contacts
     * @param contactId ID of internalId field in contact
     * JSON object
     * @return Index to contact in array. Returns -1 if not found
     */
    private fun findContactIndex(
        contacts: JSONArray,
        contactId: String)
    : Int {
        val count = contacts.length()
        for (i in 0 until count) {
            val jsonContact = contacts.optJSONObject(i)
            // Contacts with no internalId read as "". AcceptIdPayload rejects a blank contactId,
            // so such contacts never match.
            val iId = jsonContact.optString("internalId", "")
            // When internalIds repeat, the first matching contact wins.
            if (iId == contactId) {
                return i
            }
        }
        return -1
    }

    private val notificationTitle: String
        get() {
            val title = notificationData
                .getLocalKey(true)

            // Falls back to the generated message when the push supplies a null or blank title.
            return if (title.isNullOrBlank())
                buildAcceptedMessage() else title
    }

    /**
     * Saves modified user settings in DB and uploads contents
     * to cloud
     * @param userSettings 'UserSettings' object to save
     * @return true if successful
     */
    private fun saveUserSettings(userSettings: UserSettings) : Boolean {
        if (!userSettings.save(context)) {
            // Log this error
            Log.e(TAG, "FAILED to save DB changes")
            return false
        }
        // The upload result is ignored. Once the local save succeeds, the association counts as
        // done even if the upload fails or times out.
        uploadUserSettings()
        return true
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @Serializable
    private class AcceptIdPayload (
        val senderId: String,
        val contactId: String) {

        /**
         * Runs after decoding. An absent field already fails in the decoder, and this rejects
         * fields that are present but empty or whitespace.
         */
        init {
            if (senderId.isBlank())
                throw IllegalArgumentException("Missing or empty 'senderId' property")

            if (contactId.isBlank())
                throw IllegalArgumentException("Missing or empty 'contactId' property")
        }

        companion object {
            fun fromJson(jsonString: String) =
                 Json.decodeFromString<AcceptIdPayload>(jsonString)
        }
    }

    /**
     * Executes the action
     * @return True when successful
     */
    override fun executeAction(): Boolean {
        // Inside this initializer the local name is not yet in scope, so payload.toString() reads
        // the inherited payload property.
        val payload = try {
            AcceptIdPayload.fromJson(payload.toString())
        }
        catch (ex: JsonSyntaxException) {
            Log.e(TAG, "Unable to convert from payload", ex)

            ErrorReporter.instance.report(ex)
            return false
        }
        catch (ex: IllegalArgumentException) {
            Log.e(TAG, "Payload is missing expected properties: " +
                ex.message, ex)

            ErrorReporter.instance.report(ex)
            return false
        }

        val success = associateBaxtaId(payload)
        // The notification is shown only on failure. A successful association posts nothing from
        // this handler.
        if (!success)
            notifyUnassociated()

        return success
    }

    /**
     * Build message saying that the contact accepted the request
     */
    private fun buildAcceptedMessage() : String {
        return "'${senderInfo.displayName}' has accepted your connection request"
    }
}
