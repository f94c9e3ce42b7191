/*
 * Subscribes to the default EventBus on construction and forwards each EmergencyEvent, such as
 * those posted by EmergencyTrigger, to the handler's onEmergency. Calling close unregisters it,
 * which stops delivery.
 */
package app.emergency;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.emergency.callback.EmergencyHandler;

/**
 * Listens for emergency events and notifies [handler].
 */
public final class EmergencyListener implements AutoCloseable {
    public static final EmergencyCompanion Companion = new EmergencyCompanion();
    private final EmergencyHandler handler;

    public EmergencyListener(EmergencyHandler handler) {
        this.handler = handler;
        EventBus.getDefault().register(this);
    }

    /**
     * ASYNC mode delivers on a background thread separate from the posting thread, so the handler
     * runs off both the poster's thread and the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public final void onEmergencyEvent(EmergencyEvent event) {
        new StringBuilder().append("onEmergency [").append(event).append(']');
        handler.onEmergency();
    }

    @Override
    public void close() {
        EventBus.getDefault().unregister(this);
    }

    public static final class EmergencyCompanion {
        private EmergencyCompanion() {
        }
    }
}
