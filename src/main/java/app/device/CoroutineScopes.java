package app.device;

import android.util.Log;

import app.reporting.ErrorReporter;

import kotlinx.coroutines.f1_2;
import kotlinx.coroutines.k0_2;
import kotlinx.coroutines.l0_2;
import kotlinx.coroutines.p0_2;
import kotlinx.coroutines.q0_2;
import kotlinx.coroutines.z2_2;

import y8.r_2;

public final class CoroutineScopes {
    private static final l0_2 createExceptionHandler(final String tag) {
        l0_2.a_2 key = l0_2.e;
        // Logs uncaught coroutine failures under the given tag and forwards them to the error reporter
        final class LoggingExceptionHandler extends p8.a_2 implements l0_2 {
            public LoggingExceptionHandler(l0_2.a_2 handlerKey) {
                super(handlerKey);
            }

            @Override
            public void a0(p8.g_2 context, Throwable throwable) {
                Log.e(tag, throwable.getMessage(), throwable);
                // Reporting comes after logging, so the log entry is written even if reporting
                // throws.
                ErrorReporter.Companion.getInstance().report(throwable);
            }
        }
        return new LoggingExceptionHandler(key);
    }

    /**
     * Each call builds a new handler bound to this tag, so failures in the returned scope are
     * logged and reported under that tag.
     */
    public static final p0_2 createScope(String tag, k0_2 dispatcher) {
        r_2.e(tag, "tag");
        r_2.e(dispatcher, "dispatcher");
        return createScopeWithHandler(createExceptionHandler(tag), dispatcher);
    }

    public static final p0_2 createScopeWithHandler(l0_2 exceptionHandler, k0_2 dispatcher) {
        r_2.e(exceptionHandler, "exceptionHandler");
        r_2.e(dispatcher, "dispatcher");
        return q0_2.a(dispatcher.V(z2_2.b(null, 1, null)).V(exceptionHandler));
    }

    /**
     * Default-argument entry point: mask bits mark omitted arguments, and marker is never read.
     */
    public static p0_2 createScope$default(String tag, k0_2 dispatcher, int mask, Object marker) {
        // Bit 2 of the mask means the dispatcher argument was omitted
        if ((mask & 2) != 0) {
            dispatcher = f1_2.a();
        }
        return createScope(tag, dispatcher);
    }
}
