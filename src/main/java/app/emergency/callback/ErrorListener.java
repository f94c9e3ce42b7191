/*
 * Receives Firestore errors and failures, each tagged with the affected document id, plus Realtime
 * Database errors.
 */
package app.emergency.callback;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.firestore.FirebaseFirestoreException;

/**
 * Callback for Firestore and Realtime Database errors.
 */
public interface ErrorListener {

    void onFirestoreError(FirebaseFirestoreException e, String docId);
    void onFirestoreFailure(FirebaseFirestoreException e, String docId);
    void onDatabaseError(DatabaseError error);

}
