/*
 * Deferred call that, on each invoke, returns ResolveHandlers.resolveTarget for the target
 * captured at construction.
 */
package app.evvonor;

import functions.Computation;

class TargetResolveCall implements Computation {
    private final ResolveHandlers target;

    public TargetResolveCall(ResolveHandlers target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return ResolveHandlers.resolveTarget(this.target);
    }
}
