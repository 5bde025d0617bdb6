package app.di;

import app.inject.InstanceFactory;
import app.inject.NullChecks;

public final class ProvideFirstFactory implements InstanceFactory<TelemetryReporter> {

    /**
     * The holder defers building the shared instance until getInstance first runs, and JVM class
     * initialization makes that thread-safe.
     */
    private static final class FirstSingletonHolder {
        private static final ProvideFirstFactory INSTANCE = new ProvideFirstFactory();
    }

    public static ProvideFirstFactory getInstance() {
        return FirstSingletonHolder.INSTANCE;
    }

    public static TelemetryReporter provideFirst() {
        return NullChecks.checkNotNull(
                ProviderFactories.createFirst(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TelemetryReporter get() {
        return provideFirst();
    }

}
