/*
 * Converts a Firestore query snapshot into a single multipart Cordova result. Each document and
 * each document change is turned into JSON in its own async child. Each part is an OK result
 * tagged with "property" and "arrIndex". The parts are then awaited in list order and combined,
 * and the blocking variant runs the same work on the calling thread.
 */
package firestore.helper

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.apache.cordova.PluginResult
import org.json.JSONObject

/**
 * Builds one change part in which arrIndex is the position in the change list and value holds the
 * change's JSON.
 */
private fun CoroutineScope.createDocumentChangeResultAsync(
    index: Int,
    change: DocumentChange
) = async {
        val obj = change.toJson()
        val result = JSONObject()
        result.put("property", "docChanges")
        result.put("arrIndex", index)
        result.put("value", obj)
        PluginResult(PluginResult.Status.OK, result)
    }

private fun CoroutineScope.createDocumentResultAsync(
    index: Int,
    snapshot: QueryDocumentSnapshot,
    behaviour: DocumentSnapshot.ServerTimestampBehavior
) = async {
        val obj = snapshot.toJSONObject(behaviour)
        val result = JSONObject()
        result.put("property", "docs")
        result.put("arrIndex", index)
        result.put("value", obj)
        PluginResult(PluginResult.Status.OK, result)
    }

suspend fun toMultipartPluginResult(
    value: QuerySnapshot,
    metadataChanges: MetadataChanges,
    serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior,
    keepCallback: Boolean
): PluginResult = coroutineScope {
    val deferredResults = mutableListOf<Deferred<PluginResult>>()
    PluginLogger.log("FirestorePlugin", "Creating query snapshot result")

    // One part per document, followed by one part per document change
    value.mapIndexed { index, doc ->
        createDocumentResultAsync(index, doc, serverTimestampBehavior)
    }.run(deferredResults::addAll)

    // Change indices start again at 0, so for 2 documents and 1 change the parts are docs/0,
    // docs/1 and docChanges/0, told apart by property.
    value
        .getDocumentChanges(metadataChanges)
        .mapIndexed { index, change ->
            createDocumentChangeResultAsync(index, change)
        }.run(deferredResults::addAll)

    // awaitAll keeps list order, so document parts come before change parts no matter which child
    // finishes first.
    val pluginResults = deferredResults.awaitAll()
    PluginResult(PluginResult.Status.OK, pluginResults)
        .also {
            // Setting keepCallback keeps the Cordova callback open so that later snapshots can be
            // delivered to it.
            it.keepCallback = keepCallback
        }
}

/**
 * runBlocking blocks the calling thread, and the async children share its event loop, so the
 * conversions run one after another on that thread.
 */
fun toMultipartPluginResultSync(
    value: QuerySnapshot,
    metadataChanges: MetadataChanges,
    serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior,
    keepCallback: Boolean
): PluginResult = runBlocking {
    toMultipartPluginResult(value, metadataChanges, serverTimestampBehavior, keepCallback)
}
