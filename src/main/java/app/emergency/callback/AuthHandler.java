package app.emergency.callback;

/**
 * Callback run when authentication completes; it carries no result or error.
 */
public interface AuthHandler {

    void onComplete();
}
