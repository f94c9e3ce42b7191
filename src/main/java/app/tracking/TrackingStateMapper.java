/*
 * Turns the tracking service's session state into the provider's session state. Only a Tracking
 * state becomes Active, carrying its session id; every other value, including null, becomes
 * Inactive.
 */
package app.tracking;

import com.evridex.personal_safety.rts.tracking.TrackingService;

public final class TrackingStateMapper {

    private static final TrackingProvider.SessionState toStateInternal(TrackingService.SessionState state) {
        TrackingProvider.SessionState result;
        // instanceof is false for null, so a null state falls through to Inactive.
        if (state instanceof TrackingService.SessionState.Tracking) {
            TrackingService.SessionState.Tracking tracking = (TrackingService.SessionState.Tracking) state;
            result = new TrackingProvider.SessionState.Active(tracking.getSessionId());
        } else {
            result = TrackingProvider.SessionState.Inactive.INSTANCE;
        }

        return result;
    }

    public static final TrackingProvider.SessionState mapState(TrackingService.SessionState state) {
        return toStateInternal(state);
    }
}
