package firestorehelpers

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source

object FirestoreReads {
    /**
     * Reads the document from the given source; under [MissingDocumentPolicy.ReturnNull] a
     * document that does not exist gives null.
     */
    fun getDocument(ref: DocumentReference, source: Source, policy: MissingDocumentPolicy): Task<DocumentSnapshot?> =
        ref.get(source).continueWith { task ->
            val snapshot = task.result
            if (policy == MissingDocumentPolicy.ReturnNull && !snapshot.exists()) null else snapshot
        }
}
