package events;

import android.content.Context;

import analytics.AnalyticsHelper;

/** Sets up the analytics that the app's events are logged to. */
public final class EventTracker {
    private EventTracker() {
    }

    public static void init(Context context) {
        AnalyticsHelper.getInstance(context.getApplicationContext());
    }
}
