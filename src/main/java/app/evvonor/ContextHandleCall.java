/*
 * Defers a call to ContextHandlers.handleContext: the target and call context captured at
 * construction are passed unchanged each time invoke runs, and its result is returned.
 */
package app.evvonor;

import contexts.CallContext;
import functions.Computation;

class ContextHandleCall implements Computation {
    private final ContextHandlers target;
    private final CallContext context;

    public ContextHandleCall(ContextHandlers target, CallContext context) {
        this.target = target;
        this.context = context;
    }

    @Override
    public Object invoke() {
        return ContextHandlers.handleContext(this.target, this.context);
    }
}
