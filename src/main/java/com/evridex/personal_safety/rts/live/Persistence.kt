/*
 * Keeps a per-session connection Status in a private SharedPreferences file, one entry per session
 * id whose value is the Status encoded as JSON. Writers encode through Status.toJson and store the
 * string, readers check the key and decode the string back, and the clear methods drop entries by
 * key. Each call opens the same preferences file, so the object holds no state of its own.
 */
package com.evridex.personal_safety.rts.live

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import androidx.core.content.edit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object Persistence {
    @Keep
    @Serializable
    internal data class Status(
        var notId: Int? = null
    ){
        /**
         * A session counts as having an issue exactly when a notId is stored; the default null
         * means no issue.
         */
        val hasIssue: Boolean get() = notId != null

        companion object{
            private val json by lazy { Json { useArrayPolymorphism = true } }
            fun fromJson(jsonString: String): Status {
                return json.decodeFromString<Status>(jsonString)
            }
            fun toJson(status: Status): String {
                return json.encodeToString(status)
            }
        }
    }

    fun clearSession(context: Context, sessionId: String){
        val p = getPreferences(context)
        // An absent key returns early, so no edit is started.
        if(!p.contains(sessionId)) return
        p.edit {
            remove(sessionId)
        }
    }
    fun clearSessions(context: Context, sessionIds: Collection<String>){
        if(sessionIds.isEmpty()) return
        // A single id goes through clearSession, which first checks that the key exists; two or
        // more ids are removed in one edit without that check.
        if(sessionIds.size==1){
            return clearSession(context = context, sessionId = sessionIds.first())
        }
        val p = getPreferences(context)
        p.edit {
            sessionIds.forEach {
                remove(it)
            }
        }
    }

    fun getStatus(context: Context, sessionId: String): Status? {
        val p = getPreferences(context)
        if(!containsSession(p, sessionId)) return null
        val jsonStr = p.getString(sessionId,"")
        // A stored empty or blank string reads the same as a missing session, giving null instead
        // of a decode attempt.
        if(jsonStr.isNullOrBlank()) return null
        return Status.fromJson(jsonStr)
    }

    fun setStatus(context: Context, sessionId: String, status: Status){
        val jsonStr = Status.toJson(status)
        val p = getPreferences(context)
        p.edit {
            putString(sessionId, jsonStr)
        }
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("rts_live_connectionStatus", Context.MODE_PRIVATE)
    }
    @Suppress("SameParameterValue")
    private fun containsSession(p: SharedPreferences, sessionId: String): Boolean {
        return p.contains(sessionId)
    }

    /**
     * Returns the keys of every entry in the file, which setStatus fills with session ids.
     */
    fun getSessionIds(context: Context): Set<String> = getPreferences(context).all.keys

    fun hasSession(context: Context, sessionId: String): Boolean{
        val p = getPreferences(context)
        return containsSession(p, sessionId)
    }
}
