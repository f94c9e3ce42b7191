/*
 * Lists the location provider kinds, each paired with a fixed integer code that getValue returns.
 */
package app.tracking.location;

public enum ProviderType {
    DISTANCE_FILTER_PROVIDER(0),
    ACTIVITY_PROVIDER(1),
    RAW_PROVIDER(2);

    private final int value;

    ProviderType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
