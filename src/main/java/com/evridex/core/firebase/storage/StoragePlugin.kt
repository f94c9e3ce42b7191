package com.evridex.core.firebase.storage

import android.net.Uri
import android.util.Log
import by.chemerisuk.cordova.support.CordovaMethod
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin
import com.evridex.core.util.cordova.BaseCordovaPlugin
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.apache.cordova.CallbackContext
import storage.StorageUpload

@Suppress("unused","MemberVisibilityCanBePrivate")
class StoragePlugin : BaseCordovaPlugin() {

    @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
    @Suppress("unused")
    private fun uploadFile(
        path: String,
        fileUri: String,
        timeout: Int?,
        callbackContext: CallbackContext
    ) {

        val uri = Uri.parse(fileUri)

        val task = StorageUpload.uploadFile(path, uri)

        try {

            runBlocking {
                // A null timeout falls back to 30_000 ms. When the limit expires, withTimeout
                // throws a TimeoutCancellationException, which the catch below handles like any
                // other failure.
                withTimeout((timeout ?: 30_000).toLong()) {
                    task.await()
                }
            }

            callbackContext.success()
        } catch (e: Exception) {
            Log.e(TAG, "Unable to upload file to storage", e)
            callbackContext.error(e.message)
            // Cancels the upload task so that it does not keep running after JavaScript has
            // already received the error.
            task.cancel()
        }
    }

    @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
    @Suppress("unused")
    private fun getDefaultBucketUri(callbackContext: CallbackContext) {
        callbackContext.success("gs://${Firebase.storage.reference.bucket}")
    }

    companion object {
        private const val TAG = "Firebase.StoragePlugin"
    }
}
