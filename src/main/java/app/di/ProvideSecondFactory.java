/*
 * Supplies a Clock through one shared factory instance. Each get builds a new uptime clock via
 * ProviderFactories and rejects a null result.
 */
package app.di;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.time.Clock;

public final class ProvideSecondFactory implements Factory<Clock> {

    /**
     * Initialized on the first getInstance call, so the one instance is created lazily and only
     * once.
     */
    private static final class SecondSingletonHolder {
        private static final ProvideSecondFactory INSTANCE = new ProvideSecondFactory();
    }

    public static ProvideSecondFactory getInstance() {
        return SecondSingletonHolder.INSTANCE;
    }

    public static Clock provideSecond() {
        // Throws a NullPointerException with this message if createSecond returns null.
        return Preconditions.checkNotNull(
                ProviderFactories.createSecond(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Clock get() {
        return provideSecond();
    }

}
