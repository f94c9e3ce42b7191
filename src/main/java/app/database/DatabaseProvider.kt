package app.database

import com.google.firebase.database.FirebaseDatabase

/** The app's Realtime Database: DatabaseProvider.getInstance() from Java, `instance` from Kotlin. */
object DatabaseProvider {
    @JvmStatic
    val instance: FirebaseDatabase
        get() = FirebaseDatabase.getInstance()
}
