/*
 * Builds coroutine scopes whose uncaught failures are logged and reported instead of tearing down
 * the whole scope. createScope turns a tag into a logging handler and passes it to
 * createScopeWithHandler, which joins the dispatcher, a fresh supervisor job and the handler into
 * one context. createScope$default supplies Dispatchers.Default when the dispatcher argument is
 * left out.
 */
package app.device;

import android.util.Log;

import reporting.ErrorReporter;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class CoroutineScopes {
    private static final CoroutineExceptionHandler createExceptionHandler(final String tag) {
        // The handler is registered under the standard exception-handler key, so coroutines
        // launched in the scope find it when looking up their handler.
        CoroutineExceptionHandler.Key key = CoroutineExceptionHandler.Key;
        // Logs uncaught coroutine failures under the given tag and forwards them to the error reporter
        final class LoggingExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
            public LoggingExceptionHandler(CoroutineExceptionHandler.Key handlerKey) {
                super(handlerKey);
            }

            @Override
            public void handleException(CoroutineContext context, Throwable throwable) {
                // The message may be null, but the throwable passed last still puts the stack
                // trace in the log.
                Log.e(tag, throwable.getMessage(), throwable);
                ErrorReporter.Companion.getInstance().report(throwable);
            }
        }
        return new LoggingExceptionHandler(key);
    }

    public static final CoroutineScope createScope(String tag, CoroutineDispatcher dispatcher) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        return createScopeWithHandler(createExceptionHandler(tag), dispatcher);
    }

    public static final CoroutineScope createScopeWithHandler(CoroutineExceptionHandler exceptionHandler, CoroutineDispatcher dispatcher) {
        Intrinsics.checkNotNullParameter(exceptionHandler, "exceptionHandler");
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        // Each call creates a new SupervisorJob, so scopes never share cancellation, and a failed
        // child does not cancel its siblings or the scope.
        return CoroutineScopeKt.CoroutineScope(dispatcher.plus(SupervisorKt.SupervisorJob(null)).plus(exceptionHandler));
    }

    public static CoroutineScope createScope$default(String tag, CoroutineDispatcher dispatcher, int mask, Object marker) {
        // Bit 2 of the mask means the dispatcher argument was omitted
        if ((mask & 2) != 0) {
            // Example: a mask of 2 ends up on the default dispatcher whatever was passed, while a
            // mask of 0 keeps the given dispatcher.
            dispatcher = Dispatchers.getDefault();
        }
        return createScope(tag, dispatcher);
    }
}
