package rtdbhelpers

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

object RtdbReads {
    /**
     * DEFAULT reads from the server (and fails while offline); CACHE takes the first value a
     * listener gets, which is the locally kept copy when there is one.
     */
    fun fetch(ref: DatabaseReference, policy: ReadPolicy): Task<DataSnapshot> = when (policy) {
        ReadPolicy.DEFAULT -> ref.get()
        ReadPolicy.CACHE -> TaskCompletionSource<DataSnapshot>().also { tcs ->
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    tcs.trySetResult(snapshot)
                }

                override fun onCancelled(error: DatabaseError) {
                    tcs.trySetException(error.toException())
                }
            })
        }.task
    }
}
