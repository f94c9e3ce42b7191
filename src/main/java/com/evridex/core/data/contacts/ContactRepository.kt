package com.evridex.core.data.contacts

import android.content.Context
import app.userdata.Contact
import app.userdata.UserSettings

/** The signed-in user's contacts, looked up by their Baxta ID. */
class ContactRepository private constructor(private val context: Context) {
    fun findById(id: String): Contact? = UserSettings.forCurrentUser(context)?.getContactByBaxtaId(id)

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = ContactRepository(context.applicationContext)
    }
}
