package app.emergency.callback;

/** Told by EmergencyListener of each emergency. */
public interface EmergencyHandler {
    void onEmergency();
}
