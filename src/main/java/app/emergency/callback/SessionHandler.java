package app.emergency.callback;

/**
 * Told by SessionListener when the watched session was terminated or has finished.
 */
public interface SessionHandler {

    void onSessionTerminated();
    void onSessionFinished();
}
