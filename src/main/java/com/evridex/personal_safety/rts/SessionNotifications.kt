/*
 * Posts and cancels notifications warning that location updates from a live session's owner have
 * stopped arriving. showInactive reads the session view from cache and resolves the owner's name
 * and avatar through the current user's saved contacts. It then builds and posts the notification
 * and returns its id, which the caller later passes to cancelNotification. Both resolvers log and
 * report a blank owner id instead of throwing, so a bad view still produces a notification.
 */
package com.evridex.personal_safety.rts

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import avatar.AvatarLoader
import com.evridex.personal_safety.rts.model.LiveSessionView
import app.device.BitmapUtils
import app.device.NotificationHelper
import app.device.TextUtilsKt.hasText
import reporting.ErrorReporter
import rtdbhelpers.ReadPolicy
import app.userdata.UserSettings

object SessionNotifications {

    /**
     * Without an explicit id, each call draws a random one. The caller must keep the returned id
     * to cancel that notification.
     */
    suspend fun showInactive(
        context: Context,
        tag: String,
        sessionId: String,
        notificationId: Int = NotificationHelper.randomNotificationId(),
    ): Int {
        // Throws IllegalArgumentException before any read when sessionId has no text.
        require(hasText(sessionId)) {"Session ID can not be empty"}

        // Reads only with ReadPolicy.CACHE. The !! throws NullPointerException when the view is
        // not found, so the session must already exist.
        val sessionView = SessionDataProvider.getLiveSessionView(sessionId, policy = ReadPolicy.CACHE)!!

        val ownerName = sessionView.resolveOwnerName(context, tag)
        val notification = NotificationHelper.buildNotification(
            context,
            "PushPluginChannel",
            "$ownerName - Connectivity issue",
            "You have not received a location update from $ownerName for a while." +
                    System.lineSeparator() +
                    "There may be connectivity issues between you and $ownerName. eg: One of you may not have access to the internet.",
            "488aff",
        )
        // The large icon is set only when a contact avatar loads, and it is cropped to a circle
        // first. Otherwise the notification has no large icon.
        sessionView.resolveOwnerAvatar(context, tag)?.let { contactAvatar ->
            notification.setLargeIcon(BitmapUtils.INSTANCE.cropToCircle(contactAvatar))
        }
        // build() must follow setLargeIcon, or the icon would be missing from the posted
        // notification.
        val finalNotification = notification.build()
        NotificationHelper.postNotification(context, finalNotification, notificationId)
        return notificationId
    }

    fun cancelNotification(
        appContext: Context,
        notificationId: Int
    ) {
        NotificationHelper.cancelNotification(appContext, notificationId)
    }

    private fun LiveSessionView.resolveOwnerName(context: Context, tag: String): String {
        val ownerId: String? = ownerId
        val ownerDisplayName: String? = ownerDisplayName

        // The name falls back from the saved contact's displayName, to a non-blank
        // ownerDisplayName, to "[Unknown contact]". A blank owner id skips the contact lookup and
        // is logged and recorded as an error.
        return if (ownerId.isNullOrBlank()) {
            Log.e(tag, "Invalid session view. Owner.id is null or blank")

            ErrorReporter.get().log("Invalid session view. Owner.id is null or blank [$docId]")
            ErrorReporter.get().recordException(IllegalStateException("Invalid session view. Owner.id is null or blank"))

            ownerDisplayName?.takeIf { it.isNotBlank() } ?: "[Unknown contact]"
        } else {
            // The lookup yields null when there are no settings for the current user or no
            // matching contact. For example, with no matching contact and ownerDisplayName "  ",
            // the name becomes "[Unknown contact]".
            val contact = UserSettings.forCurrentUser(context)?.getContactByBaxtaId(ownerId)
            contact?.displayName ?: ownerDisplayName?.takeIf { it.isNotBlank() } ?: "[Unknown contact]"
        }
    }

    /**
     * The avatar comes only from a saved contact, with no fallback image. A blank owner id is
     * logged and reported here as well as in resolveOwnerName, so one showInactive call reports it
     * twice.
     */
    private fun LiveSessionView.resolveOwnerAvatar(context: Context, tag: String): Bitmap? {
        val ownerId: String? = ownerId

        return if (ownerId.isNullOrBlank()) {
            Log.e(tag, "Invalid session view. Owner.id is null or blank")

            ErrorReporter.get().log("Invalid session view. Owner.id is null or blank [$docId]")
            ErrorReporter.get().recordException(IllegalStateException("Invalid session view. Owner.id is null or blank"))

            null
        } else {
            UserSettings.forCurrentUser(context)?.getContactByBaxtaId(ownerId)?.let {
                AvatarLoader.loadBitmap(context, it)
            }
        }
    }

}
