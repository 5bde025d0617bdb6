/*
 * Adapts a ResolverSource into a Producer, so resolution happens only when invoke is called.
 */
package callbacks;

import function.Producer;
import resolution.ResolverSource;

class CallbackWrapper implements Producer {

    private final ResolverSource source;

    public CallbackWrapper(ResolverSource source) {
        this.source = source;
    }

    @Override
    public Object invoke() {
        // Resolves again on every call, since this class keeps no cached result.
        return Resolvers.resolve(source);
    }
}
