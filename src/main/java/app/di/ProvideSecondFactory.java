package app.di;

import app.inject.InstanceFactory;
import app.inject.NullChecks;

public final class ProvideSecondFactory implements InstanceFactory<TelemetryReporter> {

    private static final class SecondSingletonHolder {
        private static final ProvideSecondFactory INSTANCE = new ProvideSecondFactory();
    }

    public static ProvideSecondFactory getInstance() {
        return SecondSingletonHolder.INSTANCE;
    }

    /**
     * Builds a new reporter on every call. A null from createSecond becomes an exception carrying
     * the message below.
     */
    public static TelemetryReporter provideSecond() {
        return NullChecks.checkNotNull(
                ProviderFactories.createSecond(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TelemetryReporter get() {
        return provideSecond();
    }

}
