/*
 * Reads a stored expiry time and, while it is still in the future, writes the same value back
 * through the storage. Any failure of that write is reported rather than allowed to propagate.
 */
package app.expiry;

import android.content.Context;

import alarm.ExpiryStorage;

import reporting.ErrorReporter;

import kotlin.jvm.internal.Intrinsics;

public final class ExpiryChecker {
    public static final ExpiryChecker instance = new ExpiryChecker();

    public final void enforceExpiry(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        ExpiryStorage storage = ExpiryStorage.INSTANCE;
        long storedExpiry = storage.getExpiry(appContext);
        long now = System.currentTimeMillis();
        // An expiry equal to or earlier than now leaves storage untouched.
        if (storedExpiry > now) {
            try {
                storage.setExpiry(appContext, storedExpiry);
            } catch (Throwable exception) {
                ErrorReporter.Companion.getInstance().reportException(exception);
            }
        }
    }

    private ExpiryChecker() {
    }
}
