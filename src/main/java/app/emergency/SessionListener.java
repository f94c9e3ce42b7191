/*
 * Watches one session document through a Firestore snapshot listener and tells the handler when
 * that session is terminated or finished. The constructor only stores the id and builds the log
 * tag. Nothing is attached until start registers the listener on that document in the sessions
 * collection, and stop or close detach it. Each snapshot is first checked for an error, a null
 * value or a missing document before it is mapped to a Session.
 */
package app.emergency;

import android.util.Log;

import com.evridex.personal_safety.rts.SessionDataProvider;
import com.evridex.personal_safety.rts.model.Session;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.Objects;

import app.emergency.callback.SessionHandler;
import reporting.ErrorReporter;

/**
 * Listens for session status and notifies [handler] when provided session is:
 * - finished
 * - terminated
 *
 * @param sessionId for which a session to watch.
 * @param handler for which to notify.
 * @see SessionHandler
 */
public final class SessionListener implements AutoCloseable, EventListener<DocumentSnapshot> {
    public static final SessionCompanion Companion = new SessionCompanion();
    private final String logTag;
    private final String sessionId;
    private final SessionHandler handler;

    /**
     * Null until start runs; it holds the handle that stop needs to detach the snapshot listener.
     */
    private ListenerRegistration registration;

    public SessionListener(String sessionId, SessionHandler handler) {
        this.sessionId = sessionId;
        this.handler = handler;
        this.logTag = "Rts.FirestoreUpdateProvider[" + sessionId + "]";
    }

    @Override
    public void onEvent(DocumentSnapshot value,
                        FirebaseFirestoreException error) {
        if (error != null) {
            Log.e(logTag, "Error listening to session doc " +
                    "[code: " + error.getCode() + "]", error);
            return;
        } else if (value == null) {
            final IllegalStateException uError = new IllegalStateException(
                    "Firestore SDK issue. Both `value` and `error` are null for `onEvent`");
            Log.e(logTag, "Unexpected error", uError);
            ErrorReporter.Companion.getInstance().report(uError);
            return;
        }

        Session session = null;
        if (value.exists()) {
            // requireNonNull makes a null mapping of an existing document throw, rather than being
            // treated like a missing document.
            session = Objects.requireNonNull(value.toObject(Session.class));
            session.setDocId(value.getId());
        }
        if (session == null) {
            // the doc does not exist
            return;
        }

        // A session flagged both terminated and finished reports only onSessionTerminated. A
        // session that is neither produces no call, so snapshots of a running session are ignored.
        if (session.wasTerminated()) {
            handler.onSessionTerminated();
        } else if (session.isFinished()) {
            handler.onSessionFinished();
        }
    }

    /**
     * Start listening to remote updates.
     */
    public final void start() {
        // registration also serves as the started flag, so a second start while attached throws
        // instead of adding a second listener.
        if (registration == null) {
            registration = SessionDataProvider.CollectionHelper.INSTANCE.getSessionsCollection()
                    .document(sessionId)
                    .addSnapshotListener(this);
        } else {
            throw new IllegalStateException("Already started");
        }
    }

    /**
     * Stop listening to remote updates.
     */
    public final void stop() {
        if (registration != null) {
            registration.remove();
        }
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Session listener companion object.
     */
    public static final class SessionCompanion {
        private SessionCompanion() {
        }
    }
}
