package app.expiry;

import android.content.Context;

import f4.ExpiryStorage;

import m8.Result;
import m8.ResultKt;
import m8.Unit;

import v3.ErrorReporter;

import y8.Intrinsics;

public final class ExpiryChecker {
    public static final ExpiryChecker instance = new ExpiryChecker();

    public final void enforceExpiry(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        ExpiryStorage storage = ExpiryStorage.instance;
        long storedExpiry = storage.getExpiry(appContext);
        long now = System.currentTimeMillis();
        // Only an expiry later than now is written back. A past or equal expiry is left untouched.
        if (storedExpiry > now) {
            Object result;
            try {
                storage.setExpiry(appContext, storedExpiry);
                result = Result.b(Unit.INSTANCE);
            } catch (Throwable error) {
                result = Result.b(ResultKt.createFailure(error));
            }
            Throwable exception = Result.e(result);
            // A failed write is reported and not rethrown, so the caller never sees it.
            if (exception != null) {
                ErrorReporter.Companion.getInstance().reportException(exception);
            }
        }
    }

    private ExpiryChecker() {
    }
}
