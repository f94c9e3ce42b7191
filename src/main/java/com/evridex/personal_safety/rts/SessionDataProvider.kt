/*
 * Reads live-session data from Realtime Database and session records from Firestore. Each suspend
 * function moves to Dispatchers.IO, awaits one read and maps the result. The two helper objects
 * rebuild their references through getters on every access. getLiveSessionIdsForUser reads a
 * per-user map from the index node, while getLiveSessionView and getSession return null for a
 * missing node or document and otherwise set docId on the mapped object.
 */
package com.evridex.personal_safety.rts

import app.database.DatabaseProvider
import com.evridex.personal_safety.rts.model.LiveSessionView
import com.evridex.personal_safety.rts.model.Session
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import firestorehelpers.FirestoreReads
import firestorehelpers.MissingDocumentPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import rtdbhelpers.ReadPolicy
import rtdbhelpers.RtdbReads
import rts.UserRtsViewIndexes

object SessionDataProvider {

    object RtdbHelper {
        /**
         * A getter rather than a stored value, so DatabaseProvider.instance is consulted again on every
         * access.
         */
        val viewRef: DatabaseReference get() = DatabaseProvider.instance.getReference("/rtsView")

        /**
         * Index node whose children are keyed by user id, each holding a String-to-String map.
         */
        val indexAllowedVcRef: DatabaseReference get() = DatabaseProvider.instance.getReference("/rtsView/_index/allowedVc")
    }

    object CollectionHelper {
        /**
         * Getters, so Firebase.firestore is resolved again on each access instead of being held.
         */
        val sessionsCollection: CollectionReference get() = Firebase.firestore.collection("vc-sessions")
        val sessionSegmentsCollection: CollectionReference get() = Firebase.firestore.collection("vc-session-segments")
    }

    suspend fun getLiveSessionIdsForUser(
        userId: String,
        policy: ReadPolicy = ReadPolicy.DEFAULT,
    ): UserRtsViewIndexes? {
        return withContext(Dispatchers.IO) {
            RtdbReads.fetch(
                RtdbHelper.indexAllowedVcRef.child(userId),
                policy,
            ).await().getValue<Map<String, String>>(object : GenericTypeIndicator<Map<String, String>>() {})?.let {
                UserRtsViewIndexes.fromStrings(it, userId)
            }
        }
    }

    suspend fun getLiveSessionView(
        sessionId: String,
        policy: ReadPolicy,
    ): LiveSessionView? {
        return withContext(Dispatchers.IO) {
            RtdbReads.fetch(
                RtdbHelper.viewRef.child(sessionId),
                policy,
            )
                .await()
                .let { snapshot ->
                    if (snapshot.exists()) {
                        // The !! assumes every existing node maps to a LiveSessionView. docId is
                        // set from the node key, which equals sessionId.
                        snapshot.getValue<LiveSessionView>(object : GenericTypeIndicator<LiveSessionView>() {})!!.also { it.docId = snapshot.key!! }
                    } else {
                        null
                    }
                }
        }
    }

    suspend fun getSession(
        sessionId: String,
        source: Source
    ): Session? {
        return withContext(Dispatchers.IO) {
            // A null result passes through ?.let as null, and the exists() check also returns null
            // for a snapshot without data.
            FirestoreReads.getDocument(CollectionHelper.sessionsCollection.document(sessionId), source, MissingDocumentPolicy.ReturnNull)
                .await()
                ?.let { snapshot: DocumentSnapshot ->
                    if (snapshot.exists()) {
                        snapshot.toObject(Session::class.java)!!.also {
                            // docId is not part of the mapped fields, so it is copied from the
                            // document id.
                            it.docId = snapshot.id
                        }
                    } else {
                        null
                    }
                }
        }
    }

}
