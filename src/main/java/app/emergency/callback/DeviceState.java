package app.emergency.callback;

/** Told of the device's battery, location-setting and idle changes during a tracking session. */
public interface DeviceState {
    void onBatteryLow(float battery);

    void onGpsStateChanged(boolean state);

    void onDeviceIdleChanged(boolean state);
}
