package rtdbhelpers

import com.google.firebase.database.FirebaseDatabase

/**
 * The app's Realtime Database.
 */
object RtdbInstance {
    fun get(): FirebaseDatabase = FirebaseDatabase.getInstance()
}
