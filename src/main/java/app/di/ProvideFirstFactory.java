/*
 * Supplies a Clock through one shared factory instance. Each get builds a fresh wall-time clock
 * via ProviderFactories and rejects a null result.
 */
package app.di;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.time.Clock;

public final class ProvideFirstFactory implements Factory<Clock> {

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily and only once.
     */
    private static final class FirstSingletonHolder {
        private static final ProvideFirstFactory INSTANCE = new ProvideFirstFactory();
    }

    public static ProvideFirstFactory getInstance() {
        return FirstSingletonHolder.INSTANCE;
    }

    public static Clock provideFirst() {
        // checkNotNull throws a NullPointerException carrying this message if createFirst returns
        // null.
        return Preconditions.checkNotNull(
                ProviderFactories.createFirst(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Clock get() {
        return provideFirst();
    }

}
