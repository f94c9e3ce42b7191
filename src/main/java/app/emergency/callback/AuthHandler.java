package app.emergency.callback;

/**
 * Told by AuthStateWatcher when no user is signed in.
 */
public interface AuthHandler {

    void onUserUnavailable();
}
