package app.emergency.callback;

/**
 * Paired start and stop notifications for a session's lifecycle.
 */
public interface SessionHandler {

    void onStart();
    void onStop();
}
