/*
 * Absorbs throwables passed to handle. Once enable has run, each handled throwable marks its
 * object in a weakly keyed set that isReported reads. It is logged and sent when crash reporting
 * is configured on, then goes to rethrowOnMainThread. Before enable, handle does nothing.
 */
package app.crash2;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.config.CrashConfig;
import app.crash.CrashLogger;
import app.crash.CrashReporter;

import y8.Intrinsics;

public final class CrashShield {

    private static boolean enabled = false;

    public static final CrashShield INSTANCE = new CrashShield();

    /**
     * Weak keys let reported objects be garbage collected, and the synchronized wrapper lets
     * handle and isReported run on different threads.
     */
    private final static Set<Object> reported = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static void enable() {
        enabled = true;
    }

    public static boolean isDebug() {
        return false;
    }

    public final static void handle(Throwable throwable, Object o) {
        Intrinsics.e(o, "o");
        if (!enabled) {
            return;
        }

        // Recorded even when crash reporting is off, so isReported still returns true for this
        // object.
        reported.add(o);
        if (CrashConfig.isCrashReportEnabled()) {
            CrashLogger.log(throwable);
            CrashReporter.Sender.create(throwable, CrashReporter.Source.CrashShield).send();
        }

        rethrowOnMainThread(throwable);
    }

    public static boolean isReported(Object o) {
        Intrinsics.e(o, "o");
        return reported.contains(o);
    }

    public static void rethrowOnMainThread(Throwable throwable) {
        if (isDebug()) {
            // The throw inside the posted runnable crashes the main thread rather than the
            // caller's thread, and it runs only when isDebug returns true.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    throw new RuntimeException(throwable);
                }
            });
        }
    }

    private CrashShield() {
    }
}
