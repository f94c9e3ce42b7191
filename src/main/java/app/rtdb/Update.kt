/*
 * Runs updateChildren as a suspending call: completion gives Success, and any exception becomes a
 * Failure holding the DatabaseError built from it.
 */
package app.rtdb

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await
import result.Failure
import result.Result
import result.Success

/** updateChildren, its failure as a DatabaseError. */
suspend fun DatabaseReference.update(values: Map<String, Any?>): Result<Unit, DatabaseError> =
    try {
        // The unchecked cast only changes the static type; the same map, null values included,
        // goes to updateChildren.
        @Suppress("UNCHECKED_CAST")
        updateChildren(values as Map<String, Any>).await()
        Success(Unit)
    } catch (e: Exception) {
        Failure(DatabaseError.fromException(e))
    }
