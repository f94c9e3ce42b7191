/*
 * Registers with the FirebaseAuth instance as soon as it is constructed and calls the handler's
 * onUserUnavailable on any auth state change that finds no current user. Calling close removes
 * that registration.
 */
package app.emergency;

import com.google.firebase.auth.FirebaseAuth;

import app.device.AuthUtil;
import app.emergency.callback.AuthHandler;

/**
 * Listens for user auth state and notifies [handler] when user is not available.
 */
public final class AuthStateWatcher implements AutoCloseable, FirebaseAuth.AuthStateListener {
    public static final AuthCompanion Companion = new AuthCompanion();
    private final AuthHandler handler;

    public AuthStateWatcher(AuthHandler handler) {
        this.handler = handler;
        FirebaseAuth.getInstance().addAuthStateListener(this);
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth auth) {
        // Checks AuthUtil rather than the passed auth, so every state change seen while signed out
        // fires the handler again.
        if (AuthUtil.getCurrentUser() == null) {
            handler.onUserUnavailable();
        }
    }

    @Override
    public void close() {
        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }

    /**
     * Watcher companion object.
     */
    public static final class AuthCompanion {
        private AuthCompanion() {
        }
    }
}
