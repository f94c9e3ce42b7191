/*
 * Lifecycle controls for tracking (start, pause, stop, refresh, cancelJobs), plus access to the
 * context, coroutine scope, retry count and error display. TrackingHostDefaults fills in omitted
 * showError arguments.
 */
package app.tracking;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

public interface TrackingHost {
    void start();

    void pause();

    void stop();

    void refresh();

    int getRetryCount();

    Context getContext();

    CoroutineScope getScope();

    void cancelJobs();

    void showError(String context, String message, Throwable error);

    public static final class TrackingHostDefaults {
        // Applies the default arguments of showError selected by the bit mask
        public static void showErrorWithDefaults(TrackingHost host, String context, String message, Throwable error, int mask, Object marker) {
            // A non-null marker is rejected with an exception before any defaults are applied.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showError");
            } else {
                // Bit 2 stands for an omitted message and bit 4 for an omitted error; mask 6
                // clears both, while context is always passed through.
                if ((mask & 2) != 0) {
                    message = null;
                }

                if ((mask & 4) != 0) {
                    error = null;
                }

                host.showError(context, message, error);
            }
        }
    }
}
