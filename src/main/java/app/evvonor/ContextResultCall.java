/*
 * Wraps LazyHandlers.computeContext as a Computation, holding its target and call context until
 * invoke passes both through and returns the result.
 */
package app.evvonor;

import contexts.CallContext;
import functions.Computation;

class ContextResultCall implements Computation {
    private final LazyHandlers target;
    private final CallContext context;

    public ContextResultCall(LazyHandlers target, CallContext context) {
        this.target = target;
        this.context = context;
    }

    @Override
    public Object invoke() {
        return LazyHandlers.computeContext(this.target, this.context);
    }
}
