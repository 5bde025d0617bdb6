/*
 * Adapts a ScopeHolder-bound lookup to Function1: each call casts its argument to Descriptor and
 * passes it, with the stored holder, to ScopedResolver.resolve.
 */
package auth.bridge;

import descriptors.Descriptor;
import descriptors.ScopeHolder;

import kotlin.jvm.functions.Function1;

class BoundTransformFunction implements Function1 {
    private final ScopeHolder owner;

    public BoundTransformFunction(ScopeHolder scopeHolder) {
        this.owner = scopeHolder;
    }

    @Override
    public Object invoke(Object obj) {
        return ScopedResolver.resolve(owner, (Descriptor) obj);
    }
}
