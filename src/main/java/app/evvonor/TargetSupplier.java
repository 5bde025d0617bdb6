/*
 * Deferred call whose invoke returns LazyHandlers.supply applied to the target given at
 * construction.
 */
package app.evvonor;

import functions.Computation;

class TargetSupplier implements Computation {
    private final LazyHandlers target;

    public TargetSupplier(LazyHandlers target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return LazyHandlers.supply(this.target);
    }
}
