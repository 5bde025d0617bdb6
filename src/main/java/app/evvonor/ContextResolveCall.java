/*
 * Defers a call to ResolveHandlers.resolveContext: the target and call context captured at
 * construction are passed unchanged on every invoke, and its result is returned.
 */
package app.evvonor;

import contexts.CallContext;
import functions.Computation;

class ContextResolveCall implements Computation {
    private final ResolveHandlers target;
    private final CallContext context;

    public ContextResolveCall(ResolveHandlers target, CallContext context) {
        this.target = target;
        this.context = context;
    }

    @Override
    public Object invoke() {
        return ResolveHandlers.resolveContext(this.target, this.context);
    }
}
