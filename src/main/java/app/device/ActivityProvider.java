package app.device;

import android.app.Activity;

/**
 * Provider used to resolve the current {@link Activity} on demand.
 */
public interface ActivityProvider {
    /**
     * Queried on every layout change. A null result yields snapshots without window insets.
     */
    Activity onReturnActivity();
}
