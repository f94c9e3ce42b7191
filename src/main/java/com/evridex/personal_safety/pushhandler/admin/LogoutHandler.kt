/*
 * Handles a logout push by waiting 30 seconds under a wake lock, then unsubscribing the receiver
 * from push topics and signing out of Firebase Auth.
 */
package com.evridex.personal_safety.pushhandler.admin

import app.device.WakeLockHelper
import app.push.NativeActionHandler
import app.push.TopicSubscriber
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class LogoutHandler : NativeActionHandler("Logout-Handler") {

    companion object {}

    private suspend fun waitForMarkReceiveToComplete() {
        val delay = 30_000L
        // Holds a wake lock for the whole wait
        WakeLockHelper("Push_LogoutHandler").acquireWithTimeout(applicationContext, delay).use {
            delay(delay)
        }
    }

    override fun executeAction(): Boolean {
        // runBlocking blocks the calling thread for the full wait; the unsubscribe and sign-out
        // run only after it ends.
        runBlocking { waitForMarkReceiveToComplete() }

        TopicSubscriber.instance.unsubscribeUser(receiverId)
        FirebaseAuth.getInstance().signOut()

        return true
    }
}
