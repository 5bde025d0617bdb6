/*
 * Stateless Function1 that hands its argument to ValueUnwrapper.unwrap with no cast, so this layer
 * does no type check.
 */
package auth.bridge;

import kotlin.jvm.functions.Function1;

class UnwrapFunction implements Function1 {
    public static final UnwrapFunction INSTANCE = new UnwrapFunction();

    public UnwrapFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return ValueUnwrapper.unwrap(obj);
    }
}
