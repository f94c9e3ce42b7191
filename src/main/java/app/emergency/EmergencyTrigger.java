/*
 * Singleton that wraps a trigger string in an EmergencyEvent and posts it to the default EventBus.
 */
package app.emergency;

import org.greenrobot.eventbus.EventBus;

public final class EmergencyTrigger {
    public static final EmergencyTrigger instance = new EmergencyTrigger();

    public final void postEmergency(String trigger) {
        EventBus.getDefault().post(new EmergencyEvent(trigger));
    }

    private EmergencyTrigger() {
    }
}
