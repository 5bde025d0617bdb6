package app.di;

/**
 * Each method backs one provider factory, which rejects a null result.
 */
public abstract class ProviderFactories {

    static TelemetryReporter createFirst() {
        return new DefaultTelemetryReporter();
    }

    static TelemetryReporter createSecond() {
        return new ValueResolver();
    }
}
