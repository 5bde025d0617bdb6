/*
 * Deferred call returning LazyHandlers.computeResult for its captured target each time invoke
 * runs.
 */
package app.evvonor;

import functions.Computation;

class TargetResultCall implements Computation {
    private final LazyHandlers target;

    public TargetResultCall(LazyHandlers target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return LazyHandlers.computeResult(this.target);
    }
}
