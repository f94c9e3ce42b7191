package app.tracking.location;

/**
 * Lifecycle and configuration of a location provider; its events come from getEventProducer.
 */
public interface ConfigurableProvider {
    boolean isStarted();

    void onStart();

    void onStop();

    void onDestroy();

    void updateConfig(LocationConfig2 config);

    ProviderType getProviderType();

    EventProducer getEventProducer();
}
